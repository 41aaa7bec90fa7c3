/*
 * Records one collected amount against a customer's monthly sheet and splits it when it is more
 * than the sheet still lacks. The sum of per-day shortfalls decides the path: an amount that fits
 * goes to the view model's own sequential handler, while a larger one first fills the sheet
 * through the repository, then creates the next indexed sheet for the same account and deposits
 * the excess there. Each repository step returns a Result, and a failure posts a message to
 * _operationMessage and stops without undoing earlier steps. On full success the new sheet becomes
 * active, one receipt covers the whole amount, and sheet collection restarts if this customer is
 * still selected.
 */
package com.dratabex.myapplication.ui.agent

import android.bluetooth.BluetoothDevice
import android.content.Context

import androidx.lifecycle.viewModelScope

import com.dratabex.myapplication.data.model.ContributionSheet
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.data.model.CustomerAccount
import com.dratabex.myapplication.data.model.TransactionRecord
import com.dratabex.myapplication.data.model.TransactionType

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun AgentViewModel.recordContributionWithOverflow(
    targetSheet: ContributionSheet,
    customDailyRate: Double,
    amountCollected: Double,
    customer: Customer,
    agentId: String,
    year: Int,
    month: Int,
    context: Context?,
    printerDevice: BluetoothDevice?,
    selectedAccount: CustomerAccount? = null
) {
            // A sheet rate of zero or below falls back to the custom rate, which then sets the
            // shortfall, the fill and the new sheet's rate.
            val dailyRateToUse = if (targetSheet.dailyRate > 0.0) targetSheet.dailyRate else customDailyRate
            
            // See how much is needed to get current sheet to 0 balance
            var amountNeeded = 0.0
            // All 31 day keys are checked whatever the month's length, and the clamp makes
            // overpaid days add nothing; with rate 500, day 1 paid 200 and the rest unpaid, the
            // need is 300 + 30 × 500 = 15300.
            for (d in 1..31) {
                val currentPaid = targetSheet.daysPaid[d.toString()] ?: 0.0
                val missing = (dailyRateToUse - currentPaid).coerceAtLeast(0.0)
                amountNeeded += missing
            }
            
            // A fully paid sheet (need 0) also goes to the normal handler, and an amount exactly
            // equal to the need does not count as overflow.
            if (amountNeeded <= 0.0 || amountCollected <= amountNeeded) {
                // If it doesn't overflow the current sheet, delegate to normal handler
                recordSequentialContribution(targetSheet, customer, agentId, year, month, amountCollected, customDailyRate, context, printerDevice)
                return
            }
            
            // With a need of 15300 and 20000 collected, 4700 goes to the new sheet.
            val excessAmount = amountCollected - amountNeeded
            
            // Complete the current sheet with just the needed amount
            val collectResult = contributionRepository.recordSequentialContribution(
                targetSheet, customer, agentId, year, month, amountNeeded, dailyRateToUse
            )
            
            if (collectResult.isFailure) {
                _operationMessage.value = "Overfill deposit failed: ${collectResult.exceptionOrNull()?.localizedMessage}"
                return
            }
            
            val completedSheet = collectResult.getOrThrow()
            // The in-memory timestamp changes once the fill succeeds, so it stays even if later
            // steps fail.
            updateCustomerInMemory(customer.copy(lastContributionTimestamp = System.currentTimeMillis()))
            
            // Create and activate Contribution {N}
            val effectiveAccount = selectedAccount ?: _selectedAccount.value
            // With no account passed or selected, the target sheet's account id is used.
            val accIdToUse = effectiveAccount?.id ?: targetSheet.accountId
            val customerSheets = contributionRepository.getCustomerSheetsOnce(customer.id)
            val accountSheets = customerSheets.filter { it.belongsToAccount(effectiveAccount) }
            // The index follows the highest one among this account's sheets, or the completed
            // sheet's when none match; indexes 1 and 2 give 3.
            val nextSheetIndex = (accountSheets.maxOfOrNull { it.sheetIndex } ?: completedSheet.sheetIndex) + 1
            // The id joins customer, year, month, index and account, so the same index for the
            // same account and month gives the same id.
            val newSheetIdStr = "${customer.id}_${year}_${month}_${nextSheetIndex}_${accIdToUse}"
            val nextSheetTitle = "Contribution $nextSheetIndex"
            
            val nextSheet = ContributionSheet(
                id = newSheetIdStr,
                customerId = customer.id,
                accountId = accIdToUse,
                agentId = agentId,
                year = year,
                month = month,
                sheetIndex = nextSheetIndex,
                title = nextSheetTitle,
                dailyRate = dailyRateToUse,
                isActive = true
            )
            
            val createNewResult = contributionRepository.createNewContributionSheet(nextSheet)
            if (createNewResult.isFailure) {
                // The first sheet stays filled here while the excess is not deposited anywhere.
                _operationMessage.value = "Completed '${completedSheet.title}', but failed to create new tracker: ${createNewResult.exceptionOrNull()?.localizedMessage}"
                return
            }
            
            val activeNewSheet = createNewResult.getOrThrow()
            
            // Deposit the remaining amount into the new sheet!
            val finalResult = contributionRepository.recordSequentialContribution(
                activeNewSheet, customer, agentId, year, month, excessAmount, dailyRateToUse
            )
            
            if (finalResult.isSuccess) {
                val finalSheet = finalResult.getOrThrow()
                _activeSheet.value = finalSheet
                _operationMessage.value = "Completed '${completedSheet.title}' and created new tracker '${finalSheet.title}' with ₦${excessAmount.toInt()} deposited!"

                // One receipt for the whole deposit, as on the normal path; the net balance counts
                // both trackers of the account.
                printerDevice?.let { device ->
                    val accountNetBal = contributionRepository.getCustomerSheetsOnce(customer.id)
                        .filter { it.belongsToAccount(effectiveAccount) }.sumOf { it.calculateMonthlyPayoutSavings() }
                    // The receipt amount is the whole collected sum, not only the excess.
                    val tx = TransactionRecord(id = UUID.randomUUID().toString(), type = TransactionType.CONTRIBUTION, customerId = customer.id, customerName = customer.fullName,
                        customerPhone = customer.phone, agentId = agentId, amount = amountCollected, timestamp = System.currentTimeMillis(), note = "Contribution deposit")
                    // Printing runs on IO in its own coroutine, so this function does not wait for
                    // the Bluetooth work.
                    viewModelScope.launch(Dispatchers.IO) {
                        posPrinterService.printContributionReceipt(
                            device, customer.copy(dailyContributionAmount = finalSheet.dailyRate), tx, amountCollected, finalSheet.daysCollectedCount(),
                            finalSheet.calculateMonthlyPayoutSavings(), accountNetBal, customerLoanBalance.value, customer.agentName
                        )
                    }
                }
                
                // This is launched separately, so this function returns without waiting for the
                // follow-up; it stops with the customer's other listeners, and starts only while
                // this customer is still the one shown.
                if (selectedCustomer.value?.id == customer.id) customerSheetJobs = customerSheetJobs + viewModelScope.launch {
                    collectCustomerSheets(customer, year, month)
                }
            } else {
                // The filled sheet and the new sheet both remain, and only the excess deposit is
                // missing.
                _operationMessage.value = "Created '${nextSheet.title}' but excess deposit failed: ${finalResult.exceptionOrNull()?.localizedMessage}"
            }
}
