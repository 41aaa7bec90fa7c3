package com.dratabex.myapplication.data.repository

import com.google.firebase.firestore.ListenerRegistration
import com.dratabex.myapplication.data.model.TransactionRecord
import kotlinx.coroutines.channels.ProducerScope
import java.util.concurrent.atomic.AtomicReference

/**
 * The latest registration stays in firestoreListener, so whoever closes scope must remove it from
 * there.
 */
internal suspend fun ContributionRepository.collectBusinessTransactions(
    targetBizId: String,
    firestoreListener: AtomicReference<ListenerRegistration?>,
    scope: ProducerScope<List<TransactionRecord>>
) {
    // Suspends for as long as the customer stream runs. Each emission rebuilds the id set and
    // re-attaches the listener.
    customerRepository.getCustomersForBusiness(targetBizId).collect { bizCustomers ->
        val customerIdsInBiz = bizCustomers.map { it.id }.toSet()

        // Replace the previous listener whenever the business's customer list changes
        firestoreListener.get()?.remove()
        firestoreListener.set(transactionsRef.addSnapshotListener { snapshot, error ->
            if (error != null) {
                scope.trySend(emptyList())
                return@addSnapshotListener
            }

            val transactions = snapshot?.documents?.mapNotNull { doc ->
                doc.data?.let { TransactionRecord.fromMap(doc.id, it) }
            }?.filter { tx ->
                val txBizId = tx.businessId
                // Match the business directly, or (for non-default businesses) by a customer belonging to it
                val matchesBusiness = txBizId == targetBizId
                // Customer-based matching applies only to non-default businesses, and a blank
                // customerId never matches.
                val matchesCustomerInBiz = targetBizId != "default_biz_001" && tx.customerId.isNotBlank() && customerIdsInBiz.contains(tx.customerId)
                
                // If it belongs to the primary default business, allow it if it's unassigned or if its customer is here
                val isMatchedDefault = targetBizId == "default_biz_001" && (txBizId.isBlank() || txBizId == "default_biz_001") && (tx.customerId.isBlank() || customerIdsInBiz.contains(tx.customerId))

                // Reassign transactions matched through their customer to this business
                if (matchesCustomerInBiz && txBizId != targetBizId) {
                    // The write is not awaited. Once it lands, this listener receives another
                    // snapshot with the updated businessId.
                    try {
                        transactionsRef.document(tx.id).update("businessId", targetBizId)
                    } catch (_: Exception) {}
                }
                
                // A transaction is kept if any one of the three rules matches.
                matchesBusiness || matchesCustomerInBiz || isMatchedDefault
            } ?: emptyList()
            scope.trySend(transactions)
        })
    }
}
