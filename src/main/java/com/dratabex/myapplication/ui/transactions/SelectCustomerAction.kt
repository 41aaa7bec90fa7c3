/*
 * When invoked with a customer present, loads that customer's sheet for the current year and
 * month, then passes the customer on; a null customer does nothing.
 */
package com.dratabex.myapplication.ui.transactions

import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.ui.agent.AgentViewModel
import java.util.Calendar

internal class SelectCustomerAction(private val customer: Customer?, private val agentViewModel: AgentViewModel, private val onSelectCustomer: (Customer) -> Unit): () -> Unit {
    override fun invoke() {
        if (customer != null) {
            val cal = Calendar.getInstance()
            val year = cal.get(Calendar.YEAR)
            // Calendar months start at zero, so March yields 2 + 1 = 3.
            val month = cal.get(Calendar.MONTH) + 1
            agentViewModel.selectCustomerAndLoadSheet(customer, year, month)
            onSelectCustomer(customer)
        }
    }
}
