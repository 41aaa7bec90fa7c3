package com.dratabex.myapplication.data.repository

import com.google.firebase.Firebase
import com.google.firebase.firestore.firestore
import com.dratabex.myapplication.data.model.ContributionSheet
import com.dratabex.myapplication.data.model.TransactionRecord
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

class ContributionRepository(
    private val customerRepository: CustomerRepository = CustomerRepository()
) {
    private val firestore = Firebase.firestore
    private val sheetsRef = firestore.collection("contribution_sheets")
    private val transactionsRef = firestore.collection("transactions")
    private val customersRef = firestore.collection("customers")

    /**
     * Loads the contribution sheets of a customer once; returns an empty list on failure.
     */
    suspend fun getCustomerSheetsOnce(customerId: String?): List<ContributionSheet> {
        // Any failure of the one-shot query becomes an empty list, so callers cannot tell an error
        // from a customer with no sheets.
        return try {
            val snapshot = sheetsRef
                .whereEqualTo("customerId", customerId)
                .get()
                .await()
            // Documents whose data is null are skipped rather than failing the whole list.
            snapshot.documents.mapNotNull { doc ->
                doc.data?.let { ContributionSheet.fromMap(doc.id, it) }
            }
        } catch (_: Exception) { emptyList() }
    }

    // ══════════════════════════════════════════
    //  CONTRIBUTION SHEETS — READ
    // ══════════════════════════════════════════

    /**
     * Streams all contribution sheets for a customer.
     */
    fun getAllContributionSheetsForCustomer(customerId: String): Flow<List<ContributionSheet>> =
        callbackFlow {
            val listener = sheetsRef
                .whereEqualTo("customerId", customerId)
                .addSnapshotListener { snapshot, error ->
                    if (error != null) {
                        // A listener error is sent as an empty list and the flow stays open, so
                        // collectors see the same value as a customer with no sheets.
                        trySend(emptyList())
                        return@addSnapshotListener
                    }
                    // A null snapshot without an error also yields an empty list.
                    val sheets = snapshot?.documents?.mapNotNull { doc ->
                        doc.data?.let { ContributionSheet.fromMap(doc.id, it) }
                    } ?: emptyList()
                    trySend(sheets)
                }
            // awaitClose keeps the flow open until the collector cancels, then detaches the
            // Firestore listener. callbackFlow fails if its block returns without it, and the
            // listener would otherwise keep firing.
            awaitClose { listener.remove() }
        }

    fun getContributionSheetsForAgent(agentId: String): Flow<List<ContributionSheet>> =
        callbackFlow {
            val listener = sheetsRef
                .whereEqualTo("agentId", agentId)
                .addSnapshotListener { snapshot, error ->
                    if (error != null) {
                        // As with the other streams, an error is reported as an empty list.
                        trySend(emptyList())
                        return@addSnapshotListener
                    }
                    val sheets = snapshot?.documents?.mapNotNull { doc ->
                        doc.data?.let { ContributionSheet.fromMap(doc.id, it) }
                    } ?: emptyList()
                    trySend(sheets)
                }
            awaitClose { listener.remove() }
        }

    /**
     * Streams all contribution sheets belonging to a business.
     */
    fun getContributionSheetsForBusiness(businessId: String): Flow<List<ContributionSheet>> =
        callbackFlow {
            val listener = sheetsRef
                .whereEqualTo("businessId", businessId)
                .addSnapshotListener { snapshot, error ->
                    if (error != null) {
                        trySend(emptyList())
                        return@addSnapshotListener
                    }
                    val sheets = snapshot?.documents?.mapNotNull { doc ->
                        doc.data?.let { ContributionSheet.fromMap(doc.id, it) }
                    } ?: emptyList()
                    trySend(sheets)
                }
            awaitClose { listener.remove() }
        }

    fun getTransactionsForBusiness(businessId: String): Flow<List<TransactionRecord>> =
        callbackFlow {
            // This stream reads the transactions collection, not sheets, so each document goes
            // through TransactionRecord.fromMap.
            val listener = transactionsRef
                .whereEqualTo("businessId", businessId)
                .addSnapshotListener { snapshot, error ->
                    if (error != null) {
                        trySend(emptyList())
                        return@addSnapshotListener
                    }
                    val transactions = snapshot?.documents?.mapNotNull { doc ->
                        doc.data?.let { TransactionRecord.fromMap(doc.id, it) }
                    } ?: emptyList()
                    trySend(transactions)
                }
            awaitClose { listener.remove() }
        }

    fun getAllContributionSheets(): Flow<List<ContributionSheet>> = callbackFlow {
        // No filter: every sheet in the collection is streamed, and each change re-sends the full
        // list.
        val listener = sheetsRef.addSnapshotListener { snapshot, error ->
            if (error != null) {
                trySend(emptyList())
                return@addSnapshotListener
            }
            val sheets = snapshot?.documents?.mapNotNull { doc ->
                doc.data?.let { ContributionSheet.fromMap(doc.id, it) }
            } ?: emptyList()
            trySend(sheets)
        }
        awaitClose { listener.remove() }
    }

}
