package com.dratabex.myapplication.ui.agent

import com.dratabex.myapplication.data.model.TransactionRecord
import kotlinx.coroutines.flow.FlowCollector

internal class TransactionsCollector(
    private val viewModel: AgentViewModel
) : FlowCollector<List<TransactionRecord>> {
    /**
     * Replaces the whole list on every emission, unfiltered.
     */
    override suspend fun emit(txns: List<TransactionRecord>) {
        viewModel._customerTransactions.value = txns
    }
}
