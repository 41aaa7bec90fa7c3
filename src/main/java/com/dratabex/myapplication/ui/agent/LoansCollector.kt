package com.dratabex.myapplication.ui.agent

import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.data.model.Loan
import com.dratabex.myapplication.data.model.LoanStatus
import kotlinx.coroutines.flow.FlowCollector

internal class LoansCollector(
    private val viewModel: AgentViewModel,
    private val customer: Customer
) : FlowCollector<List<Loan>> {
    override suspend fun emit(loans: List<Loan>) {
        // Withdrawals and reopen requests are left out of both the list and the balance.
        val customerLoans = loans.filter { it.customerId == customer.id && !it.isWithdrawal && !it.isReopenRequest }
        viewModel._customerAllLoans.value = customerLoans
        val active = customerLoans.filter {
            it.status == LoanStatus.DISBURSED || it.status == LoanStatus.APPROVED
        }
        // Only disbursed and approved loans count; the balance is zero when there are none.
        viewModel._customerLoanBalance.value = active.sumOf { it.remainingBalance }
    }
}
