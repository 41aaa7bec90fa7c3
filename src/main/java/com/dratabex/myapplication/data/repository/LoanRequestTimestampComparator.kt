/*
 * Orders loans by ascending requestTimestamp, so the earliest request comes first.
 */
package com.dratabex.myapplication.data.repository

import com.dratabex.myapplication.data.model.Loan

internal class LoanRequestTimestampComparator : Comparator<Loan> {
    override fun compare(a: Loan, b: Loan): Int = compareValues(a.requestTimestamp, b.requestTimestamp)
}
