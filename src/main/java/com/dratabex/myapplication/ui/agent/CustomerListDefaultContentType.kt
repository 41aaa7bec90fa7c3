package com.dratabex.myapplication.ui.agent

/** Default content type that gives every item none. */
class CustomerListDefaultContentType : Function1<Any?, Void?> {
    /**
     * The Void? return type allows only null, so every item gets no content type.
     */
    override fun invoke(item: Any?): Void? {
        return null
    }

    companion object {
        @JvmField
        val INSTANCE = CustomerListDefaultContentType()
    }
}
