package com.dratabex.myapplication.ui.admin

import com.dratabex.myapplication.data.model.ContributionSheet
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.data.model.TransactionRecord
import com.dratabex.myapplication.data.model.TransactionType
import java.util.Calendar

internal suspend fun AdminViewModel.loadAdminDataBody(targetBizId: String, allTxList: List<TransactionRecord>, sheets: List<ContributionSheet>, customers: List<Customer>) {
    _allSheets.value = sheets
    _adminPayoutBalance.value = sheets.sumOf { it.calculateMonthlyPayoutSavings() }
    
    // Create missing CHARGES_DEDUCTION transactions for sheets whose charge has no logged transaction
    val syntheticChargeTxs = sheets.filter { it.chargesDeducted > 0 }.mapNotNull { sheet ->
        val hasLoggedCharge = allTxList.any { tx ->
            tx.type == TransactionType.CHARGES_DEDUCTION && (
                tx.id == "charges_tx_${sheet.id}" ||
                tx.note.contains(sheet.id) ||
                (tx.customerId == sheet.customerId && tx.amount == sheet.chargesDeducted)
            )
        }
        // Any logged charge for the same customer with an equal amount counts as logged, even if
        // it came from a different sheet.
        if (!hasLoggedCharge) {
            // Falls back to "Customer" when no customer matches the sheet's customerId.
            val custName = customers.find { it.id == sheet.customerId }?.fullName ?: "Customer"
            TransactionRecord(
                id = "charges_tx_${sheet.id}",
                businessId = targetBizId,
                type = TransactionType.CHARGES_DEDUCTION,
                customerId = sheet.customerId,
                customerName = custName,
                agentId = sheet.agentId,
                amount = sheet.chargesDeducted,
                month = sheet.month,
                year = sheet.year,
                timestamp = sheet.lastUpdated,
                note = "Charges Deduction: 1st unit creation charge for ${sheet.title} [${sheet.id}]"
            )
        } else null
    }
    
    // distinctBy keeps the first item per id, so a logged transaction wins over a synthetic one
    // with the same id. The merged list is then ordered newest first.
    val fullTxList = (allTxList + syntheticChargeTxs).distinctBy { it.id }.sortedByDescending { it.timestamp }
    _allTransactions.value = fullTxList

    // 1. DYNAMIC SYSTEM CALCULATIONS
    // Filter for cash collected: cash contributions and manual loan repayments, NOT automated or net-balance repayments
    val cashInTxs = fullTxList.filter { tx ->
        val isAutoRepay = tx.note.contains("Auto loan repayment", ignoreCase = true) ||
                          (tx.note.contains("loan repayment", ignoreCase = true) && tx.note.contains("contribution", ignoreCase = true))
        val isNetBalanceRepay = tx.note.contains("Net Balance", ignoreCase = true)
        when {
            tx.type == TransactionType.CONTRIBUTION -> true
            tx.type == TransactionType.LOAN_REPAYMENT -> !(isNetBalanceRepay || isAutoRepay)
            else -> false
        }
    }
    
    // Time limits for filters
    val calToday = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
    val todayMillis = calToday.timeInMillis
    
    // Moves to the first day of the current week for the default locale, at midnight, so the start
    // day depends on the device locale.
    val calWeek = Calendar.getInstance().apply {
        set(Calendar.DAY_OF_WEEK, firstDayOfWeek)
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
    val weekMillis = calWeek.timeInMillis
    
    val calMonth = Calendar.getInstance().apply {
        set(Calendar.DATE, 1)
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
    val monthMillis = calMonth.timeInMillis
    
    // Only a lower bound is applied, so entries dated later than now are counted too.
    _todaySystemTotal.value = cashInTxs.filter { it.timestamp >= todayMillis }.sumOf { it.amount }
    _weekSystemTotal.value = cashInTxs.filter { it.timestamp >= weekMillis }.sumOf { it.amount }
    _monthSystemTotal.value = cashInTxs.filter { it.timestamp >= monthMillis }.sumOf { it.amount }
    
    // Agent Today Collection map (today's collections per agent, excluding admin entries)
    val agentCollectionMap = cashInTxs.filter { 
        // Admin entries are recognised only by their note text. Agents with no collection today
        // have no key in the map.
        it.timestamp >= todayMillis && !it.note.contains("(Admin)", ignoreCase = true)
    }.groupBy { it.agentId }.mapValues { it.value.sumOf { tx -> tx.amount } }
    
    _agentTodayCollectionMap.value = agentCollectionMap
}
