package com.dratabex.myapplication.data.repository

import com.google.firebase.firestore.FirebaseFirestore
import com.dratabex.myapplication.data.model.ContributionSheet
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.data.model.TransactionRecord
import com.dratabex.myapplication.data.model.TransactionType
import java.util.UUID
import kotlinx.coroutines.tasks.await

class ContributionRepository {
    private val firestore = FirebaseFirestore.getInstance()
    private val customersRef = firestore.collection("customers")
    private val transactionsRef = firestore.collection("transactions")
    private val sheetsRef = firestore.collection("contribution_sheets")

    // Deducts the amount from the customer's sheet savings, oldest sheet first, in a single batch
    suspend fun deductSavingsFifo(customerId: String, amountToDeduct: Double): Result<Boolean> {
        return try {
            val existingSheetsSnapshot = sheetsRef
                .whereEqualTo("customerId", customerId)
                .get()
                .await()
            
            val sheets = existingSheetsSnapshot.documents.mapNotNull { doc ->
                doc.data?.let { ContributionSheet.fromMap(doc.id, it) }
            }.sortedWith(compareBy({ it.year }, { it.month }, { it.sheetIndex }))

            var remainingToDeduct = amountToDeduct
            val batch = firestore.batch()

            for (sheet in sheets) {
                if (remainingToDeduct <= 0) break

                val sheetAvailable = sheet.calculateMonthlyPayoutSavings()
                
                if (sheetAvailable > 0) {
                    // Example: sheets with 300 and 500 available and 600 to deduct take 300 from
                    // the first and 300 from the second.
                    val deductFromSheet = minOf(sheetAvailable, remainingToDeduct)
                    val updatedDisbursed = sheet.disbursedSavings + deductFromSheet
                    remainingToDeduct -= deductFromSheet

                    // A sheet with a blank id gets a key built from customer, year, month and
                    // sheetIndex so it still has a document to write to.
                    val sheetId = if (sheet.id.isNotBlank()) sheet.id else "${sheet.customerId}_${sheet.year}_${sheet.month}_${sheet.sheetIndex}"
                    val updatedSheet = sheet.copy(
                        id = sheetId,
                        disbursedSavings = updatedDisbursed,
                        updatedAt = System.currentTimeMillis()
                    )
                    batch.set(sheetsRef.document(sheetId), updatedSheet.toMap())
                }
            }

            // Commits every sheet update together or none. If nothing was queued, including a zero
            // or negative amount, the empty batch still commits and success is returned.
            batch.commit().await()
            // Success is returned even when the sheets held less than the requested amount; the
            // remainder is not deducted anywhere.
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
            
            var currentSheet = if (sheetDocSnapshot.exists() && sheetDocSnapshot.data != null) {
                ContributionSheet.fromMap(sheetId, sheetDocSnapshot.data!!)
            } else {
                ContributionSheet(
                    id = sheetId,
                    customerId = customer.id,
                    agentId = agentId,
                    year = year,
                    month = month,
                    dailyContributionAmount = customer.dailyContributionAmount
                )
            }

            val updatedDaysPaid = currentSheet.daysPaid.toMutableMap()
            // Paying the same day again replaces that day's amount rather than adding to it.
            updatedDaysPaid[dayNumber.toString()] = amountCollected
            
            val updatedSheet = currentSheet.copy(
                agentId = agentId,
                dailyContributionAmount = customer.dailyContributionAmount,
                daysPaid = updatedDaysPaid,
                updatedAt = System.currentTimeMillis()
            )
            // The sheet is saved before the transaction, so a failed transaction write leaves the
            // day marked paid while a failure is returned.
            sheetsRef.document(sheetId).set(updatedSheet.toMap()).await()

            // 2. Create Transaction Record
            val businessIdToRecord = customer.businessId.ifBlank { "default_biz_001" }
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
            
            // A fresh random id means each call adds a new record, even for a day already paid.
            val transaction = TransactionRecord(
                id = UUID.randomUUID().toString(),
                businessId = businessIdToRecord,
                type = TransactionType.CONTRIBUTION,
                customerId = customer.id,
                customerName = customer.fullName,
                customerPhone = customer.phone,
                agentId = agentId,
                amount = amountCollected,
                dayOfMonth = dayNumber,
                month = month,
                year = year,
                timestamp = System.currentTimeMillis(),
                notes = finalNotes
            )
            transactionsRef.document(transaction.id).set(transaction.toMap()).await()

            // Also update the customer's last contribution timestamp
            try {
                // A failure here is swallowed, so the result stays successful.
                customersRef.document(customer.id).update("lastContributionTimestamp", System.currentTimeMillis()).await()
            } catch (ex: Exception) {
                // Ignore if the customer update fails
            }

            Result.success(transaction)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

}
