/*
 * Maps a list index to the key computed from that item.
 */
package com.dratabex.myapplication.ui.transactions

internal class ItemKeyAt(private val key: Function1<Any?, Any>, private val items: List<Any?>): Function1<Int, Any> {
    override fun invoke(index: Int) = key(items[index])
}
