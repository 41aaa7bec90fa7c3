package com.dratabex.myapplication.ui.agent

import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.data.model.LoanStatus

internal suspend fun AgentViewModel.recordLoanRepayment(
    customer: Customer,
    amount: Double,
    agentId: String
) {
    // Use the customer's assigned agent; fall back to the current agent for
    // unassigned customers.
    val resolvedAgentId = customer.agentId.ifBlank { agentId }
    loanRepository.applyContributionToCustomerLoans(
        customer.id, amount, customer.fullName, resolvedAgentId, "Direct Cash Loan Repayment"
    ).onSuccess {
        // Only disbursed or approved loans count, excluding withdrawals and reopen requests. The
        // balance is taken from the cached loan list.
        val remainingLoans = _customerAllLoans.value.filter {
            (it.status == LoanStatus.DISBURSED || it.status == LoanStatus.APPROVED)
                && !it.isWithdrawal && !it.isReopenRequest
        }
        _customerLoanBalance.value = remainingLoans.sumOf { it.remainingBalance }
        // The amount is printed as a raw Double, so 500 shows as "₦500.0".
        _operationMessage.value = "Loan repayment of ₦$amount recorded!"
    }.onFailure { e ->
        _operationMessage.value = "Repayment failed: ${e.localizedMessage}"
    }
}
