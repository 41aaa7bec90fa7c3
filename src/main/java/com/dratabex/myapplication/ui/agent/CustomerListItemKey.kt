package com.dratabex.myapplication.ui.agent

/** Maps a list index to the key of the item at that index. */
class CustomerListItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * The index must be within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
