/*
 * Exercises ContributionRepository against Firebase under Robolectric. It covers deposits into a
 * sheet, loan repayment out of deposits, quick saves, admin deletions, closing and reopening,
 * charge refunds, oldest-first savings deductions and business-scoped transaction listing. Each
 * test seeds data through the shared test helpers or the repository itself, then reads results
 * back as the first emission of repository flows or as raw documents. The customer is registered
 * lazily, so it is created only after setUp has reset Firebase. Any listener started with watch
 * lives in scope until tearDown cancels it.
 */
package com.dratabex.myapplication.data

import com.dratabex.myapplication.data.model.ContributionSheet
import com.dratabex.myapplication.data.model.Loan
import com.dratabex.myapplication.data.model.LoanStatus
import com.dratabex.myapplication.data.model.TransactionType
import com.dratabex.myapplication.data.repository.ContributionRepository
import com.dratabex.myapplication.data.repository.CustomerRepository
import com.google.firebase.FirebaseApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContributionRepositoryTest {
    /**
     * Unconfined runs the collectors started by watch on the calling thread; cancelling this scope
     * in tearDown stops those listeners before the next test.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined)
    private lateinit var repo: ContributionRepository

    @Before fun setUp() {
        // Clears Firebase app instances so each test starts from a fresh app; the repository must
        // be built after this call.
        FirebaseApp.clearInstancesForTest()
        repo = ContributionRepository()
    }

    @After fun tearDown() = scope.cancel()

    /**
     * Every deposit uses a daily amount of 500.0 for March 2025 by agent1, so an amount is split
     * into 500-per-day slots; getOrThrow turns a failed Result into a test failure.
     */
    private fun deposit(amount: Double, sheet: ContributionSheet = ContributionSheet(accountId = "acc_1", title = "Contribution 1")) =
        runBlocking { repo.recordSequentialContribution(sheet, customer, "agent1", 2025, 3, amount, 500.0).getOrThrow() }

    /**
     * Lazy so that registration happens on first use inside a test, after setUp has cleared
     * Firebase; a plain initializer would run before setUp.
     */
    private val customer by lazy { registerCustomer() }

    private fun storedSheets() = runBlocking { repo.getAllContributionSheetsForCustomer(customer.id).first() }

    @Test fun sequentialContributionFillsTheSheetAndWritesTheLedger() {
        // 1500 at 500 per day fills days 1 to 3, and one day's amount, 500, is taken as charges.
        val sheet = deposit(1500.0)

        // The returned sheet equals the stored one, and it is the customer's only sheet.
        assertEquals(listOf(sheet), storedSheets())
        assertEquals(mapOf("1" to 500.0, "2" to 500.0, "3" to 500.0), sheet.daysPaid)
        assertEquals(500.0, sheet.chargesDeducted, 0.0)
        val txs = runBlocking { repo.getCustomerTransactions(customer.id).first() }
        // The charge deduction is listed before the contribution itself.
        assertEquals(listOf(TransactionType.CHARGES_DEDUCTION, TransactionType.CONTRIBUTION), txs.map { it.type })
        assertEquals("Contribution deposit ₦1,500 (Contribution 1)", txs[1].note)
        assertEquals(sheet.id, txs[1].sheetId)
        assertEquals("biz1", txs[1].businessId)
        // The deposit also stamps the customer record, which is read back through
        // CustomerRepository.
        val stored = runBlocking { CustomerRepository().getCustomersForAgent("agent1").first() }.single()
        assertTrue(stored.lastContributionTimestamp > 0)

        // A second deposit continues after the last paid day and is not charged again.
        val next = deposit(700.0, sheet)
        // The further 700 fills day 4 with 500 and leaves 200 in day 5, while charges stay at 500.
        assertEquals(500.0, next.daysPaid["4"]!!, 0.0)
        assertEquals(200.0, next.daysPaid["5"]!!, 0.0)
        assertEquals(500.0, next.chargesDeducted, 0.0)
    }

    @Test fun depositRepaysTheOldestActiveLoanFirst() {
        // Two disbursed loans plus a withdrawal record; requestTimestamp decides which loan counts
        // as oldest.
        putLoan(Loan(id = "L_new", customerId = customer.id, totalRepayable = 1000.0, status = LoanStatus.DISBURSED, requestTimestamp = 2000))
        putLoan(Loan(id = "L_old", customerId = customer.id, totalRepayable = 300.0, status = LoanStatus.DISBURSED, requestTimestamp = 1000))
        putLoan(Loan(id = "W", customerId = customer.id, totalRepayable = 900.0, isWithdrawal = true, status = LoanStatus.DISBURSED))

        // The 700 pays L_old's 300 in full and puts the remaining 400 on L_new; the withdrawal
        // record W gets nothing.
        val sheet = deposit(700.0)

        assertEquals("REPAID", doc("loans", "L_old")!!["status"])
        assertEquals(400.0, doc("loans", "L_new")!!["amountRepaid"])
        assertEquals(0.0, doc("loans", "W")!!["amountRepaid"])
        // The whole deposit went to loans, so nothing is allocated to payout days.
        assertEquals(0.0, sheet.daysPayoutAllocated.values.sum(), 0.0)
        val repay = runBlocking { repo.getCustomerTransactions(customer.id).first() }.single { it.type == TransactionType.LOAN_REPAYMENT }
        // A single repayment transaction carries the full 700 even though two loans were paid.
        assertEquals(700.0, repay.amount, 0.0)
    }

    @Test fun quickSaveAndAdminDeletionWriteTheSheetsEveryoneReads() {
        val sheet = deposit(1500.0)

        // Quick saves add to pastSavings (2000 + 1000 = 3000) without touching daysPaid.
        val saved = runBlocking { repo.recordQuickSave(customer, "agent1", 2025, 3, 2000.0, sheet).getOrThrow() }
        runBlocking { repo.recordQuickSave(customer, "agent1", 2025, 3, 1000.0, sheet).getOrThrow() }
        assertEquals(3000.0, storedSheets().single().pastSavings, 0.0)
        assertEquals(sheet.daysPaid, saved.daysPaid)

        // Deleting 700 from days 1 to 3 (500 each) takes from the latest day first: day 3's 500 is
        // removed and day 2 drops by 200 to 300, leaving 800 in all.
        runBlocking { repo.adminDeleteContributionFromSheet(storedSheets().single(), customer, 700.0, "admin1").getOrThrow() }
        assertEquals(mapOf("1" to 500.0, "2" to 300.0), storedSheets().single().daysPaid)
        // Picked by amount because the deletion is the only 700 transaction.
        val deletion = runBlocking { repo.getCustomerTransactions(customer.id).first() }.single { it.amount == 700.0 }
        assertEquals("Contribution Deleted: ₦700 from Contribution 1 (By Admin)", deletion.note)
    }

    @Test fun closingAndReopeningASheetIsLogged() {
        val sheet = deposit(500.0)

        // This overload takes the sheet, the customer name and the actor; LoanRepositoryTest
        // closes a sheet by id instead.
        assertTrue(runBlocking { repo.closeContributionSheet(sheet, "Ada Obi", "agent1") }.isSuccess)
        assertFalse(storedSheets().single().isActive)
        assertTrue(runBlocking { repo.reopenContributionSheet(sheet, "Ada Obi", "admin1") }.isSuccess)
        assertTrue(storedSheets().single().isActive)

        // Each note is paired with its agentId so the test checks who was recorded as closing and
        // who as reopening.
        val notes = runBlocking { repo.getCustomerTransactions(customer.id).first() }.map { it.note to it.agentId }
        assertTrue(notes.contains("Contribution Closure: Tracker 'Contribution 1' Temporarily Closed" to "agent1"))
        assertTrue(notes.contains("Contribution Tracker 'Contribution 1' Reopened by Admin" to "admin1"))
    }

    @Test fun refundedChargeReturnsToPayoutSavings() {
        val sheet = deposit(1500.0)
        // Payout savings are paid days less charges: 1500 - 500 = 1000.
        assertEquals(1000.0, storedSheets().single().calculateMonthlyPayoutSavings(), 0.0)

        // Refunding the 500 charge brings payout savings back to the full 1500.
        runBlocking { repo.refundContributionCharge(sheet).getOrThrow() }

        assertEquals(1500.0, storedSheets().single().calculateMonthlyPayoutSavings(), 0.0)
        val refund = runBlocking { repo.getCustomerTransactions(customer.id).first() }.single { it.type == TransactionType.CHARGES_REFUND }
        assertEquals(500.0, refund.amount, 0.0)
        assertEquals("Charges Refunded: ₦500.00 refunded to Contribution 1 savings", refund.note)
    }

    @Test fun savingsDeductionTakesTheOldestSheetFirst() {
        // s2 is inserted first so that the outcome depends on month, not on insertion order.
        put("contribution_sheets", "s2", ContributionSheet(id = "s2", customerId = customer.id, month = 2, pastSavings = 300.0).toMap())
        put("contribution_sheets", "s1", ContributionSheet(id = "s1", customerId = customer.id, month = 1, pastSavings = 300.0).toMap())

        // 400 is taken from two sheets of 300: s1 (month 1) is used up, then 100 comes from s2.
        runBlocking { repo.deductSavingsFifo(customer.id, 400.0).getOrThrow() }

        assertEquals(300.0, doc("contribution_sheets", "s1")!!["disbursedSavings"])
        assertEquals(100.0, doc("contribution_sheets", "s2")!!["disbursedSavings"])
    }

    @Test fun businessTransactionsFollowTheBusinessOfTheirCustomer() {
        // agentB belongs to bizB, while the customer is registered with the business
        // default_biz_001.
        put("users", "agentB", mapOf("role" to "AGENT", "businessId" to "bizB"))
        val moved = registerCustomer(agentId = "agentB", businessId = "default_biz_001")
        put("transactions", "t1", mapOf("customerId" to moved.id, "businessId" to "default_biz_001", "amount" to 500.0))
        // t2 belongs to another customer and another business and must not appear.
        put("transactions", "t2", mapOf("customerId" to "other", "businessId" to "bizC", "amount" to 100.0))

        // watch collects the flow in scope; the function it returns is then asked for a non-empty
        // emission.
        val txs = watch(scope, repo.getTransactionsForBusiness("bizB"))

        // t1 is listed for bizB although it was stored under default_biz_001, and the listing
        // rewrites both t1 and the customer record to bizB.
        assertEquals(listOf("t1"), txs { it.isNotEmpty() }!!.map { it.id })
        assertEquals("bizB", doc("transactions", "t1")!!["businessId"])
        assertEquals("bizB", doc("customers", moved.id)!!["businessId"])
    }
}
