/*
 * Reads and writes contribution sheets, ledger transactions and a few customer and loan fields in
 * Firestore. The read side wraps snapshot listeners in callbackFlow, maps each document through
 * fromMap and emits an empty list or null when the listener reports an error; the listener is
 * removed when the collector cancels. The write side uses suspend functions that await each
 * Firestore task and turn any exception into a failed Result. Most writers save the sheet first
 * and then append one or more TransactionRecord documents as separate writes, so a failure
 * part-way leaves the earlier writes in place. When a sheet has no id, one is composed from the
 * customer id, year, month and sheetIndex, and some writers also add an account segment.
 * recordSequentialContribution is the main deposit path: it fills daily slots, repays active loans
 * oldest first, and logs charge, repayment and contribution entries.
 */
package com.dratabex.myapplication.data.repository

import com.google.firebase.Firebase
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.firestore
import com.dratabex.myapplication.data.cache.AppMemoryCache
import com.dratabex.myapplication.data.model.ContributionSheet
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.data.model.Loan
import com.dratabex.myapplication.data.model.LoanStatus
import com.dratabex.myapplication.data.model.TransactionRecord
import com.dratabex.myapplication.data.model.TransactionType
import com.dratabex.myapplication.util.Constants
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.min

/**
 * Suspend operations that write contribution sheets, transactions and
 * customer savings figures to Firestore.
 */
