/*
 * Reads and changes loan and withdrawal requests in the Firestore "loans" collection and writes
 * matching entries to "transactions". The Flow getters wrap snapshot listeners, so each collector
 * gets a fresh list on every change, and the listener is removed when collection ends. A request
 * starts as PENDING, and approveLoan moves it to APPROVED, or to DISBURSED for a withdrawal.
 * Withdrawals deduct savings through ContributionRepository, either oldest sheets first or from
 * one named sheet. Repayments raise amountRepaid and mark a loan REPAID once it reaches
 * totalRepayable. Every write method catches exceptions and returns them as Result.failure instead
 * of throwing.
 */
package com.dratabex.myapplication.data.repository

import com.google.firebase.Firebase
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.firestore
import com.dratabex.myapplication.data.model.Loan
import com.dratabex.myapplication.data.model.LoanStatus
import com.dratabex.myapplication.data.model.TransactionRecord
import com.dratabex.myapplication.data.model.TransactionType
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await
import java.util.Locale
import java.util.UUID

/**
 * Both collaborators default to new instances, so a caller that passes nothing gets its own
 * ContributionRepository and CustomerRepository.
 */
class LoanRepository(
    private val contributionRepository: ContributionRepository = ContributionRepository(),
    internal val customerRepository: CustomerRepository = CustomerRepository()
) {
    /**
     * All reads and writes go through the default Firestore instance, so both collection
     * references below point into the same database.
     */
    private val firestore: FirebaseFirestore = Firebase.firestore
    /**
     * Internal rather than private, so code in other files of the module, such as the
     * loansForBusiness helper, can query this collection through a LoanRepository instance.
     */
    internal val loansRef = firestore.collection("loans")
    private val transactionsRef = firestore.collection("transactions")

    fun getLoansForBusiness(businessId: String): Flow<List<Loan>> = callbackFlow {
        // The body is loansForBusiness (LoansForBusiness.kt); it ends with awaitClose itself.
        loansForBusiness(this@LoanRepository, businessId)
    }

    /**
     * Matches on the stored customerId field, not the document id, and emits again whenever any
     * matching loan changes.
     */
    fun getLoansForCustomer(customerId: String): Flow<List<Loan>> = callbackFlow {
        val listenerRegistration = loansRef.whereEqualTo("customerId", customerId)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    // A listener error emits an empty list instead of closing the flow, so
                    // collectors cannot tell a failure apart from a customer with no loans.
                    trySend(emptyList())
                    return@addSnapshotListener
                }
                // Documents whose data is null are dropped by mapNotNull instead of failing the
                // whole list.
                val loans = snapshot?.documents?.mapNotNull { doc ->
                    doc.data?.let { Loan.fromMap(doc.id, it) }
                } ?: emptyList()
                trySend(loans)
            }
        // awaitClose keeps the producer alive until the collector cancels, then detaches the
        // listener so it stops receiving updates.
        awaitClose { listenerRegistration.remove() }
    }

    /**
     * Same pattern as getLoansForCustomer, filtered on agentId.
     */
    fun getLoansForAgent(agentId: String): Flow<List<Loan>> = callbackFlow {
        val listenerRegistration = loansRef.whereEqualTo("agentId", agentId)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    trySend(emptyList())
                    return@addSnapshotListener
                }
                val loans = snapshot?.documents?.mapNotNull { doc ->
                    doc.data?.let { Loan.fromMap(doc.id, it) }
                } ?: emptyList()
                trySend(loans)
            }
        awaitClose { listenerRegistration.remove() }
    }

    /**
     * Listens to the whole loans collection with no filter, so every change to any loan emits the
     * full list again.
     */
    fun getAllLoans(): Flow<List<Loan>> = callbackFlow {
        val listenerRegistration = loansRef.addSnapshotListener { snapshot, error ->
            if (error != null) {
                trySend(emptyList())
                return@addSnapshotListener
            }
            val loans = snapshot?.documents?.mapNotNull { doc ->
                doc.data?.let { Loan.fromMap(doc.id, it) }
            } ?: emptyList()
            trySend(loans)
        }
        awaitClose { listenerRegistration.remove() }
    }

    suspend fun requestLoan(
        customerId: String,
        customerName: String,
        agentId: String,
        principalAmount: Double,
        interestRatePercent: Double,
        durationDays: Int,
        isWithdrawal: Boolean = false,
        targetSheetId: String = "",
        targetSheetTitle: String = ""
    ): Result<Loan> {
        return try {
            // Lookup customer to get their businessId
            val custDoc = try { firestore.collection("customers").document(customerId).get().await() } catch (e: Exception) { null }
            // A blank or missing businessId on the customer falls back to the literal
            // "default_biz_001".
            val custBizId = custDoc?.getString("businessId")?.takeIf { it.isNotBlank() } ?: "default_biz_001"

            val loanId = UUID.randomUUID().toString()
            // Example: principal 10,000 at 5 percent gives 10,000 + 500 = 10,500. A withdrawal
            // carries no interest and stores 0.0, so repayment code never reaches REPAID through
            // totals for it.
            val totalRepayable = if (isWithdrawal) 0.0 else {
                principalAmount + (principalAmount * (interestRatePercent / 100.0))
            }
            val loan = Loan(
                id = loanId,
                businessId = custBizId,
                customerId = customerId,
                customerName = customerName,
                agentId = agentId,
                principalAmount = principalAmount,
                interestRatePercent = interestRatePercent,
                totalRepayable = totalRepayable,
                durationDays = durationDays,
                status = LoanStatus.PENDING,
                isWithdrawal = isWithdrawal,
                targetSheetId = targetSheetId,
                targetSheetTitle = targetSheetTitle,
                requestedByAgentId = agentId,
                requestTimestamp = System.currentTimeMillis()
            )
            // set with a freshly generated UUID creates a new document, so calling this twice
            // creates two separate pending requests.
            loansRef.document(loanId).set(loan.toMap()).await()
            Result.success(loan)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun requestReopenTracker(
        customerId: String,
        customerName: String,
        agentId: String,
        sheetId: String
    ): Result<Loan> {
        return try {
            // Lookup customer to get their businessId
            val custDoc = try { firestore.collection("customers").document(customerId).get().await() } catch (e: Exception) { null }
            val custBizId = custDoc?.getString("businessId")?.takeIf { it.isNotBlank() } ?: "default_biz_001"

            val loanId = UUID.randomUUID().toString()
            // A reopen request reuses the Loan shape with a zero principal and no interest, and
            // only isReopenRequest and targetSheetId carry meaning. Fields not passed take the
            // Loan defaults.
            val loan = Loan(
                id = loanId,
                businessId = custBizId,
                customerId = customerId,
                customerName = customerName,
                agentId = agentId,
                principalAmount = 0.0,
                durationDays = 0,
                status = LoanStatus.PENDING,
                isReopenRequest = true,
                targetSheetId = sheetId,
                requestedByAgentId = agentId,
                requestTimestamp = System.currentTimeMillis()
            )
            loansRef.document(loanId).set(loan.toMap()).await()
            Result.success(loan)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun approveLoan(loanId: String, adminId: String): Result<Boolean> {
        return try {
            val loanDoc = loansRef.document(loanId).get().await()
            // A missing document returns failure straight away, before any update is attempted.
            val loanData = loanDoc.data ?: return Result.failure(Exception("Loan request not found"))
            val loan = Loan.fromMap(loanId, loanData)
            
            // Guard against duplicate approval processing
            if (loan.status == LoanStatus.DISBURSED || loan.status == LoanStatus.APPROVED) {
                // Approving again returns success without writing, so repeated taps do not deduct
                // savings twice.
                return Result.success(true)
            }
            
            val currentTime = System.currentTimeMillis()
            // Withdrawals skip APPROVED and are paid out at approval. Other requests wait for
            // disburseLoan, so their disbursementTimestamp is stored as 0 here.
            val targetStatus = if (loan.isWithdrawal) LoanStatus.DISBURSED else LoanStatus.APPROVED
            
            val updates = mapOf<String, Any>(
                "status" to targetStatus.name,
                "approvedByAdminId" to adminId,
                "approvalTimestamp" to currentTime,
                "disbursementTimestamp" to if (loan.isWithdrawal) currentTime else 0L
            )
            
            // 1. Update status
            loansRef.document(loanId).update(updates).await()
            
            // 2. If it is a Payout/Withdrawal, immediately deduct savings balance and log transaction
            if (loan.isWithdrawal && loan.principalAmount > 0) {
                // The status is written before this deduction, which is why the failure path below
                // must write the old status back.
                val deduction = if (loan.targetSheetId.isBlank()) {
                    // FIFO
                    contributionRepository.deductSavingsFifo(
                        customerId = loan.customerId,
                        amountToDeduct = loan.principalAmount
                    )
                } else {
                    // Direct Sheet deduction
                    contributionRepository.deductSavingsFromSpecificSheet(
                        sheetId = loan.targetSheetId,
                        amountToDeduct = loan.principalAmount
                    )
                }
                // A failed deduction puts the status back, so a retry deducts instead of passing the guard above
                deduction.onFailure { loansRef.document(loanId).update("status", loan.status.name).await(); throw it }
                
                // The note names the sheet when the request had a title. Otherwise it says the
                // FIFO path was used, even if a sheet id without a title was deducted from.
                val note = if (loan.targetSheetTitle.isNotBlank()) {
                    "Savings disbursement/payout approved from ${loan.targetSheetTitle}"
                } else {
                    "Savings disbursement/withdrawal payout approved (Automatic FIFO)"
                }
                
                // Lookup customer to get their businessId
                val custDoc = try { firestore.collection("customers").document(loan.customerId).get().await() } catch (e: Exception) { null }
                // A businessId already on the loan wins. The customer document is read either way
                // but is only consulted when the loan's value is blank.
                val custBizId = if (loan.businessId.isNotBlank()) loan.businessId else (custDoc?.getString("businessId")?.takeIf { it.isNotBlank() } ?: "default_biz_001")

                val transaction = TransactionRecord(
                    id = loan.id, // Same ID as the loan
                    businessId = custBizId,
                    type = TransactionType.WITHDRAWAL,
                    customerId = loan.customerId,
                    customerName = loan.customerName,
                    agentId = loan.agentId,
                    amount = loan.principalAmount,
                    note = note,
                    timestamp = currentTime
                )
                // Because the document id equals the loan id, a second write overwrites this
                // record instead of adding one, and disburseLoan reads it back by the same id.
                transactionsRef.document(loan.id).set(transaction.toMap()).await()
            }
            
            // 3. If it is a Reopen Request, reopen the target sheet
            if (loan.isReopenRequest && loan.targetSheetId.isNotBlank()) {
                // Reopen requests are not withdrawals, so by this point their status is APPROVED,
                // and the sheet is reopened only when a sheet id was given.
                contributionRepository.reopenContributionSheet(loan.targetSheetId)
            }
            
            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * No existence check is made. Firestore update fails on a missing document, and that failure
     * comes back as Result.failure.
     */
    suspend fun rejectLoan(loanId: String, adminId: String): Result<Boolean> {
        return try {
            val currentTime = System.currentTimeMillis()
            // The rejecting admin and time go into the same approvedByAdminId and
            // approvalTimestamp fields that approval uses.
            val updates = mapOf<String, Any>(
                "status" to "REJECTED",
                "approvedByAdminId" to adminId,
                "approvalTimestamp" to currentTime
            )
            loansRef.document(loanId).update(updates).await()
            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun disburseLoan(loan: Loan, agentId: String): Result<TransactionRecord> {
        return try {
            val currentTime = System.currentTimeMillis()
            
            // Prevent duplicate withdrawals/disbursements and enforce overdraft prevention
            if (loan.isWithdrawal) {
                // The check uses the status on the Loan object passed in. A pending withdrawal is
                // checked and deducted here, while one approveLoan already moved to APPROVED or
                // DISBURSED skips the deduction.
                if (loan.status != LoanStatus.DISBURSED && loan.status != LoanStatus.APPROVED) {
                    // Fetch current savings balance of customer, or of the sheet the withdrawal names
                    val customerSheets = contributionRepository.getCustomerSheetsOnce(loan.customerId)
                        .filter { loan.targetSheetId.isBlank() || it.id == loan.targetSheetId }
                    // Real-time payout/withdrawable balance = sum of each sheet's calculateMonthlyPayoutSavings()
                    val availablePayoutBalance = customerSheets.sumOf { sheet ->
                        sheet.calculateMonthlyPayoutSavings()
                    }
                    
                    // Example: a 5,000 payout against sheets yielding 3,000 and 1,000 fails
                    // because 5,000 > 4,000, and nothing is deducted or written.
                    if (loan.principalAmount > availablePayoutBalance) {
                        // The amounts are interpolated as raw Doubles, so the message reads like
                        // "₦5000.0".
                        return Result.failure(Exception("Payout amount (₦${loan.principalAmount}) exceeds available Payout Balance (₦$availablePayoutBalance). Balance cannot be negative."))
                    }
                    
                    // Subtract from FIFO saving sheets, or from the named sheet as approveLoan does
                    if (loan.targetSheetId.isBlank()) {
                        // getOrThrow sends a deduction failure to the outer catch before the loan
                        // status is touched, so the loan stays as it was.
                        contributionRepository.deductSavingsFifo(loan.customerId, loan.principalAmount).getOrThrow()
                    } else {
                        contributionRepository.deductSavingsFromSpecificSheet(loan.targetSheetId, loan.principalAmount).getOrThrow()
                    }
                }
            }
            
            // A withdrawal that approveLoan disbursed already has its payout recorded under the loan id
            if (loan.isWithdrawal && loan.status == LoanStatus.DISBURSED) {
                // When the record exists, it is returned as is and no status or timestamp is
                // rewritten. If it is missing, the code falls through and writes a new record.
                transactionsRef.document(loan.id).get().await().data?.let { return Result.success(TransactionRecord.fromMap(loan.id, it)) }
            }

            // 1. Update loan status to DISBURSED
            val updates = mapOf<String, Any>(
                "status" to LoanStatus.DISBURSED.name,
                "disbursementTimestamp" to currentTime
            )
            // For an ordinary loan this moves APPROVED to DISBURSED. This method does not check
            // the loan's current status for non-withdrawals.
            loansRef.document(loan.id).update(updates).await()
            
            // Lookup customer to get their businessId
            val custDoc = try { firestore.collection("customers").document(loan.customerId).get().await() } catch (e: Exception) { null }
            val custBizId = if (loan.businessId.isNotBlank()) loan.businessId else (custDoc?.getString("businessId")?.takeIf { it.isNotBlank() } ?: "default_biz_001")

            // 2. Write transaction record with a random ID
            val transactionId = UUID.randomUUID().toString()
            // The id is random, so each call that gets here adds a new transaction record. agentId falls back to
            // the caller's agentId when the loan has none.
            val transaction = TransactionRecord(
                id = transactionId,
                businessId = custBizId,
                type = if (loan.isWithdrawal) TransactionType.WITHDRAWAL else TransactionType.LOAN_DISBURSEMENT,
                customerId = loan.customerId,
                customerName = loan.customerName,
                agentId = loan.agentId.ifBlank { agentId },
                amount = loan.principalAmount,
                note = if (loan.isWithdrawal) {
                    if (loan.targetSheetTitle.isNotBlank()) {
                        "Savings disbursement cash payout (${loan.targetSheetTitle})"
                    } else {
                        "Savings disbursement cash payout"
                    }
                } else "Loan disbursed",
                timestamp = currentTime,
                sheetId = loan.targetSheetId
            )
            // The record carries the target sheet id, which is blank for ordinary loans, unlike
            // the record approveLoan writes.
            transactionsRef.document(transactionId).set(transaction.toMap()).await()
            
            Result.success(transaction)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun recordRepayment(
        loan: Loan,
        amount: Double,
        agentId: String
    ): Result<Boolean> {
        return try {
            val currentTime = System.currentTimeMillis()
            // Uses the amountRepaid on the caller's Loan copy, so the new total is only as fresh
            // as that object.
            val newAmountRepaid = loan.amountRepaid + amount
            // Example: 9,000 already repaid plus 1,500 against a totalRepayable of 10,500 reaches
            // 10,500, so the loan becomes REPAID. At 1,000 it would stay DISBURSED.
            val newStatus = if (newAmountRepaid >= loan.totalRepayable) {
                LoanStatus.REPAID
            } else {
                LoanStatus.DISBURSED // Status stays as DISBURSED while active
            }

            // 1. Update Loan Amount Repaid and Status
            val updates = mapOf<String, Any>(
                "amountRepaid" to newAmountRepaid,
                "status" to newStatus.name
            )
            // The loan update and the transaction write are separate calls. If the second fails,
            // the repayment is already counted on the loan but the result is a failure.
            loansRef.document(loan.id).update(updates).await()

            // Lookup customer to get their businessId
            val custDoc = try { firestore.collection("customers").document(loan.customerId).get().await() } catch (e: Exception) { null }
            val custBizId = if (loan.businessId.isNotBlank()) loan.businessId else (custDoc?.getString("businessId")?.takeIf { it.isNotBlank() } ?: "default_biz_001")

            // 2. Log loan repayment transaction
            val transactionId = UUID.randomUUID().toString()
            val transaction = TransactionRecord(
                id = transactionId,
                businessId = custBizId,
                type = TransactionType.LOAN_REPAYMENT,
                customerId = loan.customerId,
                customerName = loan.customerName,
                agentId = agentId,
                amount = amount,
                note = "Cash loan repayment: ₦${String.format(Locale.US, "%,.0f", amount)}",
                timestamp = currentTime
            )
            transactionsRef.document(transactionId).set(transaction.toMap()).await()

            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun applyContributionToCustomerLoans(
        customerId: String,
        repaymentAmount: Double,
        customerName: String,
        agentId: String,
        note: String = "Cash Loan Repayment",
        sheetId: String = ""
    ): Result<Boolean> {
        return try {
            // Lookup customer to get their businessId
            val custDoc = try { firestore.collection("customers").document(customerId).get().await() } catch (e: Exception) { null }
            val custBizId = custDoc?.getString("businessId")?.takeIf { it.isNotBlank() } ?: "default_biz_001"

            // Fetch all loans for this customer
            val loansQuery = loansRef.whereEqualTo("customerId", customerId).get().await()
            val allLoans = loansQuery.documents.mapNotNull { doc ->
                doc.data?.let { Loan.fromMap(doc.id, it) }
            }
            
            // Keep only active loans with an outstanding balance.
            // Exclude withdrawal/payout loans and reopening requests as they don't carry regular installment debts!
            val activeLoans = allLoans
                .filter { (it.status == LoanStatus.DISBURSED || it.status == LoanStatus.APPROVED) && !it.isWithdrawal && !it.isReopenRequest && it.remainingBalance > 0.0 }
                .sortedBy { it.requestTimestamp }

            var remainingContribution = repaymentAmount
            // The loan updates and the transaction record are queued in one batch, so either all
            // of them are committed or none are.
            val firestoreBatch = firestore.batch()

            for (loan in activeLoans) {
                // Stops as soon as the money runs out, so later loans are left untouched.
                if (remainingContribution <= 0) break
                
                val currentRemaining = loan.remainingBalance
                // Example: the older loan owes 3,000, the newer owes 5,000, and 4,000 is paid in.
                // The first takes 3,000 and becomes REPAID, the second takes 1,000 and stays
                // DISBURSED, and the loop ends at 0.
                val toDeduct = minOf(currentRemaining, remainingContribution)
                
                val newAmountRepaid = loan.amountRepaid + toDeduct
                // An APPROVED loan that receives money here is written as DISBURSED or REPAID,
                // never left as APPROVED.
                val newStatus = if (newAmountRepaid >= loan.totalRepayable) {
                    LoanStatus.REPAID
                } else {
                    LoanStatus.DISBURSED
                }

                remainingContribution -= toDeduct

                val updates = mapOf<String, Any>(
                    "amountRepaid" to newAmountRepaid,
                    "status" to newStatus.name
                )
                // Each loan appears once in activeLoans, so the batch gets at most one update per
                // loan document.
                firestoreBatch.update(loansRef.document(loan.id), updates)
            }

            // Log the repayment transaction in the batch
            val transactionId = UUID.randomUUID().toString()
            // The record holds the full repaymentAmount, even when no active loans exist or the
            // amount exceeds what they owe. In those cases the unapplied part is not added to any
            // loan.
            val transaction = TransactionRecord(
                id = transactionId,
                businessId = custBizId,
                type = TransactionType.LOAN_REPAYMENT,
                customerId = customerId,
                customerName = customerName,
                agentId = agentId,
                amount = repaymentAmount,
                note = note,
                timestamp = System.currentTimeMillis(),
                sheetId = sheetId
            )
            // The transaction is queued after the loan updates but committed with them, so even
            // with no active loans the batch still writes this one record.
            firestoreBatch.set(transactionsRef.document(transactionId), transaction.toMap())

            // Commit the batch
            firestoreBatch.commit().await()
            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
