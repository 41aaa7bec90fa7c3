package com.dratabex.myapplication.ui.agent

/** Default item key that always yields no key. */
class CustomerListDefaultKey : Function1<Any?, Void?> {
    /**
     * The Void? return type allows only null, so every item gets no key.
     */
    override fun invoke(item: Any?): Void? {
        return null
    }

    companion object {
        @JvmField
        val INSTANCE = CustomerListDefaultKey()
    }
}
