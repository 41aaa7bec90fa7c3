package com.dratabex.myapplication.data.repository

/** Statistics for a single business. */
data class BusinessStats(
    val businessId: String = "",
    val adminName: String = "Unassigned",
    val adminEmail: String = "N/A",
    val adminBranch: String = "Main Branch",
    val totalAgents: Int = 0,
    val totalCustomers: Int = 0,
    val activeLoansCount: Int = 0
)
