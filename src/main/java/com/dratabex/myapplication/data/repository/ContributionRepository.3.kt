package com.dratabex.myapplication.data.repository

import com.google.firebase.firestore.FirebaseFirestore
import com.dratabex.myapplication.data.cache.AppMemoryCache
import com.dratabex.myapplication.data.model.ContributionSheet
import com.dratabex.myapplication.data.model.TransactionRecord
import com.dratabex.myapplication.data.model.TransactionType
import com.dratabex.myapplication.util.Constants
import kotlinx.coroutines.tasks.await
import java.util.UUID
import javax.inject.Inject

class ContributionRepository @Inject constructor(
    private val firestore: FirebaseFirestore
) {
    private val sheetsRef = firestore.collection(Constants.CollectionSheets)
    private val transactionsRef = firestore.collection(Constants.CollectionTransactions)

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

    suspend fun closeContributionSheet(
        sheet: ContributionSheet,
        customerName: String,
        userId: String,
        closeType: String = "TEMPORARY"
    ): Result<Boolean> {
        return try {
            val now = System.currentTimeMillis()
            // A blank sheet id falls back to the document id built as
            // customerId_year_month_sheetIndex, so the update and the closure record both point at
            // that document.
            val sheetId = sheet.id.ifBlank {
                "${sheet.customerId}_${sheet.year}_${sheet.month}_${sheet.sheetIndex}"
            }
            
            // Firestore update fails if the document does not exist, and then no closure
            // transaction is written.
            sheetsRef.document(sheetId).update(
                mapOf(
                    "isActive" to false,
                    "closedTimestamp" to now,
                    "closeType" to closeType
                )
            ).await()

            // Record the closure as a zero-amount transaction linked to the sheet
            val txId = UUID.randomUUID().toString()
            // Any closeType other than "PERMANENT" is labelled as temporary.
            val typeStr = if (closeType == "PERMANENT") "Permanently Closed" else "Temporarily Closed"
            val tx = TransactionRecord(
                id = txId,
                businessId = sheet.businessId.ifBlank { "default_biz_001" },
                type = TransactionType.WITHDRAWAL,
                customerId = sheet.customerId,
                customerName = customerName,
                createdBy = userId,
                amount = 0.0,
                timestamp = now,
                description = "Contribution Closure: Tracker '${sheet.title}' $typeStr",
                relatedTransactionId = sheetId
            )
            // The two writes are separate: if this one fails, the sheet stays closed and a failure
            // is still returned.
            transactionsRef.document(txId).set(tx.toMap()).await()

            // Caches are cleared only after both writes succeed.
            AppMemoryCache.invalidate("sheets_")
            AppMemoryCache.invalidate("transactions_")
            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun updateSheetTimestamp(sheetId: String): Result<Boolean> {
        return try {
            // A blank id skips the write but still reports success.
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

    suspend fun reopenContributionSheet(sheetId: String): Result<Boolean> {
        return try {
            // Reopening resets closedTimestamp to 0 and leaves closeType as it was.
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
}
