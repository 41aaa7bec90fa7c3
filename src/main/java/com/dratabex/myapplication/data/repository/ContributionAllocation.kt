package com.dratabex.myapplication.data.repository

/**
 * Split of one member contribution: the part that pays down the loan
 * and the part that stays in their savings payout.
 */
data class ContributionAllocation(
    val totalContribution: Double,
    val loanRepaymentAmount: Double,
    val payoutSavingsAmount: Double,
    val remainingLoanBalance: Double
)
