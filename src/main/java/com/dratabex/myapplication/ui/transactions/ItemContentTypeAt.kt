/*
 * Maps a list index to the content type of the item there.
 */
package com.dratabex.myapplication.ui.transactions

internal class ItemContentTypeAt(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>): Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
