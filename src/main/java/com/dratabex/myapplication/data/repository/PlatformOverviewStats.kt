/*
 * Groups platform-wide business, user and money totals into one immutable value.
 */
package com.dratabex.myapplication.data.repository

/**
 * Every field defaults to zero, so PlatformOverviewStats() stands for an empty platform, and
 * copy() can fill in individual totals one at a time.
 */
data class PlatformOverviewStats(
    val totalBusinesses: Int = 0,
    val activeBusinesses: Int = 0,
    val pendingBusinesses: Int = 0,
    val suspendedBusinesses: Int = 0,
    val deactivatedBusinesses: Int = 0,
    val totalContributionVolume: Double = 0.0,
    val totalNetPayoutSavings: Double = 0.0,
    val totalOutstandingLoanDebt: Double = 0.0,
    val totalTransactionVolume: Double = 0.0,
    val totalBusinessAdmins: Int = 0,
    val totalFieldAgents: Int = 0,
    val totalCustomers: Int = 0,
    val activatedCustomers: Int = 0
)
