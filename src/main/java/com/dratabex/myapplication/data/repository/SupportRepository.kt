/*
 * Keeps support cases, their audit trail and correcting transactions in Firestore, and offers them
 * to the app as coroutine calls. Three read methods turn snapshot listeners into Flows. Each Flow
 * sends the whole sorted list again on every change, and an empty list on error. Each write method
 * stores a case, or a new status for a case, and then adds an audit entry saying who acted, in
 * what role and why. Each write returns a Result that holds any thrown exception, and only the
 * financial correction puts its writes into one batch.
 */
package com.dratabex.myapplication.data.repository

import com.google.firebase.Firebase
import com.google.firebase.firestore.firestore
import com.dratabex.myapplication.data.model.AuditLog
import com.dratabex.myapplication.data.model.SupportCase
import com.dratabex.myapplication.data.model.TransactionRecord
import com.dratabex.myapplication.data.model.TransactionType
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await
import java.util.UUID

/**
 * Holds no state beyond the collection references, so separate instances read and write the same
 * Firestore collections.
 */
class SupportRepository {

    private val firestore = Firebase.firestore
    /**
     * Case documents are keyed by the generated case id, so the document path and the model's id
     * field match.
     */
    private val casesRef = firestore.collection("support_cases")
    private val auditRef = firestore.collection("audit_logs")
    private val transactionsRef = firestore.collection("transactions")

    // Real-time listener for all support cases
    fun getAllSupportCases(): Flow<List<SupportCase>> = callbackFlow {
        // The listener fires once with the current documents and then again on every change, each
        // time with the full result set rather than only what changed.
        val listenerRegistration = casesRef.addSnapshotListener { snapshot, error ->
            if (error != null) {
                // An error reaches collectors as an empty list, so a failed query looks the same
                // as having no cases; the flow itself stays open.
                trySend(emptyList())
                return@addSnapshotListener
            }
            // Documents with no data, or that fromMap turns into null, are dropped. The query has
            // no ordering, so sorting on createdAt happens here, newest first: cases created at
            // 200 and 100 come out as 200, 100.
            val list = snapshot?.documents?.mapNotNull { doc ->
                doc.data?.let { SupportCase.fromMap(doc.id, it) }
            }?.sortedByDescending { it.createdAt } ?: emptyList()
            trySend(list)
        }
        // Keeps the flow open until the collector cancels, then detaches the listener.
        // callbackFlow needs this call, because without it the block would end and the flow would
        // fail.
        awaitClose { listenerRegistration.remove() }
    }

