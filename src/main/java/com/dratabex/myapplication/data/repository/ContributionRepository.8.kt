package com.dratabex.myapplication.data.repository

import com.google.firebase.firestore.FirebaseFirestore
import com.dratabex.myapplication.data.model.ContributionSheet
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.data.model.TransactionRecord
import com.dratabex.myapplication.data.model.TransactionType
import kotlinx.coroutines.tasks.await
import java.util.Locale
import java.util.UUID
import kotlin.math.min

/**
 * Each method writes the sheet first and the ledger record second, as separate writes, and reports
 * any thrown exception as a failed Result instead of rethrowing.
 */
class ContributionRepository(
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()
) {
    private val sheetsRef = db.collection("contributionSheets")
    private val customersRef = db.collection("customers")
    private val transactionsRef = db.collection("transactions")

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
            // The sheet's own rate wins. The rate only gates the deletion and is not used in the
            // arithmetic.
            val dailyRate = if (sheet.dailyRate > 0) sheet.dailyRate else customer.dailyContributionAmount
            if (dailyRate <= 0) return Result.failure(Exception("Daily rate is not set for this customer"))

            val updatedDays = sheet.daysPaid.toMutableMap()
            val updatedPayoutAllocated = sheet.daysPayoutAllocated.toMutableMap()
            val updatedDates = sheet.daysDates.toMutableMap()
            val updatedColors = sheet.daysColors.toMutableMap()

            var remainingToDelete = amountToDelete

            // Deduct from the end of the sheet to clear latest entries first
            for (d in 31 downTo 1) {
                // If the sheet holds less than amountToDelete, the remainder is dropped, while the
                // ledger record below still carries the full requested amount.
                if (remainingToDelete <= 0.0) break
                val dayKey = d.toString()
                val currentPaid = updatedDays[dayKey] ?: 0.0
                if (currentPaid > 0.0) {
                    // Example: day 30 = 500, day 31 = 200, delete 600 → day 31 is removed and day
                    // 30 keeps 100.
                    val deductForDay = min(currentPaid, remainingToDelete)
                    val newPaid = (currentPaid - deductForDay).coerceAtLeast(0.0)

                    // Determine new individual payout allocated
                    val currentAllocated = updatedPayoutAllocated[dayKey] ?: currentPaid
                    // A day with no allocated entry counts as fully allocated, so allocation falls
                    // with the paid amount: paid 500, no entry, deleting 300 leaves paid 200 and
                    // allocated 200.
                    val newAllocated = (currentAllocated - deductForDay).coerceAtLeast(0.0)

                    // An emptied day is dropped from all four maps so no date or colour remains
                    // without a payment.
                    if (newPaid <= 0.0) {
                        updatedDays.remove(dayKey)
                        updatedPayoutAllocated.remove(dayKey)
                        updatedDates.remove(dayKey)
                        updatedColors.remove(dayKey)
                    } else {
                        updatedDays[dayKey] = newPaid
                        updatedPayoutAllocated[dayKey] = newAllocated
                    }
                    remainingToDelete -= deductForDay
                }
            }

            // A blank id is rebuilt from customer, year, month and sheet index, so repeated saves
            // land on the same document.
            val sheetId = sheet.id.ifBlank { "${sheet.customerId}_${sheet.year}_${sheet.month}_${sheet.sheetIndex}" }

            val updatedSheet = sheet.copy(
                id = sheetId,
                daysPaid = updatedDays,
                daysPayoutAllocated = updatedPayoutAllocated,
                daysDates = updatedDates,
                daysColors = updatedColors,
                updatedAt = System.currentTimeMillis()
            )

            // Save updated sheet
            sheetsRef.document(sheetId).set(updatedSheet.toMap()).await()

            // Write audit trail record in Transactions ledger (type CHARGES_DEDUCTION)
            val txId = UUID.randomUUID().toString()
            // The amount is shown with US grouping and no decimals: 12500.0 → "12,500".
            val transaction = TransactionRecord(
                id = txId,
                type = TransactionType.CHARGES_DEDUCTION,
                customerId = customer.id,
                customerName = customer.fullName,
                customerPhone = customer.phone,
                agentId = customer.agentId,
                amount = amountToDelete,
                timestamp = System.currentTimeMillis(),
                details = "Contribution Deleted: ₦${String.format(Locale.US, "%,.0f", amountToDelete)} from ${sheet.title} (By Admin)",
                sheetId = sheetId
            )
            // If this write fails, the method returns failure even though the sheet above is
            // already saved.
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
            // Without an active sheet, the id has no sheet index part.
            val sheetId = activeSheet?.id ?: "${customer.id}_${year}_${month}"
            val sheetDoc = sheetsRef.document(sheetId).get().await()
            // The stored document is reloaded so the lump sum adds to the saved pastSavings, not
            // to a possibly stale activeSheet.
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

            // The caller's agentId replaces any agent already on the sheet.
            val updatedSheet = sheet.copy(
                agentId = agentId,
                pastSavings = sheet.pastSavings + amount,
                updatedAt = System.currentTimeMillis()
            )

            // Save sheet
            sheetsRef.document(sheetId).set(updatedSheet.toMap()).await()

            // Add transaction record
            val txId = UUID.randomUUID().toString()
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
                details = "Quick Save Direct Lump Sum Deposit (${updatedSheet.title})",
                sheetId = updatedSheet.id
            )
            transactionsRef.document(txId).set(transaction.toMap()).await()

            // Update customer timestamp; a failure here is ignored
            try {
                customersRef.document(customer.id).update("lastContributionTimestamp", System.currentTimeMillis()).await()
            } catch (e: Exception) {}

            Result.success(updatedSheet)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

}
