package com.dratabex.myapplication.data.repository

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.dratabex.myapplication.data.model.ContributionSheet
import com.dratabex.myapplication.data.model.TransactionRecord
import com.dratabex.myapplication.data.model.TransactionType
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.tasks.await

/**
 * Suspend operations that write contribution sheets, transactions and
 * customer savings figures to Firestore.
 */
class ContributionRepository {

    private val firestore = FirebaseFirestore.getInstance()

    // ─── COLLECTIONS ─────────────────────────────────────
    private val sheetsRef = firestore.collection("contribution_sheets")
    private val transactionsRef = firestore.collection("transactions")

    // ─── SAVE CONTRIBUTION + TRANSACTION ───

    suspend fun saveFullContributionSheet(
        sheet: ContributionSheet, transaction: TransactionRecord
    ): Result<TransactionRecord> {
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
                // update() throws if the customer document does not exist, and a blank customerId
                // is rejected as a document path. The inner catch absorbs both.
                firestore.collection("customers").document(sheet.customerId).update(
                    "lastContributionTimestamp", transaction.timestamp
                ).await()
            } catch (_: Exception) {
            }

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
            transactionsRef.document(transaction.id).set(
                transaction.toMap()
            ).await()
            Result.success(transaction)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun refundContributionCharge(sheet: ContributionSheet): Result<Boolean> {
        return try {
            val now = System.currentTimeMillis()
            val sheetId = if (sheet.id.isNotBlank()) sheet.id else "${sheet.customerId}_${sheet.year}_${sheet.month}_${sheet.sheetIndex}"

            // update() fails on a missing sheet document, so no refund transaction is written in
            // that case.
            sheetsRef.document(sheetId).update(
                mapOf(
                    "isChargeRefunded" to true,
                    "chargeRefundedTimestamp" to now,
                    "lastUpdated" to now
                )
            ).await()

            var customerName = "Customer"
            var customerPhone = ""
            // If the lookup fails, the refund is still recorded, named "Customer" with an empty
            // phone.
            try {
                val custDoc = firestore.collection("customers").document(sheet.customerId).get().await()
                customerName = custDoc.getString("fullName") ?: "Customer"
                customerPhone = custDoc.getString("phone") ?: ""
            } catch (_: Exception) {}

            val transactionId = UUID.randomUUID().toString()
            // Locale.US fixes the remark format: 1500.0 renders as "1,500.00" on any device.
            val transaction = TransactionRecord(
                id = transactionId,
                type = TransactionType.CHARGES_REFUND,
                customerId = sheet.customerId,
                customerName = customerName,
                customerPhone = customerPhone,
                agentId = sheet.agentId,
                amountPaid = sheet.chargesDeducted,
                month = sheet.month,
                year = sheet.year,
                remarks = "Charges Refunded: ₦${String.format(Locale.US, "%,.2f", sheet.chargesDeducted)} refunded to ${sheet.title} savings",
                timestamp = now
            )

            transactionsRef.document(transaction.id).set(transaction.toMap()).await()
            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun updatePastSavingsAndLoans(
        customerId: String,
        agentId: String,
        year: Int,
        month: Int,
        pastSavings: Double,
        activeLoans: Double
    ): Result<Boolean> {
        return try {
            // This id has no account or sheet index, so it addresses a single document per
            // customer per month.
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
            // Merge writes only these fields and creates the document if it is absent.
            sheetsRef.document(sheetId).set(updates, SetOptions.merge()).await()
            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

}
