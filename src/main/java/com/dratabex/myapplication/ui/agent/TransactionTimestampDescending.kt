/*
 * Orders transaction records so that later timestamps come before earlier ones.
 */
package com.dratabex.myapplication.ui.agent

import com.dratabex.myapplication.data.model.TransactionRecord

/** Sort: newest first */
class TransactionTimestampDescending : Comparator<TransactionRecord> {
    /**
     * Passing b before a reverses the natural order, so a newer a gives a negative result and
     * sorts first.
     */
    override fun compare(a: TransactionRecord, b: TransactionRecord): Int =
        compareValues(b.timestamp, a.timestamp)
}
