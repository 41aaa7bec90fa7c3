/*
 * Shared helpers for tests that read and write Firestore documents synchronously by blocking until
 * each Task completes, register a sample customer through CustomerRepository, and observe a Flow
 * while pumping the Robolectric main looper. The blocking helpers return only after the read or
 * write has finished, so assertions that follow see the stored state.
 */
package com.dratabex.myapplication.data

import android.os.Looper
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.data.model.Loan
import com.dratabex.myapplication.data.repository.CustomerRepository
import com.google.firebase.Firebase
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.atomic.AtomicReference

/**
 * Collects [flow] in [scope]; the returned function runs the main looper (Task listeners post there) until
 * the latest value passes its test, for up to two seconds, and returns that value.
 */
fun <T> watch(scope: CoroutineScope, flow: Flow<T>): ((T) -> Boolean) -> T? {
    // Holds only the most recent emission; earlier values are overwritten, so the caller sees the
    // state at the moment it stops waiting.
    val latest = AtomicReference<T?>()
    scope.launch { flow.collect { latest.set(it) } }
    return { test ->
        val end = System.currentTimeMillis() + 2000
        // Stops when the latest value passes the test or the deadline passes; on timeout it
        // returns the last value, possibly null, instead of throwing, so callers must assert on
        // the result.
        while (latest.get()?.let(test) != true && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        latest.get()
    }
}

/**
 * Returns null when the document does not exist, as DocumentSnapshot.data does.
 */
fun doc(collection: String, id: String): Map<String, Any?>? =
    runBlocking { Firebase.firestore.collection(collection).document(id).get().await().data }

fun put(collection: String, id: String, data: Map<String, Any?>) =
    runBlocking { Firebase.firestore.collection(collection).document(id).set(data).await() }

fun registerCustomer(agentId: String = "agent1", businessId: String = "biz1", rate: Double = 500.0): Customer =
    runBlocking {
        // getOrThrow makes a failed registration fail the calling test at once.
        CustomerRepository().registerCustomer(
            Customer(fullName = "Ada Obi", phone = "08030000000", agentId = agentId, businessId = businessId,
                dailyContributionAmount = rate)
        ).getOrThrow()
    }

fun putLoan(loan: Loan) = put("loans", loan.id, loan.toMap())
