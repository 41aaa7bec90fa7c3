/*
 * Holds the shared helpers the auth tests use to drive async Firebase work to completion on
 * Robolectric's main looper. idle drains that looper. onMain launches a suspending call there and
 * drains it, and the other helpers build on these two. registerCustomer seeds a customer, codeFor
 * issues an activation code, and activate runs activation, each returning once the callback or
 * result has landed.
 */
package com.dratabex.myapplication.auth

import android.os.Looper
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.data.repository.CustomerRepository
import com.dratabex.myapplication.ui.auth.AuthViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertNotNull
import org.robolectric.Shadows.shadowOf

const val OWNER_EMAIL = "owner@platform.example"
const val OWNER_PASSWORD = "owner-pass-2026"

/**
 * Runs every task queued on the Robolectric main looper, which is where the view model and
 * Firebase callbacks are delivered.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs a suspending call on the main thread, where the stand-in's task listeners are delivered. */
fun <T> onMain(block: suspend () -> T): T {
    var result: Result<T>? = null
    CoroutineScope(Dispatchers.Main).launch { result = runCatching { block() } }
    // A single drain of the looper; the block must finish within it, because the next line
    // requires result to be set.
    idle()
    return result!!.getOrThrow()
}

/**
 * onMain returns the repository's Result, so the outer getOrThrow turns a failed registration into
 * a thrown exception; every seeded customer gets the same name.
 */
fun registerCustomer(phone: String, agentId: String = "agent_1"): Customer =
    onMain { CustomerRepository().registerCustomer(Customer(fullName = "Bola Ade", phone = phone, agentId = agentId)) }.getOrThrow()

fun AuthViewModel.codeFor(customerId: String): String {
    var code: String? = null
    // Only the code is kept; the callback's second argument is ignored.
    generateActivationCode(customerId) { c, _ -> code = c }
    idle()
    // Fails the test if the callback did not deliver a code during the drain.
    assertNotNull(code)
    return code!!
}

/** Activates the customer with a fresh code; returns the outcome's message (null on success). */
fun AuthViewModel.activate(phone: String, code: String, pass: String): Pair<Boolean, String?> {
    var outcome: Pair<Boolean, String?>? = null
    // The callback gives a success flag and a message, for example false with the invalid-code
    // text, or true with null.
    activateCustomer(phone, code, pass) { ok, msg -> outcome = ok to msg }
    idle()
    return outcome!!
}
