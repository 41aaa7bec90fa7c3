package com.dratabex.myapplication.data.repository

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore
import com.dratabex.myapplication.data.model.ContributionSheet
import com.dratabex.myapplication.data.model.TransactionRecord
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

// Firestore listeners that expose contribution sheets and transaction records as flows.
class ContributionRepository {

    private val sheetsRef: CollectionReference = FirebaseFirestore.getInstance()
        .collection(ContributionSheet.COLLECTION)
    private val transactionsRef: CollectionReference = FirebaseFirestore.getInstance()
        .collection(TransactionRecord.COLLECTION)

    /**
     * Sorts ascending by year, then by month. The `!!` never fires here, because the lists it
     * sorts come from mapNotNull.
     */
    private class SheetsByPeriodComparator : Comparator<ContributionSheet?> {
        override fun compare(p0: ContributionSheet?, p1: ContributionSheet?): Int {
            return when {
                p0!!.year != p1!!.year -> p0.year.compareTo(p1.year)
                else -> p0.month.compareTo(p1.month)
            }
        }
    }

    /**
     * Arguments are swapped so the newest transactionDate comes first.
     */
    private class TransactionsByDateDescendingComparator : Comparator<TransactionRecord?> {
        override fun compare(p0: TransactionRecord?, p1: TransactionRecord?): Int {
            return p1!!.transactionDate.compareTo(p0!!.transactionDate)
        }
    }

    // ============================================================
    // CONTRIBUTION SHEETS
    // ============================================================

    fun getContributionSheetsForMonth(
        customerId: String,
        year: Int,
        month: Int
    ): Flow<List<ContributionSheet>> = callbackFlow {
        val listener = sheetsRef
            .whereEqualTo("customerId", customerId)
            .whereEqualTo("year", year)
            .whereEqualTo("month", month)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    // A query error is emitted as an empty list and the flow stays open, so
                    // collectors cannot tell a failure from having no sheets.
                    trySend(emptyList())
                    return@addSnapshotListener
                }
                // Documents whose data is null are skipped rather than failing the whole snapshot.
                val sheets = snapshot?.documents?.mapNotNull { doc ->
                    doc.data?.let { ContributionSheet.fromMap(doc.id, it) }
                }?.sortedWith(SheetsByPeriodComparator()) ?: emptyList()
                trySend(sheets)
            }
        // Keeps the flow open until the collector cancels, then detaches the Firestore listener.
        // callbackFlow requires this call.
        awaitClose { listener.remove() }
    }

    fun getContributionSheet(customerId: String, year: Int, month: Int): Flow<ContributionSheet?> = callbackFlow {
        // The document ID is built from customer, year and month, so each period maps to exactly
        // one sheet document.
        val docId = ContributionSheet.buildId(customerId, year, month)
        val listener = sheetsRef.document(docId).addSnapshotListener { snapshot, error ->
            if (error != null) {
                // Null stands for both a read error and a document that does not exist.
                trySend(null)
                return@addSnapshotListener
            }
            val sheet = snapshot?.data?.let { ContributionSheet.fromMap(snapshot.id, it) }
            trySend(sheet)
        }
        awaitClose { listener.remove() }
    }

    // ============================================================
    // TRANSACTIONS
    // ============================================================

    fun getCustomerTransactions(customerId: String): Flow<List<TransactionRecord>> = callbackFlow {
        val listener = transactionsRef
            .whereEqualTo("customerId", customerId)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    trySend(emptyList())
                    return@addSnapshotListener
                }
                val transactions = snapshot?.documents?.mapNotNull { doc ->
                    doc.data?.let { TransactionRecord.fromMap(doc.id, it) }
                }?.sortedWith(TransactionsByDateDescendingComparator()) ?: emptyList()
                trySend(transactions)
            }
        awaitClose { listener.remove() }
    }

    fun getTransactionsForAgent(agentId: String): Flow<List<TransactionRecord>> = callbackFlow {
        val listener = transactionsRef
            .whereEqualTo("agentId", agentId)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    trySend(emptyList())
                    return@addSnapshotListener
                }
                // Unlike getCustomerTransactions, these results are not sorted and keep the order
                // of the snapshot.
                val transactions = snapshot?.documents?.mapNotNull { doc ->
                    doc.data?.let { TransactionRecord.fromMap(doc.id, it) }
                } ?: emptyList()
                trySend(transactions)
            }
        awaitClose { listener.remove() }
    }

    /**
     * Listens to the whole transactions collection, so every change to any transaction re-emits
     * the full list.
     */
    fun getAllTransactions(): Flow<List<TransactionRecord>> = callbackFlow {
        val listener = transactionsRef.addSnapshotListener { snapshot, error ->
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

}
