package com.dratabex.myapplication.data.repository

import com.google.firebase.firestore.ListenerRegistration
import com.dratabex.myapplication.data.model.Loan
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.launch

internal suspend fun ProducerScope<List<Loan>>.loansForBusiness(
    repository: LoanRepository,
    businessId: String
) {
    val targetBiz = businessId.ifBlank { "default_biz_001" }
    val scope = this

    val firestoreListener = Ref.ObjectRef<ListenerRegistration?>()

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

    awaitClose {
        collectJob.cancel()
        firestoreListener.element?.remove()
    }
}
