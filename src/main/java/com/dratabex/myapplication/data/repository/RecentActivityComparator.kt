/*
 * Orders platform activities newest first by comparing their timestamps with the arguments
 * swapped.
 */
package com.dratabex.myapplication.data.repository

class RecentActivityComparator : Comparator<PlatformActivity> {
    /**
     * Newest first.
     */
    override fun compare(a: PlatformActivity, b: PlatformActivity): Int = compareValues(
        b.timestamp,
        a.timestamp,
    )
}
