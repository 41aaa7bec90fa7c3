package com.dratabex.myapplication.ui.agent

import com.dratabex.myapplication.data.model.Customer

suspend fun AgentViewModel.requestLoanForCustomer(customer: Customer, amount: Double, durationDays: Int, agentId: String) {
            // The customer's existing agent is kept; the calling agent is used only when that
            // field is blank.
            val initialAgentId = customer.agentId.ifBlank { agentId }
            // Interest is always sent as zero, and the duration goes through as repayment days.
            val result = loanRepository.requestLoan(
                customerId = customer.id,
                customerName = customer.fullName,
                agentId = initialAgentId,
                amount = amount,
                interestRate = 0.0,
                repaymentDays = durationDays
            )
            
            if (result.isSuccess) {
                _operationMessage.value = "Loan request submitted to Admin for approval."
            } else {
                _operationMessage.value = "Loan request failed: ${result.exceptionOrNull()?.localizedMessage}"
            }
}
