/*
 * Publishes each emitted list of a customer's sheets as the all-time list and, filtered to the
 * year and month fixed at construction, as the active month's sheets.
 */
package com.dratabex.myapplication.ui.agent

import com.dratabex.myapplication.data.model.ContributionSheet
import kotlinx.coroutines.flow.FlowCollector

internal class CustomerSheetsCollector(
    private val agentViewModel: AgentViewModel,
    private val year: Int,
    private val month: Int
) : FlowCollector<List<ContributionSheet>> {

    override suspend fun emit(customerSheets: List<ContributionSheet>) {
        agentViewModel._allTimeCustomerSheets.value = customerSheets
        agentViewModel._activeMonthSheets.value = customerSheets.filter {
            it.year == year && it.month == month
        }
    }
}
