package com.dratabex.myapplication.ui.agent

import com.dratabex.myapplication.data.model.Customer

internal class CustomerListCollector(private val viewModel: AgentViewModel) : kotlinx.coroutines.flow.FlowCollector<List<Customer>> {
    /**
     * Each emission replaces the whole customer list rather than merging into it.
     */
    override suspend fun emit(value: List<Customer>) {
        viewModel._customers.value = value
    }
}