class ContributionRepository(
    internal val customerRepository: CustomerRepository = CustomerRepository(),
    private val firestore: FirebaseFirestore = Firebase.firestore
) {
    /**
     * Internal rather than private, so other code in the module can use the same collection
     * references; the names come from Constants.
     */
    internal val sheetsRef = firestore.collection(Constants.CollectionSheets)
    internal val transactionsRef = firestore.collection(Constants.CollectionTransactions)
    /**
     * Only the daily, sequential and quick-save writers use this field; saveFullContributionSheet
     * and refundContributionCharge build the same "customers" reference inline.
     */
    private val customersRef = firestore.collection("customers")

    /**
     * Loads the contribution sheets of a customer once; returns an empty list on failure.
     */
    suspend fun getCustomerSheetsOnce(customerId: String?): List<ContributionSheet> {
        // One-shot query with no listener. A null customerId is passed straight to whereEqualTo,
        // and any exception, including a network failure, yields an empty list, so callers cannot
        // tell "no sheets" from "query failed".
        return try {
            val snapshot = sheetsRef
                .whereEqualTo("customerId", customerId)
                .get()
                .await()
            // Documents whose data map is null are dropped by mapNotNull instead of producing a
            // placeholder sheet.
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
            // The listener is registered only when the flow is collected, and each snapshot
            // re-emits the full matching list rather than a change set.
            val listener = sheetsRef
                .whereEqualTo("customerId", customerId)
                .addSnapshotListener { snapshot, error ->
                    if (error != null) {
                        // On a listener error the flow emits an empty list and stays open, so the
                        // collector sees an empty state instead of an exception.
                        trySend(emptyList())
                        return@addSnapshotListener
                    }
                    val sheets = snapshot?.documents?.mapNotNull { doc ->
                        doc.data?.let { ContributionSheet.fromMap(doc.id, it) }
                    } ?: emptyList()
                    trySend(sheets)
                }
            // awaitClose keeps the producer alive until the collector cancels. callbackFlow
            // requires this call, and removing the listener here stops Firestore from delivering
            // further snapshots.
            awaitClose { listener.remove() }
        }

    /**
     * Streams the sheets recorded under an agentId. It follows the same error and teardown pattern
     * as the customer stream and does not sort.
     */
    fun getContributionSheetsForAgent(agentId: String): Flow<List<ContributionSheet>> =
        callbackFlow {
            val listener = sheetsRef
                .whereEqualTo("agentId", agentId)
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

    /**
     * Streams all contribution sheets belonging to a business.
     */
    fun getContributionSheetsForBusiness(businessId: String): Flow<List<ContributionSheet>> =
        callbackFlow {
            // Filters on the businessId field. The list keeps Firestore's document order.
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

    /**
     * A blank businessId is replaced with "default_biz_001" before the collector starts.
     */
    fun getTransactionsForBusiness(businessId: String): Flow<List<TransactionRecord>> =
        callbackFlow {
            // This stream reads the transactions collection, not sheets; the body is
            // collectBusinessTransactions (CollectBusinessTransactions.kt).
            val firestoreListener = AtomicReference<ListenerRegistration?>()
            // The collector runs in the callbackFlow producer scope and receives the holder, so it
            // can store the registration it creates for the close block to reach.
            val collectJob = launch {
                collectBusinessTransactions(businessId.ifBlank { "default_biz_001" }, firestoreListener, this@callbackFlow)
            }
            // The job is cancelled first, then whatever registration the holder contains is
            // removed. If none was stored yet, get() returns null and nothing is removed.
            awaitClose {
                collectJob.cancel()
                firestoreListener.get()?.remove()
            }
        }

    /**
     * Unfiltered listener over the whole sheets collection, so every sheet document is loaded on
     * each change.
     */
    fun getAllContributionSheets(): Flow<List<ContributionSheet>> = callbackFlow {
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

    // Firestore listeners that expose contribution sheets and transaction records as flows.
    private class SheetsByPeriodComparator : Comparator<ContributionSheet?> {
        /**
         * Orders by year and then month, for example (2024, 12) before (2025, 1). The non-null
         * assertions hold because the lists it sorts come from mapNotNull.
         */
        override fun compare(a: ContributionSheet?, b: ContributionSheet?): Int {
            return when {
                a!!.year != b!!.year -> a.year.compareTo(b.year)
                else -> a.month.compareTo(b.month)
            }
        }
    }

    /**
     * Arguments are swapped so the newest timestamp comes first.
     */
    private class TransactionsByDateDescendingComparator : Comparator<TransactionRecord?> {
        /**
         * compare(a=100, b=200) returns 200.compareTo(100), which is positive, so the record with
         * timestamp 200 sorts ahead of 100.
         */
        override fun compare(a: TransactionRecord?, b: TransactionRecord?): Int {
            return b!!.timestamp.compareTo(a!!.timestamp)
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
        // All three filters are equalities, so every result shares the same year and month. The
        // comparator then returns 0 for each pair, and the stable sort keeps Firestore's order.
        val listener = sheetsRef
            .whereEqualTo("customerId", customerId)
            .whereEqualTo("year", year)
            .whereEqualTo("month", month)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    trySend(emptyList())
                    return@addSnapshotListener
                }
                val sheets = snapshot?.documents?.mapNotNull { doc ->
                    doc.data?.let { ContributionSheet.fromMap(doc.id, it) }
                }?.sortedWith(SheetsByPeriodComparator()) ?: emptyList()
                trySend(sheets)
            }
        awaitClose { listener.remove() }
    }

    /**
     * Emits null both when the document is missing and when the listener errors, so a null value
     * alone does not say which case happened.
     */
    fun getContributionSheet(customerId: String, year: Int, month: Int): Flow<ContributionSheet?> = callbackFlow {
        // The document id comes from ContributionSheet.buildId. A sheet stored under one of the
        // composed ids used by the writers below is only found here if buildId yields the same
        // string.
        val docId = ContributionSheet.buildId(customerId, year, month)
        val listener = sheetsRef.document(docId).addSnapshotListener { snapshot, error ->
            if (error != null) {
                trySend(null)
                return@addSnapshotListener
            }
            // A snapshot of a missing document has null data, so the let block is skipped and null
            // is sent.
            val sheet = snapshot?.data?.let { ContributionSheet.fromMap(snapshot.id, it) }
            trySend(sheet)
        }
        awaitClose { listener.remove() }
    }

    // ============================================================
    // TRANSACTIONS
    // ============================================================

    fun getCustomerTransactions(customerId: String): Flow<List<TransactionRecord>> = callbackFlow {
        // Emits the customer's transactions newest first, using
        // TransactionsByDateDescendingComparator.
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

    /**
     * Agent transactions are emitted in Firestore's order without sorting.
     */
    fun getTransactionsForAgent(agentId: String): Flow<List<TransactionRecord>> = callbackFlow {
        val listener = transactionsRef
            .whereEqualTo("agentId", agentId)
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

    /**
     * Listens to the whole transactions collection. Every change re-sends every record.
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

    /**
     * update() requires an existing document, so an unknown sheetId comes back as a failed Result.
     * This overload writes no ledger entry and touches no cache.
     */
    suspend fun closeContributionSheet(sheetId: String): Result<Boolean> {
        return try {
            sheetsRef.document(sheetId).update(
                mapOf(
                    "isActive" to false,
                    "closedTimestamp" to System.currentTimeMillis()
                )
            ).await()
            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Closes the sheet and also logs the closure in the ledger. closeType is stored on the sheet
     * as given.
     */
    suspend fun closeContributionSheet(
        sheet: ContributionSheet,
        customerName: String,
        userId: String,
        closeType: String = "TEMPORARY"
    ): Result<Boolean> {
        return try {
            val now = System.currentTimeMillis()
            // The fallback id has no account segment, for example customer c1, 2024, month 5,
            // index 2 gives "c1_2024_5_2".
            val sheetId = sheet.id.ifBlank {
                "${sheet.customerId}_${sheet.year}_${sheet.month}_${sheet.sheetIndex}"
            }
            
            sheetsRef.document(sheetId).update(
                mapOf(
                    "isActive" to false,
                    "closedTimestamp" to now,
                    "closeType" to closeType
                )
            ).await()

            // Record the closure as a zero-amount transaction linked to the sheet
            val txId = UUID.randomUUID().toString()
            // Only the exact string "PERMANENT" is labelled permanent. The default and any other
            // value produce "Temporarily Closed".
            val typeStr = if (closeType == "PERMANENT") "Permanently Closed" else "Temporarily Closed"
            // A zero amount lets the closure appear in history without changing any sum of
            // withdrawals. The sheetId links the entry back to the closed sheet.
            val tx = TransactionRecord(
                id = txId,
                businessId = sheet.businessId.ifBlank { "default_biz_001" },
                type = TransactionType.WITHDRAWAL,
                customerId = sheet.customerId,
                customerName = customerName,
                agentId = userId,
                amount = 0.0,
                timestamp = now,
                note = "Contribution Closure: Tracker '${sheet.title}' $typeStr",
                sheetId = sheetId
            )
            // The sheet is already closed at this point. If this write fails, the Result is a
            // failure but the closure stays.
            transactionsRef.document(txId).set(tx.toMap()).await()

            // Cache invalidation is reached only after both writes succeed. An exception skips it.
            AppMemoryCache.invalidate("sheets_")
            AppMemoryCache.invalidate("transactions_")
            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * A blank sheetId skips the write and still returns success.
     */
    suspend fun updateSheetTimestamp(sheetId: String): Result<Boolean> {
        return try {
            if (sheetId.isNotBlank()) {
                sheetsRef.document(sheetId)
                    .update("lastUpdated", System.currentTimeMillis())
                    .await()
            }
            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Sets isActive back to true and closedTimestamp to 0L. The closeType field written by a close
     * is left unchanged.
     */
    suspend fun reopenContributionSheet(sheetId: String): Result<Boolean> {
        return try {
            sheetsRef.document(sheetId).update(
                mapOf(
                    "isActive" to true,
                    "closedTimestamp" to 0L
                )
            ).await()
            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Reactivates the sheet and logs a zero-amount entry. The entry passes no businessId or
     * sheetId, so those take whatever TransactionRecord defaults to.
     */
    suspend fun reopenContributionSheet(
        sheet: ContributionSheet,
        customerName: String,
        userId: String
    ): Result<Boolean> {
        return try {
            val now = System.currentTimeMillis()
            
            // 1. Reactivate sheet in database
            val sheetId = sheet.id.ifBlank { "${sheet.customerId}_${sheet.year}_${sheet.month}_${sheet.sheetIndex}" }
            // Uses the same blank-id fallback as closeContributionSheet. A missing document makes
            // update() throw, which returns a failure before any ledger write.
            sheetsRef.document(sheetId).update(
                mapOf(
                    "isActive" to true,
                    "closedTimestamp" to 0L // Clear previous close timestamp
                )
            ).await()
            
            // 2. Register Adjustment record
            val txId = java.util.UUID.randomUUID().toString()
            val tx = TransactionRecord(
                id = txId,
                type = TransactionType.LOAN_DISBURSEMENT,
                customerId = sheet.customerId,
                customerName = customerName,
                agentId = userId,
                amount = 0.0,
                timestamp = now,
                note = "Contribution Tracker '${sheet.title}' Reopened by Admin"
            )
            // Cache invalidation below happens only if both the sheet update and this ledger write
            // succeed.
            transactionsRef.document(txId).set(tx.toMap()).await()
            
            AppMemoryCache.invalidate("sheets_")
            AppMemoryCache.invalidate("transactions_")
            
            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Reads the sheet, then writes disbursedSavings plus the amount as a separate update. For
     * example, 2000 already disbursed plus 500 writes 2500. A missing or empty document returns
     * the "Sheet not found" failure.
     */
    suspend fun deductSavingsFromSpecificSheet(sheetId: String, amountToDeduct: Double): Result<Boolean> {
        return try {
            val doc = sheetsRef.document(sheetId).get().await()
            if (doc.exists() && doc.data != null) {
                val sheet = ContributionSheet.fromMap(sheetId, doc.data!!)
                val newDisbursed = sheet.disbursedSavings + amountToDeduct
                sheetsRef.document(sheetId).update("disbursedSavings", newDisbursed).await()
                Result.success(true)
            } else {
                Result.failure(Exception("Sheet not found"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Writes only to the document named by sheetToActivateId, setting it active and clearing
     * closedTimestamp. Other sheets of the customer are not modified here.
     */
    suspend fun activateContributionSheet(customerId: String, year: Int, month: Int, sheetToActivateId: String): Result<Boolean> {
        return try {
            // Activate chosen sheet
            sheetsRef.document(sheetToActivateId).update(
                mapOf(
                    "isActive" to true,
                    "closedTimestamp" to 0L
                )
            ).await()
            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun createNewContributionSheet(sheet: ContributionSheet): Result<ContributionSheet> {
        return try {
            // Id order: an existing id wins, otherwise the customer id plus account (default
            // "main"), year, month and index. For example, c1 with a blank account, 2024, 5, index
            // 1 gives "c1_main_2024_5_1". A sheet with no customer gets a random "sheet_" UUID.
            val sheetId = if (sheet.id.isNotBlank()) {
                sheet.id
            } else if (sheet.customerId.isNotBlank()) {
                "${sheet.customerId}_${sheet.accountId.ifBlank { "main" }}_${sheet.year}_${sheet.month}_${sheet.sheetIndex}"
            } else {
                "sheet_${java.util.UUID.randomUUID()}"
            }
            val finalSheet = sheet.copy(id = sheetId)
            // set() without merge replaces the whole document, so a reused id overwrites any
            // earlier sheet with that id.
            sheetsRef.document(sheetId).set(finalSheet.toMap()).await()
            Result.success(finalSheet)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ─── SAVE CONTRIBUTION + TRANSACTION ───

    suspend fun saveFullContributionSheet(
        sheet: ContributionSheet, transaction: TransactionRecord
    ): Result<TransactionRecord> {
        // Saves a caller-built sheet and transaction as-is. Amounts, days and charges are not
        // recalculated here.
        return try {
            // 1. Save sheet
            val finalSheetId = if (sheet.id.isNotBlank()) {
                sheet.id
            } else if (sheet.customerId.isNotBlank()) {
                "${sheet.customerId}_${sheet.accountId.ifBlank { "main" }}_${sheet.year}_${sheet.month}_${sheet.sheetIndex}"
            } else {
                "sheet_${java.util.UUID.randomUUID()}"
            }
            val finalSheet = sheet.copy(id = finalSheetId)
            sheetsRef.document(finalSheet.id).set(finalSheet.toMap()).await()

            // 2. Save transaction
            transactionsRef.document(transaction.id).set(transaction.toMap()).await()

            // 3. Update the customer's lastContributionTimestamp; a failure here does not fail the save
            try {
                // Reads sheet.customerId, not the transaction's customer. A blank customerId makes
                // the document path invalid, and the inner catch swallows that like any other
                // failure.
                firestore.collection("customers").document(sheet.customerId).update(
                    "lastContributionTimestamp", transaction.timestamp
                ).await()
            } catch (_: Exception) {
            }

            // Returns the transaction object passed in, unchanged.
            Result.success(transaction)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ─── SAVE TRANSACTION ONLY ────────────────────────────

    suspend fun saveTransaction(
        transaction: TransactionRecord
    ): Result<TransactionRecord> {
        return try {
            // set() overwrites any existing record with the same id, so saving twice with one id
            // keeps only the latest version.
            transactionsRef.document(transaction.id).set(
                transaction.toMap()
            ).await()
            Result.success(transaction)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Marks the sheet's charge as refunded and logs a CHARGES_REFUND entry for
     * sheet.chargesDeducted.
     */
    suspend fun refundContributionCharge(sheet: ContributionSheet): Result<Boolean> {
        return try {
            val now = System.currentTimeMillis()
            // The blank-id fallback omits the account segment, like the close and reopen paths.
            val sheetId = if (sheet.id.isNotBlank()) sheet.id else "${sheet.customerId}_${sheet.year}_${sheet.month}_${sheet.sheetIndex}"

            sheetsRef.document(sheetId).update(
                mapOf(
                    "isChargeRefunded" to true,
                    "chargeRefundedTimestamp" to now,
                    "lastUpdated" to now
                )
            ).await()

            // These defaults are kept when the customer read fails or the fields are absent. The
            // refund still proceeds.
            var customerName = "Customer"
            var customerPhone = ""
            try {
                val custDoc = firestore.collection("customers").document(sheet.customerId).get().await()
                customerName = custDoc.getString("fullName") ?: "Customer"
                customerPhone = custDoc.getString("phone") ?: ""
            } catch (_: Exception) {}

            val transactionId = UUID.randomUUID().toString()
            // The note formats the amount with grouping and two decimals, for example 1500.0
            // becomes "1,500.00".
            val transaction = TransactionRecord(
                id = transactionId,
                businessId = sheet.businessId,
                type = TransactionType.CHARGES_REFUND,
                customerId = sheet.customerId,
                customerName = customerName,
                customerPhone = customerPhone,
                agentId = sheet.agentId,
                amount = sheet.chargesDeducted,
                month = sheet.month,
                year = sheet.year,
                note = "Charges Refunded: ₦${String.format(Locale.US, "%,.2f", sheet.chargesDeducted)} refunded to ${sheet.title} savings",
                timestamp = now
            )

            // The sheet is already flagged as refunded. If this write fails, the flag stays set
            // without a matching ledger entry.
            transactionsRef.document(transaction.id).set(transaction.toMap()).await()
            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Upserts the opening figures for a month. The merge keeps every field not listed and creates
     * the document if it is absent.
     */
    suspend fun updatePastSavingsAndLoans(
        customerId: String,
        agentId: String,
        year: Int,
        month: Int,
        pastSavings: Double,
        activeLoans: Double
    ): Result<Boolean> {
        return try {
            // This id has no sheetIndex or account segment, for example "c1_2024_5", so it names a
            // different document from the indexed ids built elsewhere.
            val sheetId = "${customerId}_${year}_${month}"
            val updates = mapOf(
                "id" to sheetId,
                "customerId" to customerId,
                "agentId" to agentId,
                "year" to year,
                "month" to month,
                "pastSavings" to pastSavings,
                "activeLoans" to activeLoans,
                "lastUpdated" to System.currentTimeMillis()
            )
            sheetsRef.document(sheetId).set(updates, SetOptions.merge()).await()
            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Deducts the amount from the customer's sheet savings, oldest sheet first, in a single batch
    suspend fun deductSavingsFifo(customerId: String, amountToDeduct: Double): Result<Boolean> {
        return try {
            val existingSheetsSnapshot = sheetsRef
                .whereEqualTo("customerId", customerId)
                .get()
                .await()
            
            // Oldest first: by year, then month, then sheetIndex within the same month.
            val sheets = existingSheetsSnapshot.documents.mapNotNull { doc ->
                doc.data?.let { ContributionSheet.fromMap(doc.id, it) }
            }.sortedWith(compareBy({ it.year }, { it.month }, { it.sheetIndex }))

            var remainingToDeduct = amountToDeduct
            val batch = firestore.batch()

            for (sheet in sheets) {
                // Stops taking from further sheets once the amount is covered.
                if (remainingToDeduct <= 0) break

                // The amount a sheet can give comes from calculateMonthlyPayoutSavings. Sheets
                // reporting zero or less are skipped without a write.
                val sheetAvailable = sheet.calculateMonthlyPayoutSavings()
                
                if (sheetAvailable > 0) {
                    // With available amounts 3000 then 2000 and a deduction of 4000, the first
                    // sheet gives 3000 and the second 1000, leaving 0.
                    val deductFromSheet = minOf(sheetAvailable, remainingToDeduct)
                    val updatedDisbursed = sheet.disbursedSavings + deductFromSheet
                    remainingToDeduct -= deductFromSheet

                    val sheetId = if (sheet.id.isNotBlank()) sheet.id else "${sheet.customerId}_${sheet.year}_${sheet.month}_${sheet.sheetIndex}"
                    val updatedSheet = sheet.copy(
                        id = sheetId,
                        disbursedSavings = updatedDisbursed,
                        lastUpdated = System.currentTimeMillis()
                    )
                    // Each touched sheet is rewritten in full from the copy, including the new
                    // disbursedSavings and lastUpdated.
                    batch.set(sheetsRef.document(sheetId), updatedSheet.toMap())
                }
            }

            // All sheet writes land together or not at all. Any amount beyond the combined
            // available savings is left unapplied, and the call still returns success.
            batch.commit().await()
            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun recordDailyContribution(
        customer: Customer,
        agentId: String,
        year: Int,
        month: Int,
        dayNumber: Int,
        amountCollected: Double
    ): Result<TransactionRecord> {
        return try {
            // 1. Fetch/update ContributionSheet
            val sheetId = "${customer.id}_${year}_${month}"
            val sheetDocSnapshot = sheetsRef.document(sheetId).get().await()
            
            // A missing sheet starts from a fresh ContributionSheet with the customer's daily
            // amount as the rate. Other fields take their defaults.
            var currentSheet = if (sheetDocSnapshot.exists() && sheetDocSnapshot.data != null) {
                ContributionSheet.fromMap(sheetId, sheetDocSnapshot.data!!)
            } else {
                ContributionSheet(
                    id = sheetId,
                    customerId = customer.id,
                    agentId = agentId,
                    year = year,
                    month = month,
                    dailyRate = customer.dailyContributionAmount
                )
            }

            val updatedDaysPaid = currentSheet.daysPaid.toMutableMap()
            // This replaces the day's value rather than adding to it. For example, recording 300
            // on a day holding 500 leaves 300.
            updatedDaysPaid[dayNumber.toString()] = amountCollected
            
            val updatedSheet = currentSheet.copy(
                agentId = agentId,
                dailyRate = customer.dailyContributionAmount,
                daysPaid = updatedDaysPaid,
                lastUpdated = System.currentTimeMillis()
            )
            // The full sheet is written before the transaction. A failed transaction write leaves
            // the day updated with no ledger entry.
            sheetsRef.document(sheetId).set(updatedSheet.toMap()).await()

            // 2. Create Transaction Record
            val businessIdToRecord = customer.businessId.ifBlank { "default_biz_001" }
            // Any one condition marks the deposit as admin. For example, an agent id different
            // from the customer's assigned agent is enough by itself.
            val isAdminOrOwnerDeposit = agentId != customer.agentId || 
                                         agentId == customer.businessId || 
                                         agentId.startsWith("admin") ||
                                         agentId == customer.id ||
                                         agentId == customer.authUid
            val baseNotes = "Daily contribution day $dayNumber"
            val finalNotes = if (isAdminOrOwnerDeposit && !baseNotes.contains("(Admin)")) {
                "$baseNotes (Admin)"
            } else {
                baseNotes
            }
            
            val transaction = TransactionRecord(
                id = UUID.randomUUID().toString(),
                businessId = businessIdToRecord,
                type = TransactionType.CONTRIBUTION,
                customerId = customer.id,
                customerName = customer.fullName,
                customerPhone = customer.phone,
                agentId = agentId,
                amount = amountCollected,
                dayNumber = dayNumber,
                month = month,
                year = year,
                timestamp = System.currentTimeMillis(),
                note = finalNotes
            )
            transactionsRef.document(transaction.id).set(transaction.toMap()).await()

            // Also update the customer's last contribution timestamp
            try {
                // This timestamp is taken fresh, so it can differ by a few milliseconds from the
                // transaction's timestamp. The failure is swallowed.
                customersRef.document(customer.id).update("lastContributionTimestamp", System.currentTimeMillis()).await()
            } catch (ex: Exception) {
                // Ignore if the customer update fails
            }

            Result.success(transaction)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Records one deposit on a contribution sheet: resolves the sheet, spreads the deposit over
    // the days in order, settles active loans and writes the related transactions.
    suspend fun recordSequentialContribution(
        targetSheet: ContributionSheet,
        customer: Customer,
        agentId: String,
        year: Int,
        month: Int,
        amountCollected: Double,
        customDailyRate: Double
    ): Result<ContributionSheet> {
        return try {
            // 1. Fetch or verify the existing contribution sheet for the requested account-month-sheetIndex
            val targetSheetId = if (targetSheet.id.isNotBlank()) {
                targetSheet.id
            } else if (targetSheet.accountId.isNotBlank()) {
                "${customer.id}_${targetSheet.accountId}_${year}_${month}_${targetSheet.sheetIndex}"
            } else {
                "${customer.id}_${year}_${month}_${targetSheet.sheetIndex}"
            }
            // A stored sheet is used as read. The caller's targetSheet only seeds a new sheet,
            // with fallbacks for business, index 1, title and rate.
            val sheetDoc = sheetsRef.document(targetSheetId).get().await()
            val currentSheet = if (sheetDoc.exists() && sheetDoc.data != null) {
                ContributionSheet.fromMap(targetSheetId, sheetDoc.data!!)
            } else {
                targetSheet.copy(
                    id = targetSheetId,
                    businessId = if (targetSheet.businessId.isNotBlank()) targetSheet.businessId else customer.businessId.ifBlank { "default_biz_001" },
                    customerId = customer.id,
                    accountId = targetSheet.accountId,
                    agentId = agentId,
                    month = month,
                    year = year,
                    sheetIndex = if (targetSheet.sheetIndex > 0) targetSheet.sheetIndex else 1,
                    title = targetSheet.title.ifBlank { "Contribution 1" },
                    dailyRate = if (targetSheet.dailyRate > 0) targetSheet.dailyRate else customDailyRate
                )
            }

            // The sheet's stored rate takes priority. customDailyRate applies only when that rate
            // is zero or negative.
            val effectiveDailyRate = if (currentSheet.dailyRate > 0) currentSheet.dailyRate else customDailyRate

            // 2. Fill contributions ascending sequentially tile-by-tile & prepare Auto-Repayment allocation
            val updatedDaysPaid = currentSheet.daysPaid.toMutableMap()
            val updatedDaysPayoutAllocated = currentSheet.daysPayoutAllocated.toMutableMap()
            val updatedDaysDates = currentSheet.daysDates.toMutableMap()
            val updatedDaysColors = currentSheet.daysColors.toMutableMap()

            // Calculate rolling batch color for contributions (0 to 2)
            val lastFilledDay = (1..31).lastOrNull { val d = it.toString(); (updatedDaysPaid[d] ?: 0.0) > 0.0 }
            val lastFilledColor = if (lastFilledDay != null) updatedDaysColors[lastFilledDay.toString()] ?: 0 else -1
            val contributionBatchColor = (lastFilledColor + 1) % 3

            // The date label uses the device's default locale and the time of the call, for
            // example "07/05".
            val currentDateStr = SimpleDateFormat("dd/MM", Locale.getDefault()).format(Date())

            var amountRemaining = amountCollected
            
            // Check if this is the first single deposit on this booklet sheet
            val isFirstDepositForSheet = currentSheet.chargesDeducted == 0.0 && currentSheet.daysPaid.isEmpty()
            val chargesToDeduct = if (isFirstDepositForSheet) effectiveDailyRate else 0.0
            val updatedChargesDeducted = currentSheet.chargesDeducted + chargesToDeduct

            // Get active loans to determine automatic repayment BEFORE filling the counter rows
            val loansSnapshot = firestore.collection("loans")
                .whereEqualTo("customerId", customer.id)
                .get()
                .await()
            
            // Only disbursed or approved loans that are neither withdrawals nor reopen requests
            // and still owe money are repaid, oldest request first.
            val activeLoans = loansSnapshot.documents
                .mapNotNull { doc -> doc.data?.let { Loan.fromMap(doc.id, it) } }
                .filter { 
                    (it.status == LoanStatus.DISBURSED || it.status == LoanStatus.APPROVED) &&
                    !it.isWithdrawal && !it.isReopenRequest &&
                    it.remainingBalance > 0
                }
                .sortedBy { it.requestTimestamp }

            // Total debt across the qualifying loans. It caps how much of each day's fill is
            // treated as repayment.
            val totalLoanDebt = activeLoans.sumOf { it.remainingBalance }
            var remainingLoanDebtToRepay = totalLoanDebt

            // Fills days 1 to 31 in order, topping up partly paid days first. At rate 500 with day
            // 1 at 200, a deposit of 1000 gives day 1 +300, day 2 +500 and day 3 +200. Anything
            // left after day 31 is not placed on the sheet.
            for (dayNum in 1..31) {
                if (amountRemaining <= 0) break
                
                val dayKey = dayNum.toString()
                val currentPaidOnThisDay = updatedDaysPaid[dayKey] ?: 0.0

                // A day already at or above the rate has zero space and is skipped. The coerce
                // stops an overpaid day from producing negative space.
                val spaceLeftOnDay = (effectiveDailyRate - currentPaidOnThisDay).coerceAtLeast(0.0)

                if (spaceLeftOnDay > 0) {
                    val contribution = minOf(amountRemaining, spaceLeftOnDay)
                    val newTotalPaidOnDay = currentPaidOnThisDay + contribution
                    
                    // Auto-repay loan with this contribution if there is debt
                    val repayThisContribution = minOf(contribution, remainingLoanDebtToRepay)
                    val allocatedToPayout = (contribution - repayThisContribution).coerceAtLeast(0.0)

                    updatedDaysPaid[dayKey] = newTotalPaidOnDay
                    updatedDaysPayoutAllocated[dayKey] = (updatedDaysPayoutAllocated[dayKey] ?: 0.0) + allocatedToPayout
                    updatedDaysDates[dayKey] = currentDateStr
                    
                    // Set the dynamic cycling contribution color
                    if (!updatedDaysColors.containsKey(dayKey) || newTotalPaidOnDay >= effectiveDailyRate) {
                        updatedDaysColors[dayKey] = contributionBatchColor
                    }

                    amountRemaining -= contribution
                    remainingLoanDebtToRepay = (remainingLoanDebtToRepay - repayThisContribution).coerceAtLeast(0.0)
                }
            }

            val targetBizId = if (customer.businessId.isNotBlank()) {
                customer.businessId
            } else if (currentSheet.businessId.isNotBlank()) {
                currentSheet.businessId
            } else {
                "default_biz_001"
            }
            
            // Merges the resolved sheet with the new day maps and charges. Stored values win over
            // the caller's targetSheet for account, index and title.
            val updatedSheet = currentSheet.copy(
                id = targetSheetId,
                businessId = targetBizId,
                customerId = customer.id,
                accountId = currentSheet.accountId.ifBlank { targetSheet.accountId },
                agentId = agentId,
                sheetIndex = when {
                    currentSheet.sheetIndex > 0 -> currentSheet.sheetIndex
                    targetSheet.sheetIndex > 0 -> targetSheet.sheetIndex
                    else -> 1
                },
                title = when {
                    currentSheet.title.isNotBlank() -> currentSheet.title
                    targetSheet.title.isNotBlank() -> targetSheet.title
                    else -> "Contribution 1"
                },
                dailyRate = effectiveDailyRate,
                chargesDeducted = updatedChargesDeducted,
                daysPaid = updatedDaysPaid,
                daysPayoutAllocated = updatedDaysPayoutAllocated,
                daysDates = updatedDaysDates,
                daysColors = updatedDaysColors,
                lastUpdated = System.currentTimeMillis()
            )

            // 3. Perform writes: update tiles sheet, update paid loans, add ledger deposits
            sheetsRef.document(targetSheetId).set(updatedSheet.toMap()).await()

            // Apply the auto-repayment to the active loans in sorted order
            val now = System.currentTimeMillis()
            // The repayment is taken from the whole deposit, not only the part placed on days. For
            // example, a deposit of 1000 against 1500 of debt repays 1000.
            val finalAutoRepayAmount = minOf(amountCollected, totalLoanDebt)

            if (finalAutoRepayAmount > 0) {
                var repayLeftToAllocate = finalAutoRepayAmount
                val loanBatch = firestore.batch()
                // Loans are settled in the same oldest-first order used above. Each loan takes at
                // most its remaining balance.
                for (loan in activeLoans) {
                    if (repayLeftToAllocate <= 0) break

                    val loanRemaining = loan.remainingBalance
                    val repayThisLoan = minOf(loanRemaining, repayLeftToAllocate)
                    val newAmountRepaid = loan.amountRepaid + repayThisLoan
                    // A loan becomes REPAID once its repaid total reaches totalRepayable.
                    // Otherwise it is written as DISBURSED, which also moves an APPROVED loan to
                    // DISBURSED.
                    val newStatus = if (newAmountRepaid >= loan.totalRepayable) {
                        LoanStatus.REPAID
                    } else {
                        LoanStatus.DISBURSED
                    }
                    
                    repayLeftToAllocate -= repayThisLoan
                    
                    val loanUpdates = mapOf(
                        "amountRepaid" to newAmountRepaid,
                        "status" to newStatus.name
                    )
                    
                    // The loan updates and the repayment ledger entry go into one batch, so they
                    // commit together.
                    loanBatch.update(firestore.collection("loans").document(loan.id), loanUpdates)
                }
                
                // Log auto-repayment directly into ledger
                val autoRepayTxId = UUID.randomUUID().toString()
                val formattedFinalRepay = String.format(Locale.US, "%,.0f", finalAutoRepayAmount)
                val autoRepayTx = TransactionRecord(
                    id = autoRepayTxId,
                    type = TransactionType.LOAN_REPAYMENT,
                    customerId = customer.id,
                    customerName = customer.fullName,
                    customerPhone = customer.phone,
                    agentId = agentId,
                    amount = finalAutoRepayAmount,
                    month = month,
                    year = year,
                    timestamp = now + 5,
                    note = "Auto loan repayment with contribution: ₦$formattedFinalRepay (${updatedSheet.title})",
                    sheetId = updatedSheet.id
                )
                loanBatch.set(transactionsRef.document(autoRepayTxId), autoRepayTx.toMap())
                loanBatch.commit().await()
            }

            // Write charge deduction transaction if applicable
            if (chargesToDeduct > 0) {
                val chargeTxId = UUID.randomUUID().toString()
                val chargeTx = TransactionRecord(
                    id = chargeTxId,
                    type = TransactionType.CHARGES_DEDUCTION,
                    customerId = customer.id,
                    customerName = customer.fullName,
                    customerPhone = customer.phone,
                    agentId = agentId,
                    amount = chargesToDeduct,
                    month = month,
                    year = year,
                    timestamp = now + 10,
                    note = "Charges Deduction: 1st unit creation charge for ${updatedSheet.title}",
                    sheetId = updatedSheet.id
                )
                transactionsRef.document(chargeTxId).set(chargeTx.toMap()).await()
            }

            // Update last contribution timestamp on customer
            try {
                // Uses the same now as the ledger entries. A failure here does not stop the
                // contribution entry below.
                customersRef.document(customer.id).update("lastContributionTimestamp", now).await()
            } catch (e: Exception) {
                // Ignore non-fatal if field is failing
            }

            // Write Contribution transaction
            val isAdmin = agentId != customer.agentId ||
                          agentId == customer.businessId ||
                          agentId.startsWith("admin") ||
                          agentId == customer.id ||
                          agentId == customer.authUid
            
            // The amount is shown with grouping and no decimals, for example 12500.0 becomes
            // "12,500".
            val formattedContributionAmt = String.format(Locale.US, "%,.0f", amountCollected)
            var notes = "Contribution deposit ₦$formattedContributionAmt (${updatedSheet.title})"
            if (isAdmin && !notes.contains("(Admin)")) {
                notes += " (Admin)"
            }
            
            val txId = UUID.randomUUID().toString()
            // The contribution entry records the full amountCollected, including any part used for
            // loan repayment or left over after day 31.
            val transaction = TransactionRecord(
                id = txId,
                businessId = targetBizId,
                type = TransactionType.CONTRIBUTION,
                customerId = customer.id,
                customerName = customer.fullName,
                customerPhone = customer.phone,
                agentId = agentId,
                amount = amountCollected,
                month = month,
                year = year,
                timestamp = now,
                note = notes,
                sheetId = updatedSheet.id
            )
            // This is the last write. If it fails after the sheet and loan writes succeeded, the
            // Result is a failure while those changes remain.
            transactionsRef.document(txId).set(transaction.toMap()).await()

            Result.success(updatedSheet)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Each method below writes the sheet first and the ledger record second, as separate writes,
    // and reports any thrown exception as a failed Result instead of rethrowing.
    /**
     * Admin deletion of contribution from a sheet.
     * Deducts the amount starting from the latest paid day backwards and records an audit trail.
     */
    suspend fun adminDeleteContributionFromSheet(
        sheet: ContributionSheet,
        customer: Customer,
        amountToDelete: Double,
        adminId: String
    ): Result<ContributionSheet> {
        return try {
            // The sheet's rate is preferred, with the customer's daily amount as a fallback. The
            // rate is used only for this guard; the removal below follows the paid amounts.
            val dailyRate = if (sheet.dailyRate > 0) sheet.dailyRate else customer.dailyContributionAmount
            if (dailyRate <= 0) return Result.failure(Exception("Daily rate is not set for this customer"))

            val updatedDays = sheet.daysPaid.toMutableMap()
            val updatedPayoutAllocated = sheet.daysPayoutAllocated.toMutableMap()
            val updatedDates = sheet.daysDates.toMutableMap()
            val updatedColors = sheet.daysColors.toMutableMap()

            var remainingToDelete = amountToDelete

            // Deduct from the end of the sheet to clear latest entries first
            for (d in 31 downTo 1) {
                if (remainingToDelete <= 0.0) break
                val dayKey = d.toString()
                val currentPaid = updatedDays[dayKey] ?: 0.0
                if (currentPaid > 0.0) {
                    val deductForDay = min(currentPaid, remainingToDelete)
                    val newPaid = (currentPaid - deductForDay).coerceAtLeast(0.0)

                    // Determine new individual payout allocated
                    val currentAllocated = updatedPayoutAllocated[dayKey] ?: currentPaid
                    val newAllocated = (currentAllocated - deductForDay).coerceAtLeast(0.0)

                    // A day reduced to zero loses its paid, allocation, date and color entries, so
                    // it reads as never paid.
                    if (newPaid <= 0.0) {
                        updatedDays.remove(dayKey)
                        updatedPayoutAllocated.remove(dayKey)
                        updatedDates.remove(dayKey)
                        updatedColors.remove(dayKey)
                    } else {
                        updatedDays[dayKey] = newPaid
                        updatedPayoutAllocated[dayKey] = newAllocated
                    }
                    // If the sheet holds less than the requested amount, the loop ends at day 1
                    // with some amount left unremoved.
                    remainingToDelete -= deductForDay
                }
            }

            val sheetId = sheet.id.ifBlank { "${sheet.customerId}_${sheet.year}_${sheet.month}_${sheet.sheetIndex}" }

            val updatedSheet = sheet.copy(
                id = sheetId,
                daysPaid = updatedDays,
                daysPayoutAllocated = updatedPayoutAllocated,
                daysDates = updatedDates,
                daysColors = updatedColors,
                lastUpdated = System.currentTimeMillis()
            )

            // Save updated sheet
            sheetsRef.document(sheetId).set(updatedSheet.toMap()).await()

            // Write audit trail record in Transactions ledger (type CHARGES_DEDUCTION)
            val txId = UUID.randomUUID().toString()
            // The entry records amountToDelete as requested, and the agent is the customer's
            // assigned agent rather than adminId.
            val transaction = TransactionRecord(
                id = txId,
                type = TransactionType.CHARGES_DEDUCTION,
                customerId = customer.id,
                customerName = customer.fullName,
                customerPhone = customer.phone,
                agentId = customer.agentId,
                amount = amountToDelete,
                timestamp = System.currentTimeMillis(),
                note = "Contribution Deleted: ₦${String.format(Locale.US, "%,.0f", amountToDelete)} from ${sheet.title} (By Admin)",
                sheetId = sheetId
            )
            // Written after the sheet save. A failure here leaves the days reduced without the
            // ledger record.
            transactionsRef.document(txId).set(transaction.toMap()).await()

            Result.success(updatedSheet)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Stores a lump-sum direct deposit as a contribution, adding it to the sheet's pastSavings
     * without changing the daily entries.
     */
    suspend fun recordQuickSave(
        customer: Customer,
        agentId: String,
        year: Int,
        month: Int,
        amount: Double,
        activeSheet: ContributionSheet?
    ): Result<ContributionSheet> {
        return try {
            // The fallback "customerId_year_month" id is used only when activeSheet is null. A
            // given sheet's id is used as it stands.
            val sheetId = activeSheet?.id ?: "${customer.id}_${year}_${month}"
            val sheetDoc = sheetsRef.document(sheetId).get().await()
            val sheet = if (sheetDoc.exists() && sheetDoc.data != null) {
                ContributionSheet.fromMap(sheetId, sheetDoc.data!!)
            } else {
                ContributionSheet(
                    id = sheetId,
                    customerId = customer.id,
                    agentId = agentId,
                    year = year,
                    month = month,
                    dailyRate = customer.dailyContributionAmount
                )
            }

            // The amount is added to pastSavings, for example 10000 plus 2500 gives 12500. The
            // agent is reassigned to the caller.
            val updatedSheet = sheet.copy(
                agentId = agentId,
                pastSavings = sheet.pastSavings + amount,
                lastUpdated = System.currentTimeMillis()
            )

            // Save sheet
            sheetsRef.document(sheetId).set(updatedSheet.toMap()).await()

            // Add transaction record
            val txId = UUID.randomUUID().toString()
            // Logged as a CONTRIBUTION with no businessId passed, so that field takes
            // TransactionRecord's default.
            val transaction = TransactionRecord(
                id = txId,
                type = TransactionType.CONTRIBUTION,
                customerId = customer.id,
                customerName = customer.fullName,
                customerPhone = customer.phone,
                agentId = agentId,
                amount = amount,
                month = month,
                year = year,
                timestamp = System.currentTimeMillis(),
                note = "Quick Save Direct Lump Sum Deposit (${updatedSheet.title})",
                sheetId = updatedSheet.id
            )
            transactionsRef.document(txId).set(transaction.toMap()).await()

            // Update customer timestamp; a failure here is ignored
            try {
                // Runs after the sheet and ledger writes. Its failure is swallowed and the updated
                // sheet is still returned.
                customersRef.document(customer.id).update("lastContributionTimestamp", System.currentTimeMillis()).await()
            } catch (e: Exception) {}

            Result.success(updatedSheet)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
