package com.dratabex.myapplication.ui.agent

import com.dratabex.myapplication.data.model.Loan
import com.dratabex.myapplication.data.model.LoanStatus

internal class AgentLoansCollector(private val viewModel: AgentViewModel) : kotlinx.coroutines.flow.FlowCollector<List<Loan>> {
    override suspend fun emit(value: List<Loan>) {
        // The full list is published unfiltered. Only the balance leaves out withdrawals, reopen
        // requests and other statuses, and it is zero when nothing qualifies.
        viewModel._loans.value = value
        
        // Calculate total outstanding balance for active loans (DISBURSED or APPROVED)
        // Exclude withdrawal requests and reopen requests
        val totalBalance = value
            .filter { !it.isWithdrawal && !it.isReopenRequest && (it.status == LoanStatus.DISBURSED || it.status == LoanStatus.APPROVED) }
            .sumOf { it.remainingBalance }
        viewModel._agentLoanBalance.value = totalBalance
    }
}
