/*
 * Drives PlatformOwnerDashboardScreen signed in as the platform owner and checks each tab against
 * Firestore and Firebase Auth: overview totals and refresh, business registration and its
 * validation, suspending and reactivating a business with its staff, support cases with a
 * financial reversal and a status update, audit log search, and platform settings. Each test
 * resets Firebase instances, writes what it needs with put or BusinessRepository, then calls
 * showDashboard, which signs in and loads the owner's profile before hosting the screen. The
 * helpers act on the last matching node because the same text can match more than one node.
 */
package com.dratabex.myapplication.owner

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.dratabex.myapplication.data.doc
import com.dratabex.myapplication.data.model.AuditLog
import com.dratabex.myapplication.data.model.Business
import com.dratabex.myapplication.data.model.TransactionRecord
import com.dratabex.myapplication.data.model.UserAccount
import com.dratabex.myapplication.data.put
import com.dratabex.myapplication.data.repository.BusinessRepository
import com.dratabex.myapplication.ui.admin.PlatformOwnerDashboardScreen
import com.dratabex.myapplication.ui.theme.MyApplicationTheme
import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.auth
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlatformOwnerDashboardTest {
    @get:Rule val rule = createComposeRule()
    /**
     * Set by the screen's onLogout callback.
     */
    private var loggedOut = false

    @Before fun setUp() {
        FirebaseApp.clearInstancesForTest()
    }

    /** Signs in as the seeded platform owner and hosts the owner's screen. */
    private fun showDashboard() {
        // Sign-in must succeed and the uid must have a users document, or the non-null assertions
        // here and below fail before the screen is shown.
        val uid = runBlocking { Firebase.auth.signInWithEmailAndPassword("owner@platform.example", "owner-pass-2026").await() }.user!!.uid
        val owner = UserAccount.fromMap(uid, doc("users", uid)!!)
        rule.setContent { MyApplicationTheme { PlatformOwnerDashboardScreen(owner, onLogout = { loggedOut = true }) } }
    }

    /**
     * Waits for the text, then returns the last matching node in tree order, since the same text
     * may match several nodes.
     */
    private fun waitFor(text: String, timeout: Long = 5_000): SemanticsNodeInteraction {
        rule.waitUntil(timeout) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        return rule.onAllNodesWithText(text).onLast()
    }

    private fun waitForStore(test: () -> Boolean) = rule.waitUntil(5_000, test)

    /**
     * Creates the business and its admin account directly, without the registration dialog;
     * getOrThrow fails the test if creation fails.
     */
    private fun createBusiness(): Business = runBlocking {
        BusinessRepository().createBusiness("Ada Thrift", "0803", "ada@thrift.example", "Ada Obi", "pass-123")
    }.getOrThrow()

    /** Text fields and content buttons sit in scrolling columns; the screen under Robolectric is small. */
    private fun type(label: String, text: String) = rule.onAllNodesWithText(label).onLast().performScrollTo().performTextInput(text)

    /**
     * Same last-match and scroll handling as type, used for tabs and buttons.
     */
    private fun tap(text: String) = rule.onAllNodesWithText(text).onLast().performScrollTo().performClick()

    @Test fun overviewShowsPlatformTotalsRefreshesAndSignsOut() {
        // Only this transaction exists at first, so the overview total reads 500.
        put("transactions", "t1", TransactionRecord(amount = 500.0).toMap())
        showDashboard()
        waitFor("₦500.00")

        put("transactions", "t2", TransactionRecord(amount = 1000.0).toMap())
        // onNode needs exactly one match: the single clickable node that is neither a tab nor Sign
        // out, used as the refresh control; the 1,000 transaction added after loading shows only
        // after it, making 1,500.
        rule.onNode(hasClickAction() and !isSelectable() and !hasContentDescription("Sign out")).performClick()
        waitFor("₦1,500.00")

        rule.onNodeWithContentDescription("Sign out").performClick()
        assertTrue(loggedOut)
    }

    @Test fun registeredBusinessIsListedAndItsAdminCanSignIn() {
        showDashboard()
        tap("Businesses")
        rule.onNodeWithText("Register Business").performClick()
        type("Business Name", "Ada Thrift")
        type("Business Phone", "0803")
        type("Business Email", "ada@thrift.example")
        type("Admin Name", "Ada Obi")
        type("Admin Password", "pass-123")
        rule.onNodeWithText("Register").performClick()

        waitFor("Business 'Ada Thrift' registered successfully!")
        waitFor("Ada Thrift")
        // Signing in with the entered email and password proves the dialog created the admin's
        // auth account.
        val admin = runBlocking { Firebase.auth.signInWithEmailAndPassword("ada@thrift.example", "pass-123").await() }.user!!
        val profile = doc("users", admin.uid)!!
        // The profile carries the BUSINESS_ADMIN role and the entered admin name, and its
        // businessId leads to the new business record.
        assertEquals(listOf("BUSINESS_ADMIN", "Ada Obi"), listOf(profile["role"], profile["fullName"]))
        assertEquals("Ada Thrift", doc("businesses", profile["businessId"] as String)!!["businessName"])
    }

    @Test fun blankBusinessNameIsRefused() {
        showDashboard()
        tap("Businesses")
        rule.onNodeWithText("Register Business").performClick()
        rule.onNodeWithText("Register").performClick()
        waitFor("Business name cannot be empty.")
    }

    @Test fun statusChangeReachesStaffAndTheBusinessRecord() {
        val biz = createBusiness()
        // A staff user of the business, written directly, whose isActive flag the status change
        // must flip.
        put("users", "agentA", mapOf("role" to "AGENT", "businessId" to biz.id, "isActive" to true))
        showDashboard()
        tap("Businesses")
        waitFor("Ada Thrift").performClick()
        waitFor("Ada Obi")

        tap("Suspend")
        waitFor("SUSPENDED")
        // Suspend is disabled once the business is suspended.
        rule.onAllNodesWithText("Suspend").onLast().assertIsNotEnabled()
        assertEquals("suspended", doc("businesses", biz.id)!!["businessStatus"])
        // Both the agent and the user whose uid is the business's createdBy are deactivated.
        assertEquals(listOf(false, false), listOf(doc("users", "agentA")!!["isActive"], doc("users", biz.createdBy)!!["isActive"]))

        tap("Activate")
        // Reactivation is polled on the agent's flag; the business status and the createdBy user
        // are then read once.
        waitForStore { doc("users", "agentA")!!["isActive"] == true }
        assertEquals("active", doc("businesses", biz.id)!!["businessStatus"])
        assertEquals(true, doc("users", biz.createdBy)!!["isActive"])
    }

    @Test fun supportCaseIsOpenedAndResolvedWithAReversal() {
        val biz = createBusiness()
        // A 500 contribution for customer c1 that the case will reverse.
        put("transactions", "t1", TransactionRecord(id = "t1", businessId = biz.id, customerId = "c1", customerName = "Ada Obi", amount = 500.0).toMap())
        showDashboard()
        tap("Support")
        rule.onNodeWithText("New Support Case").performClick()
        rule.onNodeWithText("Business:", substring = true).performClick()
        waitFor("Ada Thrift").performClick()
        type("Affected Record ID", "t1")
        type("Description", "Double entry")
        rule.onNodeWithText("Open Case").performClick()

        waitFor("Double entry").performClick()
        // The case resolves the affected id to transaction t1 and describes the correction before
        // it runs.
        waitFor("Reverses CONTRIBUTION of ₦500.00 for Ada Obi")
        type("Correction Reason", "Duplicate")
        tap("Execute Correction")

        waitFor("RESOLVED")
        val case = runBlocking { Firebase.firestore.collection("support_cases").get().await() }.documents.single()
        assertEquals(listOf("RESOLVED", biz.id, "t1"), listOf(case.getString("status"), case.getString("businessId"), case.getString("affectedId")))
        // The reversal is a new transaction for the same customer carrying the negated amount,
        // -500.
        val reversal = runBlocking { Firebase.firestore.collection("transactions").whereEqualTo("customerId", "c1").get().await() }
            .documents.single { it.id != "t1" }
        assertEquals(-500.0, reversal.getDouble("amount")!!, 0.0)
        val audit = runBlocking { Firebase.firestore.collection("audit_logs").get().await() }.documents
            .single { it.getString("eventType") == "EXECUTE_FINANCIAL_CORRECTION" }
        // The audit entry links the correction to the case and the transaction, storing the
        // reversed amount as the text 500.0.
        assertEquals(listOf(case.id, "t1", "500.0"), listOf(audit.getString("caseId"), audit.getString("affectedId"), audit.getString("beforeValues")))
    }

    @Test fun caseStatusUpdateIsSavedWithNotes() {
        showDashboard()
        tap("Support")
        rule.onNodeWithText("New Support Case").performClick()
        // No business is chosen here, so a case can be opened with only a description.
        type("Description", "Cannot log in")
        rule.onNodeWithText("Open Case").performClick()
        waitFor("Cannot log in").performClick()
        type("Investigation Notes", "Checking the account")
        tap("In Progress")

        waitFor("IN_PROGRESS")
        val case = runBlocking { Firebase.firestore.collection("support_cases").get().await() }.documents.single()
        assertEquals(listOf("IN_PROGRESS", "Checking the account", "Platform Owner"),
            listOf(case.getString("status"), case.getString("investigationNotes"), case.getString("reviewerName")))
        val audit = runBlocking { Firebase.firestore.collection("audit_logs").get().await() }.documents.mapNotNull { it.getString("eventType") }
        // Opening and updating each add one audit entry; sorting makes the check independent of
        // read order.
        assertEquals(listOf("OPEN_SUPPORT_CASE", "UPDATE_CASE_STATUS_IN_PROGRESS"), audit.sorted())
    }

    @Test fun auditLogsAreCountedSearchedAndCleared() {
        put("audit_logs", "a1", AuditLog(id = "a1", eventType = "EXECUTE_FINANCIAL_CORRECTION", actorName = "Owner").toMap())
        put("audit_logs", "a2", AuditLog(id = "a2", eventType = "OPEN_SUPPORT_CASE", actorName = "Owner").toMap())
        showDashboard()
        tap("Audit Logs")
        // The All filter counts both entries written above.
        waitFor("All (2)")

        // Lower-case input still matches EXECUTE_FINANCIAL_CORRECTION, so the search ignores case.
        rule.onNodeWithText("Search audit logs").performTextInput("execute")
        // Waits for the entry that does not match to leave the list, since filtering takes effect
        // on a later composition.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("OPEN_SUPPORT_CASE").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("EXECUTE_FINANCIAL_CORRECTION").assertExists()

        rule.onNodeWithContentDescription("Clear search").performClick()
        waitFor("OPEN_SUPPORT_CASE")
    }

    @Test fun settingsChangeIsSavedAndReadBack() {
        showDashboard()
        tap("Settings")
        waitFor("Edit Settings").performScrollTo().performClick()
        // Clears the field first so the typed address replaces the current one instead of being
        // appended to it.
        rule.onAllNodesWithText("Support Email").onLast().performScrollTo().performTextClearance()
        type("Support Email", "help@ada.example")
        rule.onNodeWithText("Save Settings").performClick()

        waitFor("help@ada.example")
        // The saved settings are read back from two documents: platform_settings_global in
        // businesses, and platform_settings/global, which also records the uid that saved them.
        assertEquals("help@ada.example", doc("businesses", "platform_settings_global")!!["supportEmail"])
        assertEquals("platform_owner_001", doc("platform_settings", "global")!!["updatedByUid"])
    }
}
