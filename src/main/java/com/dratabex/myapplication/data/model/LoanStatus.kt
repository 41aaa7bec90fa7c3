/*
 * Status values for a loan, stored and parsed by their names.
 */
package com.dratabex.myapplication.data.model

enum class LoanStatus {
    PENDING, APPROVED, DISBURSED, REPAID, REJECTED
}
