/*
 * Builds a flow of loans for a business, using default_biz_001 when the id is blank. Customers for
 * that business are collected on an IO coroutine. Each customer list re-registers a loan snapshot
 * listener through LoanCustomerCollector.
 */
package com.dratabex.myapplication.data.repository

import com.google.firebase.firestore.ListenerRegistration
import com.dratabex.myapplication.data.model.Loan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicReference

internal suspend fun ProducerScope<List<Loan>>.loansForBusiness(
    repository: LoanRepository,
    businessId: String
) {
    val targetBiz = businessId.ifBlank { "default_biz_001" }
    val scope = this

    val firestoreListener = AtomicReference<ListenerRegistration?>()

    val collectJob = CoroutineScope(Dispatchers.IO).launch {
        repository.customerRepository.getCustomersForBusiness(targetBiz).collect(
            LoanCustomerCollector(
                firestoreListener = firestoreListener,
                repository = repository,
                scope = scope,
                targetBiz = targetBiz,
            )
        )
    }

    // Cancelling the customer collection first stops any new listener from being registered; then
    // the listener still held is removed.
    awaitClose {
        collectJob.cancel()
        firestoreListener.get()?.remove()
    }
}
