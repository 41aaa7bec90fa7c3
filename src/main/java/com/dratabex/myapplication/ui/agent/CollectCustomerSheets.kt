package com.dratabex.myapplication.ui.agent

import com.dratabex.myapplication.data.model.Customer

internal suspend fun AgentViewModel.collectCustomerSheets(
    customer: Customer,
    year: Int,
    month: Int
) {
    // Keep the customer's sheet lists in sync with the repository
    contributionRepository.getAllContributionSheetsForCustomer(customer.id)
        .collect(CustomerSheetsCollector(this, year, month))
}
