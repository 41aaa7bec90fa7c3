/*
 * Lists the kinds of transaction; TransactionRecord stores each one by its name.
 */
package com.dratabex.myapplication.data.model

enum class TransactionType {
    CONTRIBUTION,
    LOAN_DISBURSEMENT,
    LOAN_REPAYMENT,
    WITHDRAWAL,
    CHARGES_DEDUCTION,
    CHARGES_REFUND
}
