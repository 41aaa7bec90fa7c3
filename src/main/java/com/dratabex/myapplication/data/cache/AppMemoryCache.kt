/*
 * Holds a process-wide, thread-safe key-value cache. Each value is stamped with its insertion
 * time, and readers pass their own TTL to decide freshness. Stale reads, prefix invalidation and
 * full clearing are also available.
 */
package com.dratabex.myapplication.data.cache

import java.util.concurrent.ConcurrentHashMap

object AppMemoryCache {

    private val cache = ConcurrentHashMap<String, CacheEntry<*>>()

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> get(key: String, ttlMillis: Long): T? {
        // Type erasure means the generic cast is not checked at run time, so null here only means
        // the key is absent.
        val entry = cache[key] as? CacheEntry<T> ?: return null
        // Expired entries are not removed. They stay available to getStale until they are
        // overwritten or invalidated.
        if (entry.isExpired(ttlMillis)) return null
        return entry.data
    }

    /** Always returns cached value if present, ignoring expiry. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getStale(key: String): T? {
        return (cache[key] as? CacheEntry<T>)?.data
    }

    fun <T : Any> put(key: String, value: T) {
        cache[key] = CacheEntry(value)
    }

    fun invalidate(keyPrefix: String) {
        // For example, the prefix "cust_" removes both "cust_list" and "cust_42".
        cache.keys.filter { it.startsWith(keyPrefix) }.forEach { cache.remove(it) }
    }

    fun clearAll() {
        cache.clear()
    }

    /**
     * Values are in milliseconds, so 60_000 is one minute.
     */
    const val TTL_CUSTOMER_LIST = 60_000L
    const val TTL_CUSTOMER_PROFILE = 120_000L
    const val TTL_CONTRIBUTION_SHEETS = 60_000L
    const val TTL_TRANSACTIONS = 60_000L
    const val TTL_LOANS = 30_000L
    const val TTL_DASHBOARD_SUMMARIES = 30_000L
    const val TTL_USER_PROFILE = 300_000L
    const val TTL_BUSINESS_INFO = 300_000L
}
