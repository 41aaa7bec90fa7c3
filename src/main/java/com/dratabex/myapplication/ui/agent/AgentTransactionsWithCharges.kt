/*
 * Builds an agent's transaction list that includes a charge record for each charged contribution
 * sheet. A sheet qualifies if it belongs to the agent directly or to one of the agent's customers
 * and its charge is positive. Missing charge records are created, merged in, de-duplicated by id
 * and sorted newest first.
 */
package com.dratabex.myapplication.ui.agent

import com.dratabex.myapplication.data.model.ContributionSheet
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.data.model.TransactionRecord
import com.dratabex.myapplication.data.model.TransactionType

internal fun agentTransactionsWithCharges(
    txList: List<TransactionRecord>,
    allSheets: List<ContributionSheet>,
    allCusts: List<Customer>,
    agentId: String
): List<TransactionRecord> {
    val agentCustIds = allCusts.filter { it.agentId == agentId }.map { it.id }.toSet()
    val agentChargedSheets = allSheets.filter { sheet ->
        (sheet.agentId == agentId || agentCustIds.contains(sheet.customerId)) && sheet.chargesDeducted > 0
    }
    
    // Add a charge transaction for every charged sheet that has no recorded one yet
    val syntheticChargeTxs = agentChargedSheets.mapNotNull { sheet ->
        val existingChargeTx = txList.find { tx ->
            tx.type == TransactionType.CHARGES_DEDUCTION && (
                tx.id == "charges_tx_${sheet.id}" ||
                tx.note.contains(sheet.id) ||
                (tx.customerId == sheet.customerId && tx.amount == sheet.chargesDeducted)
            )
        }
        // A recorded charge matches if it has the synthetic id, mentions the sheet id in its note,
        // or has the same customer and amount.
        if (existingChargeTx == null) {
            val clientName = allCusts.find { it.id == sheet.customerId }?.fullName ?: "Customer"
            // Uses the sheet's last update time as its timestamp, and the customer's name or
            // "Customer" if they are not found.
            TransactionRecord(
                id = "charges_tx_${sheet.id}",
                type = TransactionType.CHARGES_DEDUCTION,
                customerId = sheet.customerId,
                customerName = clientName,
                agentId = sheet.agentId,
                amount = sheet.chargesDeducted,
                month = sheet.month,
                year = sheet.year,
                timestamp = sheet.lastUpdated,
                note = "Charges Deduction: 1st unit creation charge for ${sheet.title} [${sheet.id}]"
            )
        } else null
    }
    
    // distinctBy keeps the first occurrence, so a recorded transaction wins over a synthetic one
    // with the same id.
    return (txList + syntheticChargeTxs)
        .distinctBy { it.id }
        .sortedByDescending { it.timestamp }
}
