/*
 * Orders transactions newest first by swapping the arguments to compareValues, so larger
 * timestamps sort earlier.
 */
package com.dratabex.myapplication.data.repository

import com.dratabex.myapplication.data.model.TransactionRecord

internal class TransactionTimestampDescendingComparator : Comparator<TransactionRecord> {
    override fun compare(a: TransactionRecord, b: TransactionRecord): Int = compareValues(b.timestamp, a.timestamp)
}
