package com.dratabex.myapplication.ui.admin

import com.dratabex.myapplication.data.model.Loan
import com.dratabex.myapplication.data.model.LoanStatus

import kotlinx.coroutines.flow.FlowCollector

class LoansCollector(
    private val model: AdminViewModel
) : FlowCollector<List<Loan>> {
    override suspend fun emit(value: List<Loan>) {
        // Balance counts only approved or disbursed loans, skipping withdrawals and reopen
        // requests; an empty list sums to zero.
        model._allLoans.value = value;model._adminLoanBalance.value=value.filter { (it.status==LoanStatus.DISBURSED||it.status==LoanStatus.APPROVED) && !it.isWithdrawal && !it.isReopenRequest }.sumOf { it.remainingBalance }

    }
}
