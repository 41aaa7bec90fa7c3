/*
 * Sorts transaction records newest first by comparing their timestamps in reverse order.
 */
package com.dratabex.myapplication.ui.admin

import com.dratabex.myapplication.data.model.TransactionRecord

class TransactionTimestampDescendingComparator : Comparator<TransactionRecord> {
    /**
     * Swapping the arguments reverses the order: if a has timestamp 200 and b has 100,
     * compareValues(100, 200) is negative, so a sorts first.
     */
    override fun compare(
        a: TransactionRecord,
        b: TransactionRecord
    ): Int = compareValues(b.timestamp, a.timestamp)
}
