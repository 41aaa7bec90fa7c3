package com.dratabex.myapplication.data.repository

import com.google.firebase.firestore.CollectionReference
import com.dratabex.myapplication.data.cache.AppMemoryCache
import com.dratabex.myapplication.data.model.ContributionSheet
import com.dratabex.myapplication.data.model.TransactionRecord
import com.dratabex.myapplication.data.model.TransactionType
import kotlinx.coroutines.tasks.await

class ContributionRepository(
    private val sheetsRef: CollectionReference,
    private val transactionsRef: CollectionReference
) {

    suspend fun reopenContributionSheet(
        sheet: ContributionSheet,
        customerName: String,
        userId: String
    ): Result<Boolean> {
        return try {
            val now = System.currentTimeMillis()
            
            // 1. Reactivate sheet in database
            val sheetId = sheet.id.ifBlank { "${sheet.customerId}_${sheet.year}_${sheet.month}_${sheet.sheetIndex}" }
            // Firestore's update fails when no document has this id, so a reopen never creates a
            // sheet. If the later transaction write fails, this sheet stays active.
            sheetsRef.document(sheetId).update(
                mapOf(
                    "isActive" to true,
                    "closedTimestamp" to 0L // Clear previous close timestamp
                )
            ).await()
            
            // 2. Register Adjustment record
            val txId = java.util.UUID.randomUUID().toString()
            // Amount 0.0 logs the reopen without moving any money.
            val tx = TransactionRecord(
                id = txId,
                type = TransactionType.LOAN_DISBURSEMENT,
                customerId = sheet.customerId,
                customerName = customerName,
                userId = userId,
                amount = 0.0,
                timestamp = now,
                title = "Contribution Tracker '${sheet.title}' Reopened by Admin"
            )
            transactionsRef.document(txId).set(tx.toMap()).await()
            
            // Invalidation runs only after both writes succeed, so a failed write leaves the cache
            // untouched.
            AppMemoryCache.invalidate("sheets_")
            AppMemoryCache.invalidate("transactions_")
            
            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun deductSavingsFromSpecificSheet(sheetId: String, amountToDeduct: Double): Result<Boolean> {
        return try {
            val doc = sheetsRef.document(sheetId).get().await()
            if (doc.exists() && doc.data != null) {
                val sheet = ContributionSheet.fromMap(sheetId, doc.data!!)
                // The deduction adds to the stored total, e.g. disbursedSavings 200.0 plus 50.0 is
                // written as 250.0. A negative amount lowers it.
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
            // A given id wins. Otherwise a non-blank customerId builds
            // customerId_account_year_month_sheetIndex, with "main" for a blank accountId. A
            // random id is the last resort.
            val sheetId = if (sheet.id.isNotBlank()) {
                sheet.id
            } else if (sheet.customerId.isNotBlank()) {
                "${sheet.customerId}_${sheet.accountId.ifBlank { "main" }}_${sheet.year}_${sheet.month}_${sheet.sheetIndex}"
            } else {
                "sheet_${java.util.UUID.randomUUID()}"
            }
            // The returned sheet carries the resolved id so callers can address the stored
            // document.
            val finalSheet = sheet.copy(id = sheetId)
            // set overwrites any document already stored under the same id.
            sheetsRef.document(sheetId).set(finalSheet.toMap()).await()
            Result.success(finalSheet)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
