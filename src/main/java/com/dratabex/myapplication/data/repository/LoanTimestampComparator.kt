/*
 * Orders loans by request timestamp, earliest first, for sorting loan lists.
 */
package com.dratabex.myapplication.data.repository

import com.dratabex.myapplication.data.model.Loan
import kotlin.comparisons.compareValues

class LoanTimestampComparator : Comparator<Loan> {
    override fun compare(a: Loan, b: Loan) = compareValues(a.requestTimestamp, b.requestTimestamp)
}
