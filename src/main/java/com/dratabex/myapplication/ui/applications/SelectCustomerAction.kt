/*
 * Acts as a no-argument function that, for a non-null customer, asks the view model to select them
 * and load the given year and month's sheet, then passes them to the callback.
 */
package com.dratabex.myapplication.ui.applications

import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.ui.agent.AgentViewModel

/**
 * Action that selects a customer, loads their sheet and notifies the caller.
 */
class SelectCustomerAction(
    private val customer: Customer?,
    private val agentViewModel: AgentViewModel,
    private val year: Int,
    private val month: Int,
    private val onSelectCustomer: (Customer) -> Unit
) : () -> Unit {
    override operator fun invoke() {
        // With a null customer, invoking does nothing and the callback is not called.
        customer?.let {
            agentViewModel.selectCustomerAndLoadSheet(it, year, month)
            // The callback runs only after the view model call returns.
            onSelectCustomer(it)
        }
    }
}
