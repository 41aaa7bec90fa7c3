package com.dratabex.myapplication.ui.agent

import com.dratabex.myapplication.data.model.ContributionSheet

internal class AgentSheetsCollector(private val viewModel: AgentViewModel) : kotlinx.coroutines.flow.FlowCollector<List<ContributionSheet>> {
    override suspend fun emit(value: List<ContributionSheet>) {
        viewModel._agentAllSheets.value = value
        // Calculate monthly payout eligible savings
        val totalPayoutSavings = value.sumOf { it.calculateMonthlyPayoutSavings() }
        viewModel._agentPayoutBalance.value = totalPayoutSavings
    }
}
