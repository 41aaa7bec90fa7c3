package com.dratabex.myapplication.data.repository

class RecentActivityComparator<T> : Comparator<T> {
    /**
     * Newest first; elements must be PlatformActivity or the cast throws.
     */
    override fun compare(a: T, b: T): Int = compareValues(
        (b as PlatformActivity).timestamp,
        (a as PlatformActivity).timestamp,
    )
}
