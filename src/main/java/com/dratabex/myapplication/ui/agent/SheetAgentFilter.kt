package com.dratabex.myapplication.ui.agent

import com.dratabex.myapplication.data.model.ContributionSheet
import com.dratabex.myapplication.data.model.Customer

// For agent savings sheets, filter all sheets where the agent is involved
internal class SheetAgentFilter(private val agentId: String) {
    operator fun invoke(allSheets: List<ContributionSheet>, agentCustomers: List<Customer>): List<ContributionSheet> {
            val agentCustomerIds = agentCustomers.map { it.id }.toSet()
            // A sheet matches if this agent owns it or its customer is assigned to them, even if
            // another agent owns it.
            return allSheets.filter { it.agentId == agentId || it.customerId in agentCustomerIds }
    }
}
