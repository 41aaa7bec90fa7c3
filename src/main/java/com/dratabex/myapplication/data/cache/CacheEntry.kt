/*
 * Wraps a cached value together with the time it was created.
 */
package com.dratabex.myapplication.data.cache

data class CacheEntry<T>(
    val data: T,
    val timestamp: Long = System.currentTimeMillis(),
) {
    /**
     * Uses a strict comparison, so an entry exactly ttlMillis old still counts as fresh.
     */
    fun isExpired(ttlMillis: Long): Boolean =
        System.currentTimeMillis() - timestamp > ttlMillis
}
