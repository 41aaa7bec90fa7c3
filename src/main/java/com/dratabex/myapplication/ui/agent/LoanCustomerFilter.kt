package com.dratabex.myapplication.ui.agent

import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.data.model.Loan

/**
 * Agents need to see loans made by their assigned customers.
 * Loans are filtered by whether loan.customerId is one of this agent's customer IDs.
 */
internal class LoanCustomerFilter {
    operator fun invoke(allLoansList: List<Loan>, agentCustomers: List<Customer>): List<Loan> {
            // The IDs go into a set for quick lookups. With no customers, no loans are returned.
            val agentCustomerIds = agentCustomers.map { it.id }.toSet()
            return allLoansList.filter { it.customerId in agentCustomerIds }
    }
}
