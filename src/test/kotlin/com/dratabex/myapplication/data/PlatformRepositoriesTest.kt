/*
 * Tests the platform-level repositories. It covers business registration, listing, suspension,
 * statistics and the activity feed, along with platform-wide totals, settings updates with their
 * audit log, and financial corrections raised through support cases. Each test starts from a reset
 * Firebase, seeds documents with the shared helpers or the repositories, and reads results back as
 * the first emission of repository flows.
 */
package com.dratabex.myapplication.data

import com.dratabex.myapplication.data.model.ContributionSheet
import com.dratabex.myapplication.data.model.Loan
import com.dratabex.myapplication.data.model.LoanStatus
import com.dratabex.myapplication.data.model.PlatformSettings
import com.dratabex.myapplication.data.model.SupportCase
import com.dratabex.myapplication.data.model.TransactionRecord
import com.dratabex.myapplication.data.repository.BusinessRepository
import com.dratabex.myapplication.data.repository.ContributionRepository
import com.dratabex.myapplication.data.repository.SettingsRepository
import com.dratabex.myapplication.data.repository.SupportRepository
import com.google.firebase.FirebaseApp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlatformRepositoriesTest {
    private lateinit var businesses: BusinessRepository

    @Before fun setUp() {
        FirebaseApp.clearInstancesForTest()
        // Created after Firebase is cleared so that it binds to the fresh app.
        businesses = BusinessRepository()
    }

    @Test fun businessIsRegisteredListedAndSuspended() {
        // Registration takes the name, phone, email, admin name and password; getOrThrow fails the
        // test if registration fails.
        val biz = runBlocking { businesses.createBusiness("Ada Thrift", "0803", "ada@thrift.example", "Ada Obi", "pass-123") }.getOrThrow()
        // An active agent of the new business, used to check that suspension reaches its users.
        put("users", "agentA", mapOf("role" to "AGENT", "businessId" to biz.id, "isActive" to true))

        assertEquals(listOf("Ada Thrift"), runBlocking { businesses.getAllBusinesses().first() }.map { it.businessName })
        // The status is passed as "Suspended" and stored lowercased.
        runBlocking { businesses.setBusinessStatus(biz.id, "Suspended").getOrThrow() }

        val listed = runBlocking { businesses.getAllBusinesses().first() }.single()
        assertEquals("suspended", listed.businessStatus)
        // Suspending the business deactivates its agent.
        assertEquals(false, doc("users", "agentA")!!["isActive"])
        val stats = runBlocking { businesses.getBusinessStats(biz.id) }.getOrThrow()
        // totalAgents counts agentA.
        assertEquals("Ada Obi" to 1, stats.adminName to stats.totalAgents)
        // Setting updatedAt one past createdAt makes the business show a status change after its
        // registration, and the feed lists the newer event first.
        val activities = businesses.getRecentPlatformActivities(listOf(listed.copy(updatedAt = listed.createdAt + 1)))
        assertEquals(listOf("STATUS_CHANGE" to biz.id, "REGISTRATION" to biz.id), activities.map { it.type to it.relatedBusinessId })
    }

    @Test fun overviewStatsSumTheWholePlatform() {
        put("businesses", "b1", mapOf("businessName" to "One", "businessStatus" to "active"))
        put("businesses", "b2", mapOf("businessName" to "Two", "businessStatus" to "pending"))
        put("users", "admin1", mapOf("role" to "BUSINESS_ADMIN", "email" to "a@b.example"))
        put("users", "agent1", mapOf("role" to "AGENT", "email" to "g@b.example"))
        put("customers", "c1", mapOf("loginActivationStatus" to "ACTIVE"))
        put("customers", "c2", mapOf("loginActivationStatus" to "NOT_ACTIVATED"))
        // A sheet with 500 paid, 200 in past savings and 100 in charges.
        put("contribution_sheets", "s1", ContributionSheet(daysPaid = mapOf("1" to 500.0), pastSavings = 200.0, chargesDeducted = 100.0).toMap())
        // Outstanding debt counts only the DISBURSED L1: 1100 - 100 = 1000; the PENDING L2 adds
        // nothing.
        putLoan(Loan(id = "L1", totalRepayable = 1100.0, amountRepaid = 100.0, status = LoanStatus.DISBURSED))
        putLoan(Loan(id = "L2", totalRepayable = 500.0, status = LoanStatus.PENDING))
        // Transaction volume sums both entries regardless of type: 500 + 1000 = 1500.
        put("transactions", "t1", TransactionRecord(amount = 500.0).toMap())
        put("transactions", "t2", mapOf("type" to "LOAN_DISBURSEMENT", "amount" to 1000.0))

        val stats = runBlocking { businesses.getPlatformOverviewStats() }.getOrThrow()

        // Counts: two businesses, one active and one pending, one business admin, one field agent,
        // and two customers of whom one is ACTIVE.
        assertEquals(listOf(2, 1, 1, 1, 1, 2, 1), with(stats) {
            listOf(totalBusinesses, activeBusinesses, pendingBusinesses, totalBusinessAdmins, totalFieldAgents, totalCustomers, activatedCustomers)
        })
        // Contribution volume is the 500 in daysPaid; net payout savings are 500 + 200 - 100 =
        // 600.
        assertEquals(listOf(500.0, 1500.0, 1000.0, 600.0), with(stats) {
            listOf(totalContributionVolume, totalTransactionVolume, totalOutstandingLoanDebt, totalNetPayoutSavings)
        })
    }

    @Test fun settingsUpdateIsStoredAndAudited() {
        val repo = SettingsRepository()

        // The actor's uid, name and role go onto the settings and into the audit log.
        runBlocking { repo.updatePlatformSettings(PlatformSettings(supportEmail = "help@x.example"), "owner1", "Owner", "PLATFORM_OWNER").getOrThrow() }

        val settings = runBlocking { repo.getPlatformSettings().first() }
        assertEquals("help@x.example" to "owner1", settings.supportEmail to settings.updatedByUid)
        // Exactly one audit entry results from the update.
        val log = runBlocking { SupportRepository().getAuditLogs().first() }.single()
        assertEquals(listOf("UPDATE_PLATFORM_SETTINGS", "owner1", "SETTINGS", "global", "SUCCESS"),
            listOf(log.action, log.actorUid, log.targetType, log.affectedId, log.outcome))
    }

    @Test fun financialCorrectionReversesTheTransactionAndResolvesTheCase() {
        val support = SupportRepository()
        // The case is opened against transaction t1 so that the correction has a stored case to
        // resolve.
        val case = runBlocking { support.createSupportCase("biz1", "WRONG_AMOUNT", "t1", "Double entry", "admin1", "Ada", "BUSINESS_ADMIN") }.getOrThrow()
        val original = TransactionRecord(id = "t1", customerId = "c1", amount = 500.0)

        // The original transaction is passed in rather than read from storage, and the correction
        // writes its negation.
        runBlocking { support.executeFinancialCorrection(case, "Duplicate", "owner1", "Owner", "PLATFORM_OWNER", original).getOrThrow() }

        assertEquals("RESOLVED", runBlocking { support.getAllSupportCases().first() }.single().status)
        val reversal = runBlocking { ContributionRepository().getCustomerTransactions("c1").first() }.single()
        // A reversal of 500 is -500, recorded under the acting owner with a note naming the case
        // id, category and reason.
        assertEquals(-500.0, reversal.amount, 0.0)
        assertEquals("owner1", reversal.agentId)
        assertEquals("AUDIT REVERSAL for Case ${case.id} (WRONG_AMOUNT): Duplicate", reversal.note)
        val audit = runBlocking { support.getAuditLogs().first() }.single { it.eventType == "EXECUTE_FINANCIAL_CORRECTION" }
        // The before and after amounts are stored as strings.
        assertEquals(listOf("owner1", "t1", "500.0", "-500.0"), listOf(audit.actorUid, audit.affectedId, audit.beforeValues, audit.afterValues))
    }

    @Test fun failedCorrectionLeavesNoReversal() {
        val support = SupportRepository()
        // This case is never saved through createSupportCase, so resolving it cannot succeed.
        val unsaved = SupportCase(id = "CASE_1", businessId = "biz1", category = "WRONG_AMOUNT")

        val result = runBlocking { support.executeFinancialCorrection(unsaved, "Duplicate", "owner1", "Owner", "PLATFORM_OWNER", TransactionRecord(id = "t1", customerId = "c1", amount = 500.0)) }

        assertTrue(result.isFailure)
        // The failure also means no reversal transaction was written for c1.
        assertEquals(emptyList<TransactionRecord>(), runBlocking { ContributionRepository().getCustomerTransactions("c1").first() })
    }
}
