package com.dratabex.myapplication.ui.agent

import android.bluetooth.BluetoothDevice

import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.data.model.TransactionRecord

/**
 * Values are passed through unchanged. The days collected become the printed days paid, and the
 * agent name comes from the customer record.
 */
suspend fun AgentViewModel.printRecordedContributionReceipt(
    printerDevice: BluetoothDevice,
    customer: Customer,
    printTx: TransactionRecord,
    amountCollected: Double,
    daysCollected: Int,
    currentTrackerBal: Double,
    accountNetBal: Double,
    currentLoanBal: Double
) {
    posPrinterService.printContributionReceipt(
        device = printerDevice,
        customer = customer,
        transaction = printTx,
        contributedAmount = amountCollected,
        daysCollectedCount = daysCollected,
        trackerBalance = currentTrackerBal,
        netBalance = accountNetBal,
        loanBalance = currentLoanBal,
        agentName = customer.agentName
    )
}
