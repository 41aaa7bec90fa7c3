package com.dratabex.myapplication.ui.agent

import com.dratabex.myapplication.data.model.Customer

internal suspend fun AgentViewModel.overfillFollowUp(
    customer: Customer,
    year: Int,
    month: Int
) {
    // Keep the customer's sheet lists in sync with the repository
    contributionRepository.getAllContributionSheetsForCustomer(customer.id)
        .collect(AgentViewModelOverfillSheetCollector(this, year, month))
}
