/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.dratabex.myapplication.ui.transactions

internal object NullContentType : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?) = null
}
