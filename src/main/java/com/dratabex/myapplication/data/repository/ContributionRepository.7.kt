package com.dratabex.myapplication.data.repository

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore
import com.dratabex.myapplication.data.model.ContributionSheet
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.data.model.Loan
import com.dratabex.myapplication.data.model.LoanStatus
import com.dratabex.myapplication.data.model.TransactionRecord
import com.dratabex.myapplication.data.model.TransactionType
import kotlinx.coroutines.tasks.await
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

class ContributionRepository(private val firestore: FirebaseFirestore) {

    private val sheetsRef: CollectionReference = firestore.collection("contribution_sheets")
    private val customersRef: CollectionReference = firestore.collection("customers")
    private val transactionsRef: CollectionReference = firestore.collection("transactions")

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
            // Ids built from customer, optional account, year, month and sheetIndex make repeated
            // calls for the same booklet resolve to one document.
            val sheetDoc = sheetsRef.document(targetSheetId).get().await()
            // A stored sheet wins over the fields passed in targetSheet; those fields only seed a
            // sheet that does not exist yet.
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

            // The stored rate wins, and customDailyRate is used only when the sheet has no
            // positive rate.
            val effectiveDailyRate = if (currentSheet.dailyRate > 0) currentSheet.dailyRate else customDailyRate

            // 2. Fill contributions ascending sequentially tile-by-tile & prepare Auto-Repayment allocation
            val updatedDaysPaid = currentSheet.daysPaid.toMutableMap()
            val updatedDaysPayoutAllocated = currentSheet.daysPayoutAllocated.toMutableMap()
            val updatedDaysDates = currentSheet.daysDates.toMutableMap()
            val updatedDaysColors = currentSheet.daysColors.toMutableMap()

            // Calculate rolling batch color for contributions (0 to 2)
            val lastFilledDay = (1..31).lastOrNull { val d = it.toString(); (updatedDaysPaid[d] ?: 0.0) > 0.0 }
            val lastFilledColor = if (lastFilledDay != null) updatedDaysColors[lastFilledDay.toString()] ?: 0 else -1
            // Colors cycle 0, 1, 2 per deposit batch. No filled day gives -1 and so color 0, and a
            // last color of 2 wraps back to 0.
            val contributionBatchColor = (lastFilledColor + 1) % 3

            val currentDateStr = SimpleDateFormat("dd/MM", Locale.getDefault()).format(Date())

            var amountRemaining = amountCollected
            
            // Check if this is the first single deposit on this booklet sheet
            val isFirstDepositForSheet = currentSheet.chargesDeducted == 0.0 && currentSheet.daysPaid.isEmpty()
            // The first deposit on an empty sheet is charged one day's rate. It is recorded in
            // chargesDeducted and as a separate transaction, and is not taken from
            // amountRemaining.
            val chargesToDeduct = if (isFirstDepositForSheet) effectiveDailyRate else 0.0
            val updatedChargesDeducted = currentSheet.chargesDeducted + chargesToDeduct

            // Get active loans to determine automatic repayment BEFORE filling the counter rows
            val loansSnapshot = firestore.collection("loans")
                .whereEqualTo("customerId", customer.id)
                .get()
                .await()
            
            // Oldest loans come first, so debt is settled in creation order both here and in the
            // repayment batch.
            val activeLoans = loansSnapshot.documents
                .mapNotNull { doc -> doc.data?.let { Loan.fromMap(doc.id, it) } }
                .filter { 
                    (it.status == LoanStatus.DISBURSED || it.status == LoanStatus.APPROVED) &&
                    !it.isWithdrawal && !it.isReopenRequest &&
                    it.remainingBalance > 0
                }
                .sortedBy { it.createdAt }

            val totalLoanDebt = activeLoans.sumOf { it.remainingBalance }
            var remainingLoanDebtToRepay = totalLoanDebt

