package com.dratabex.myapplication.ui.agent

/** What AgentViewModel.calculateCustomerMetrics works out for one customer. */
data class CustomerMetrics(
    val loanLimit: Long
)
