/*
 * Tests LoanRepository, which is built on a ContributionRepository so that loan actions can read
 * and charge contribution sheets and write to the same transaction ledger. It follows a loan from
 * request through approval, disbursement and repayment. It also covers savings withdrawals, drawn
 * either oldest-first or from a named sheet, along with refused and failed withdrawals, tracker
 * reopen requests, repayment out of contributions, and business-scoped loan listing. Results are
 * read back through repository flows or raw documents. The customer is registered lazily after
 * setUp resets Firebase, and scope holds the watch listener until tearDown.
 */
package com.dratabex.myapplication.data

import com.dratabex.myapplication.data.model.ContributionSheet
import com.dratabex.myapplication.data.model.Loan
import com.dratabex.myapplication.data.model.LoanStatus
import com.dratabex.myapplication.data.model.TransactionType
import com.dratabex.myapplication.data.repository.ContributionRepository
import com.dratabex.myapplication.data.repository.LoanRepository
import com.google.firebase.FirebaseApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoanRepositoryTest {
    /**
     * Runs the listener started by watch; it is cancelled in tearDown.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined)
    private lateinit var loans: LoanRepository
    private lateinit var contributions: ContributionRepository
    /**
     * Lazy so that the customer is created after setUp, not during construction before Firebase is
     * cleared.
     */
    private val customer by lazy { registerCustomer() }

    @Before fun setUp() {
        FirebaseApp.clearInstancesForTest()
        contributions = ContributionRepository()
        // LoanRepository gets the same ContributionRepository instance that the tests read
        // transactions through.
        loans = LoanRepository(contributions)
    }

    @After fun tearDown() = scope.cancel()

    /**
     * Loans are looked up through the customer's list and matched by id; single fails if that id
     * is absent.
     */
    private fun stored(id: String) = runBlocking { loans.getLoansForCustomer(customer.id).first() }.single { it.id == id }

    private fun transactions() = runBlocking { contributions.getCustomerTransactions(customer.id).first() }

    /**
     * All requests pass 10.0 and 30 as the remaining terms; with 10.0 the repayable total becomes
     * the amount plus 10 percent.
     */
    private fun request(amount: Double, isWithdrawal: Boolean = false) = runBlocking {
        loans.requestLoan(customer.id, customer.fullName, "agent1", amount, 10.0, 30, isWithdrawal).getOrThrow()
    }

    /**
     * Seeds one sheet s1 with the given pastSavings, which serves as the payout balance for
     * withdrawals.
     */
    private fun savings(pastSavings: Double) =
        put("contribution_sheets", "s1", ContributionSheet(id = "s1", customerId = customer.id, pastSavings = pastSavings).toMap())

    @Test fun loanIsRequestedApprovedDisbursedAndRepaid() {
        val loan = request(10000.0)
        assertEquals(LoanStatus.PENDING, stored(loan.id).status)
        assertEquals("agent1", stored(loan.id).requestedByAgentId)
        // 10000 plus 10 percent gives 11000.
        assertEquals(11000.0, stored(loan.id).totalRepayable, 0.0)
        assertEquals("biz1", stored(loan.id).businessId)

        runBlocking { loans.approveLoan(loan.id, "admin1").getOrThrow() }
        assertEquals(LoanStatus.APPROVED, stored(loan.id).status)

        val disbursement = runBlocking { loans.disburseLoan(stored(loan.id), "agent1").getOrThrow() }
        assertEquals(LoanStatus.DISBURSED, stored(loan.id).status)
        assertEquals(TransactionType.LOAN_DISBURSEMENT, disbursement.type)
        // Disbursement has written exactly one ledger entry at this point.
        assertEquals("Loan disbursed", transactions().single().note)

        // A 4000 part payment leaves 11000 - 4000 = 7000 and keeps the loan DISBURSED; paying
        // exactly that 7000 marks it REPAID.
        runBlocking { loans.recordRepayment(stored(loan.id), 4000.0, "agent1").getOrThrow() }
        assertEquals(LoanStatus.DISBURSED, stored(loan.id).status)
        assertEquals(7000.0, stored(loan.id).remainingBalance, 0.0)
        runBlocking { loans.recordRepayment(stored(loan.id), 7000.0, "agent1").getOrThrow() }
        assertEquals(LoanStatus.REPAID, stored(loan.id).status)
        assertTrue(transactions().any { it.type == TransactionType.LOAN_REPAYMENT && it.note == "Cash loan repayment: ₦7,000" })
    }

    @Test fun approvedWithdrawalDeductsSavingsOnce() {
        savings(1000.0)
        val withdrawal = request(600.0, isWithdrawal = true)

        // Approving twice checks that the savings deduction happens on the first approval only.
        runBlocking { loans.approveLoan(withdrawal.id, "admin1").getOrThrow() }
        runBlocking { loans.approveLoan(withdrawal.id, "admin1").getOrThrow() }
        runBlocking { loans.disburseLoan(stored(withdrawal.id), "agent1").getOrThrow() }

        assertEquals(LoanStatus.DISBURSED, stored(withdrawal.id).status)
        // 600 is deducted once from the 1000 balance, not twice.
        assertEquals(600.0, doc("contribution_sheets", "s1")!!["disbursedSavings"])
        // The payout transaction reuses the withdrawal's id.
        val payout = transactions().single { it.id == withdrawal.id }
        assertEquals(TransactionType.WITHDRAWAL, payout.type)
        assertEquals("Savings disbursement/withdrawal payout approved (Automatic FIFO)", payout.note)
        assertEquals(1, transactions().count { it.type == TransactionType.WITHDRAWAL })
    }

    @Test fun withdrawalFromANamedSheetChargesThatSheetOnly() {
        savings(1000.0)
        put("contribution_sheets", "s2", ContributionSheet(id = "s2", customerId = customer.id, month = 2, pastSavings = 300.0).toMap())
        // The trailing argument names s2 as the sheet to draw from.
        val withdrawal = runBlocking { loans.requestLoan(customer.id, customer.fullName, "agent1", 200.0, 0.0, 0, true, "s2").getOrThrow() }

        runBlocking { loans.disburseLoan(withdrawal, "agent1").getOrThrow() }

        // s1 is left untouched even though it holds the larger balance.
        assertEquals(0.0, doc("contribution_sheets", "s1")!!["disbursedSavings"])
        assertEquals(200.0, doc("contribution_sheets", "s2")!!["disbursedSavings"])
    }

    @Test fun approvalWhoseDeductionFailsStaysPending() {
        // "gone" names a sheet that was never stored, so the savings deduction at approval cannot
        // succeed.
        val withdrawal = runBlocking { loans.requestLoan(customer.id, customer.fullName, "agent1", 200.0, 0.0, 0, true, "gone").getOrThrow() }

        assertTrue(runBlocking { loans.approveLoan(withdrawal.id, "admin1") }.isFailure)
        // The failed approval must leave the request PENDING, not APPROVED.
        assertEquals(LoanStatus.PENDING, stored(withdrawal.id).status)
    }

    @Test fun withdrawalAbovePayoutBalanceIsRefused() {
        savings(1000.0)
        // 1500 exceeds the 1000 payout balance.
        val withdrawal = request(1500.0, isWithdrawal = true)

        val result = runBlocking { loans.disburseLoan(withdrawal, "agent1") }

        assertTrue(result.isFailure)
        // The refusal changes neither the request status nor the sheet.
        assertEquals(LoanStatus.PENDING, stored(withdrawal.id).status)
        assertEquals(0.0, doc("contribution_sheets", "s1")!!["disbursedSavings"])
    }

    @Test fun approvedReopenRequestReopensTheSheet() {
        savings(0.0)
        // This overload closes a sheet by its id.
        runBlocking { contributions.closeContributionSheet("s1").getOrThrow() }
        // The reopen request is stored alongside loans, so it is read back with stored.
        val request = runBlocking { loans.requestReopenTracker(customer.id, customer.fullName, "agent1", "s1").getOrThrow() }

        runBlocking { loans.approveLoan(request.id, "admin1").getOrThrow() }

        // Approving the request reopens the sheet and marks the request itself APPROVED.
        assertEquals(true, doc("contribution_sheets", "s1")!!["isActive"])
        assertEquals(LoanStatus.APPROVED, stored(request.id).status)
    }

    @Test fun contributionRepaymentSettlesOldestLoansFirst() {
        putLoan(Loan(id = "L_new", customerId = customer.id, totalRepayable = 1000.0, status = LoanStatus.DISBURSED, requestTimestamp = 2000))
        // L_old is only APPROVED yet still receives repayment here; its requestTimestamp makes it
        // the oldest.
        putLoan(Loan(id = "L_old", customerId = customer.id, totalRepayable = 300.0, status = LoanStatus.APPROVED, requestTimestamp = 1000))

        // 500 settles L_old's 300 and puts the remaining 200 on L_new; the note and sheet id
        // passed here end up on the single repayment transaction.
        runBlocking { loans.applyContributionToCustomerLoans(customer.id, 500.0, customer.fullName, "agent1", "Net balance repayment", "s1").getOrThrow() }

        assertEquals(LoanStatus.REPAID, stored("L_old").status)
        assertEquals(200.0, stored("L_new").amountRepaid, 0.0)
        val repayment = transactions().single()
        assertEquals("Net balance repayment" to "s1", repayment.note to repayment.sheetId)
    }

    @Test fun businessLoansFollowTheBusinessOfTheirCustomer() {
        put("users", "agentB", mapOf("role" to "AGENT", "businessId" to "bizB"))
        // agentB is in bizB, but the customer is registered under default_biz_001.
        val moved = registerCustomer(agentId = "agentB", businessId = "default_biz_001")
        putLoan(Loan(id = "L1", customerId = moved.id, businessId = "default_biz_001"))
        putLoan(Loan(id = "L2", customerId = "other", businessId = "bizC"))

        val bizLoans = watch(scope, loans.getLoansForBusiness("bizB"))

        // L1 appears for bizB and is rewritten to bizB, while L2, which belongs to another
        // customer, is left out.
        assertEquals(listOf("L1"), bizLoans { it.isNotEmpty() }!!.map { it.id })
        assertEquals("bizB", doc("loans", "L1")!!["businessId"])
    }
}
