/*
 * Keeps a live list of loans for one business. Each customer list from the upstream flow replaces
 * the Firestore snapshot listener on the loans collection. Every snapshot is then filtered against
 * that business and its customer ids, and the result is sent to the producer scope. The listener
 * registration lives in an AtomicReference shared with the caller, which removes it on close.
 */
package com.dratabex.myapplication.data.repository

import com.google.firebase.firestore.ListenerRegistration
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.data.model.Loan
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector
import java.util.concurrent.atomic.AtomicReference

internal class LoanCustomerCollector(
    private val firestoreListener: AtomicReference<ListenerRegistration?>,
    private val repository: LoanRepository,
    private val scope: ProducerScope<List<Loan>>,
    private val targetBiz: String,
) : FlowCollector<List<Customer>> {
    override suspend fun emit(value: List<Customer>) {
        // The listener closure captures this set, so each listener filters against the customers
        // current when it was registered.
        val bizCustIds = value.map { it.id }.toSet()
        // The previous listener is removed before a new one is registered so that only one stays
        // active; otherwise stale customer sets would keep sending lists.
        firestoreListener.get()?.remove()
        firestoreListener.set(repository.loansRef
            .addSnapshotListener { snapshot, error ->
                if (error != null) { scope.trySend(emptyList()); return@addSnapshotListener }
                val loans = snapshot?.documents?.mapNotNull { doc ->
                    doc.data?.let { Loan.fromMap(doc.id, it) }
                }?.filter { loan ->
                    val bizMatch = loan.businessId == targetBiz
                    // For default_biz_001, customer matching is done by isDefaultMatch instead, so
                    // custMatch never fires there and no loan is rewritten to that id.
                    val custMatch = targetBiz != "default_biz_001" && loan.customerId.isNotBlank() && bizCustIds.contains(loan.customerId)
                    val isDefaultMatch = targetBiz == "default_biz_001" &&
                        (loan.businessId.isBlank() || loan.businessId == "default_biz_001") &&
                        (loan.customerId.isBlank() || bizCustIds.contains(loan.customerId))
                    
                    // Self-healing: a loan matched through one of this business's customers gets this business's id
                    if (custMatch && loan.businessId != targetBiz) {
                        runCatching {
                            // The write is not awaited, so runCatching only catches exceptions
                            // thrown while starting the update, not a failed write.
                            repository.loansRef.document(loan.id).update("businessId", targetBiz)
                        }
                    }
                    
                    bizMatch || custMatch || isDefaultMatch
                }.orEmpty()
                // A snapshot with no documents, or a null snapshot, sends an empty list.
                scope.trySend(loans)
            })
    }
}