    // Real-time listener for support cases of a specific business
    fun getSupportCasesForBusiness(businessId: String): Flow<List<SupportCase>> = callbackFlow {
        // The server filters on an exact businessId match. The empty-list-on-error rule and the
        // newest-first sort here work as they do for all cases.
        val listenerRegistration = casesRef
            .whereEqualTo("businessId", businessId)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    trySend(emptyList())
                    return@addSnapshotListener
                }
                val list = snapshot?.documents?.mapNotNull { doc ->
                    doc.data?.let { SupportCase.fromMap(doc.id, it) }
                }?.sortedByDescending { it.createdAt } ?: emptyList()
                trySend(list)
            }
        awaitClose { listenerRegistration.remove() }
    }

    // Real-time listener for system audit logs
    fun getAuditLogs(): Flow<List<AuditLog>> = callbackFlow {
        // Sorted newest first by timestamp; entries from all three write methods below show up
        // here.
        val listenerRegistration = auditRef.addSnapshotListener { snapshot, error ->
            if (error != null) {
                trySend(emptyList())
                return@addSnapshotListener
            }
            val list = snapshot?.documents?.mapNotNull { doc ->
                doc.data?.let { AuditLog.fromMap(doc.id, it) }
            }?.sortedByDescending { it.timestamp } ?: emptyList()
            trySend(list)
        }
        awaitClose { listenerRegistration.remove() }
    }

    // Creates a newly reported support case
    suspend fun createSupportCase(
        businessId: String,
        category: String,
        affectedId: String,
        description: String,
        openedByUid: String,
        openedByName: String,
        actorRole: String
    ): Result<SupportCase> {
        return try {
            // The id is "CASE_" plus the last 8 digits of the epoch millis and a random part, e.g.
            // 1712345678901 gives "CASE_45678901_1f3a", so cases made in the same millisecond differ.
            val caseId = "CASE_${System.currentTimeMillis().toString().takeLast(8)}_${UUID.randomUUID().toString().take(4)}"
            val newCase = SupportCase(
                id = caseId,
                businessId = businessId,
                category = category,
                status = "OPEN",
                affectedId = affectedId.trim(),
                description = description.trim(),
                openedByUid = openedByUid,
                openedByName = openedByName,
                createdAt = System.currentTimeMillis(),
                updatedAt = System.currentTimeMillis()
            )
            // The case is written before the audit entry, in two separate awaits. If the audit
            // write throws, the method returns a failure even though the case document already
            // exists.
            casesRef.document(caseId).set(newCase.toMap()).await()

            // Record creation audit log
            val auditId = UUID.randomUUID().toString()
            // The audit entry takes affectedId as passed, untrimmed, while the stored case keeps
            // the trimmed value.
            val auditLog = AuditLog(
                id = auditId,
                action = "SUPPORT_CORRECTION",
                actorUid = openedByUid,
                actorName = openedByName,
                actorRole = actorRole,
                businessId = businessId,
                caseId = caseId,
                eventType = "OPEN_SUPPORT_CASE",
                targetType = "CASE",
                affectedId = affectedId,
                reason = "Opened support case for category: $category",
                timestamp = System.currentTimeMillis(),
                outcome = "SUCCESS"
            )
            auditRef.document(auditId).set(auditLog.toMap()).await()
            Result.success(newCase)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Updates case state, investigating notes, or finalizing status
    suspend fun updateSupportCaseStatus(
        caseId: String,
        newStatus: String,
        investigationNotes: String,
        reviewerUid: String,
        reviewerName: String,
        actorRole: String,
        businessId: String
    ): Result<Boolean> {
        return try {
            val now = System.currentTimeMillis()
            // Only these fields are sent, so update leaves the rest of the case, such as
            // description or an earlier resolvedAt, untouched. Firestore's update fails when the
            // document does not exist, and that failure becomes the returned Result.
            val updates = mutableMapOf<String, Any>(
                "status" to newStatus,
                "investigationNotes" to investigationNotes.trim(),
                "reviewerUid" to reviewerUid,
                "reviewerName" to reviewerName,
                "updatedAt" to now
            )
            // Only these two final statuses stamp resolvedAt. Moving a case to any other status,
            // say IN_PROGRESS, leaves an earlier resolvedAt in place.
            if (newStatus == "RESOLVED" || newStatus == "REJECTED") {
                updates["resolvedAt"] = now
            }

            // Awaited before the audit write, so an audit entry exists only for updates that went
            // through. A failing audit write still leaves the status change stored.
            casesRef.document(caseId).update(updates).await()

            // Record update audit log
            val auditId = UUID.randomUUID().toString()
            // The audit reason keeps the untrimmed notes, while the case stores the trimmed ones.
            // The shared now value makes the audit timestamp equal the case's updatedAt.
            val auditLog = AuditLog(
                id = auditId,
                actorUid = reviewerUid,
                actorName = reviewerName,
                actorRole = actorRole,
                businessId = businessId,
                caseId = caseId,
                eventType = "UPDATE_CASE_STATUS_$newStatus",
                affectedId = caseId,
                beforeValues = "STATUS_UPDATE",
                afterValues = "STATUS=$newStatus",
                reason = investigationNotes,
                timestamp = now,
                outcome = "SUCCESS"
            )
            auditRef.document(auditId).set(auditLog.toMap()).await()
            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Applies an auditable correction: optional reversal transaction, case resolution and audit log
    suspend fun executeFinancialCorrection(
        supportCase: SupportCase,
        correctionReason: String,
        actorUid: String,
        actorName: String,
        actorRole: String,
        originalTx: TransactionRecord? = null
    ): Result<Boolean> {
        return try {
            val now = System.currentTimeMillis()

            // The reversal, the case update and the audit entry commit together in one batch, so
            // either all of them land or none does and a retry starts clean.
            val batch = firestore.batch()
            // With no original transaction, the batch only resolves the case and logs the audit
            // entry, and no money moves.
            if (originalTx != null) {
                // Write a reversal transaction for the original amount
                val reversalTxId = "REV_${UUID.randomUUID().toString().take(8)}"
                // Copies the original customer and negates the amount, so an original of 250.0 is
                // written as -250.0, with the acting user as agentId.
                val reversalTx = TransactionRecord(
                    id = reversalTxId,
                    type = TransactionType.CONTRIBUTION,
                    customerId = originalTx.customerId,
                    customerName = originalTx.customerName,
                    agentId = actorUid,
                    amount = -originalTx.amount, // Negative to reverse charge
                    timestamp = now,
                    note = "AUDIT REVERSAL for Case ${supportCase.id} (${supportCase.category}): ${correctionReason.trim()}"
                )
                batch.set(transactionsRef.document(reversalTxId), reversalTx.toMap())
            }

            // Update support case status to RESOLVED with approved action
            batch.update(
                casesRef.document(supportCase.id), mapOf(
                    "status" to "RESOLVED",
                    "proposedCorrection" to correctionReason.trim(),
                    "resolutionNotes" to "Auditable Reversal executed by $actorName ($actorRole)",
                    "reviewerUid" to actorUid,
                    "reviewerName" to actorName,
                    "updatedAt" to now,
                    "resolvedAt" to now
                )
            )

            // Create Audit Log
            val auditId = UUID.randomUUID().toString()
            // beforeValues and afterValues hold the original and negated amounts, such as "250.0"
            // and "-250.0". Without a transaction they fall back to "0.0" and "REVERSAL", and
            // affectedId falls back to the case's own affectedId.
            val auditLog = AuditLog(
                id = auditId,
                actorUid = actorUid,
                actorName = actorName,
                actorRole = actorRole,
                businessId = supportCase.businessId,
                caseId = supportCase.id,
                eventType = "EXECUTE_FINANCIAL_CORRECTION",
                affectedId = originalTx?.id ?: supportCase.affectedId,
                beforeValues = originalTx?.amount?.toString() ?: "0.0",
                afterValues = originalTx?.let { (-it.amount).toString() } ?: "REVERSAL",
                reason = correctionReason,
                timestamp = now,
                outcome = "SUCCESS"
            )
            batch.set(auditRef.document(auditId), auditLog.toMap())
            // Nothing reaches Firestore before this commit. await turns a rejected commit into an
            // exception, which the catch below returns as a failure.
            batch.commit().await()

            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