            // All 31 day slots are filled whatever the month length. Any amount left after every
            // slot is full is not placed on the sheet.
            for (dayNum in 1..31) {
                // A zero or negative amount fills no day.
                if (amountRemaining <= 0) break
                
                val dayKey = dayNum.toString()
                val currentPaidOnThisDay = updatedDaysPaid[dayKey] ?: 0.0
                val raleInputForDay = effectiveDailyRate

                // Clamped at zero so a day already paid above the rate never gets negative space.
                val spaceLeftOnDay = (raleInputForDay - currentPaidOnThisDay).coerceAtLeast(0.0)

                if (spaceLeftOnDay > 0) {
                    val contribution = minOf(amountRemaining, spaceLeftOnDay)
                    val newTotalPaidOnDay = currentPaidOnThisDay + contribution
                    
                    // Auto-repay loan with this contribution if there is debt
                    val repayThisContribution = minOf(contribution, remainingLoanDebtToRepay)
                    // The part of a day's contribution not used on debt goes to payout. For
                    // example, a rate of 1,000 against 400 of debt gives 400 repaid and 600
                    // allocated.
                    val allocatedToPayout = (contribution - repayThisContribution).coerceAtLeast(0.0)

                    updatedDaysPaid[dayKey] = newTotalPaidOnDay
                    updatedDaysPayoutAllocated[dayKey] = (updatedDaysPayoutAllocated[dayKey] ?: 0.0) + allocatedToPayout
                    updatedDaysDates[dayKey] = currentDateStr
                    
                    // Set the dynamic cycling contribution color
                    if (!updatedDaysColors.containsKey(dayKey) || newTotalPaidOnDay >= raleInputForDay) {
                        updatedDaysColors[dayKey] = contributionBatchColor
                    }

                    amountRemaining -= contribution
                    remainingLoanDebtToRepay = (remainingLoanDebtToRepay - repayThisContribution).coerceAtLeast(0.0)
                }
            }

            // Unlike a newly created sheet, the customer's business id takes priority over the
            // sheet's here.
            val targetBizId = if (customer.businessId.isNotBlank()) {
                customer.businessId
            } else if (currentSheet.businessId.isNotBlank()) {
                currentSheet.businessId
            } else {
                "default_biz_001"
            }
            
            // The sheet is written before the loan, charge and contribution writes. A later
            // failure returns a failure result but leaves this sheet write in place.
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
            // The cap is the full amount collected, not only what was placed on days. For example,
            // 5,000 collected against 3,000 of debt repays 3,000.
            val finalAutoRepayAmount = minOf(amountCollected, totalLoanDebt)

            if (finalAutoRepayAmount > 0) {
                var repayLeftToAllocate = finalAutoRepayAmount
                // Loan updates and the repayment ledger entry commit together in one batch.
                val loanBatch = firestore.batch()
                for (loan in activeLoans) {
                    if (repayLeftToAllocate <= 0) break

                    val loanRemaining = loan.remainingBalance
                    val repayThisLoan = minOf(loanRemaining, repayLeftToAllocate)
                    val newAmountRepaid = loan.amountRepaid + repayThisLoan
                    // A loan reaching totalRepayable becomes REPAID. Otherwise it is set to
                    // DISBURSED, even if it was APPROVED.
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
                    
                    loanBatch.update(firestore.collection("loans").document(loan.id), loanUpdates)
                }
                
                // Log auto-repayment directly into ledger
                val autoRepayTxId = UUID.randomUUID().toString()
                // Locale.US with "%,.0f" renders 12500.0 as "12,500", dropping fractions with
                // rounding.
                val formattedFinalRepay = String.format(Locale.US, "%,.0f", finalAutoRepayAmount)
                // The timestamp is set to now + 5, and the charge to now + 10, which orders these
                // entries after the contribution stamped at now.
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
                    notes = "Auto loan repayment with contribution: ₦$formattedFinalRepay (${updatedSheet.title})",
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
                    notes = "Charges Deduction: 1st unit creation charge for ${updatedSheet.title}",
                    sheetId = updatedSheet.id
                )
                transactionsRef.document(chargeTxId).set(chargeTx.toMap()).await()
            }

            // Update last contribution timestamp on customer
            try {
                // A failure here is swallowed, so the deposit still completes.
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
            
            // The note carries the full amount collected, including any part used for loan
            // repayment.
            val formattedContributionAmt = String.format(Locale.US, "%,.0f", amountCollected)
            var notes = "Contribution deposit ₦$formattedContributionAmt (${updatedSheet.title})"
            if (isAdmin && !notes.contains("(Admin)")) {
                notes += " (Admin)"
            }
            
            val txId = UUID.randomUUID().toString()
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
                notes = notes,
                sheetId = updatedSheet.id
            )
            transactionsRef.document(txId).set(transaction.toMap()).await()

            Result.success(updatedSheet)
        } catch (e: Exception) {
            // Any exception becomes a failure result, and writes already done before it are not
            // rolled back.
            Result.failure(e)
        }
    }

}
