/*
 * Wraps a customer and a year and month as a no-argument callback that selects that customer.
 */
package com.dratabex.myapplication.ui.agent

import com.dratabex.myapplication.data.model.Customer

internal class SelectCustomerAction(
    private val agentViewModel: AgentViewModel,
    private val customer: Customer,
    private val year: Int,
    private val month: Int,
    private val onSelectCustomer: (Customer) -> Unit,
) : () -> Unit {
    /**
     * The view model is told first, then the caller's callback receives the same customer.
     */
    override operator fun invoke() {
        agentViewModel.selectCustomerAndLoadSheet(customer, year, month)
        onSelectCustomer(customer)
    }
}
