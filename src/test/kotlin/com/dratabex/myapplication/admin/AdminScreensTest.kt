/*
 * Compose tests for the admin dashboard, agent detail and charges screens over seeded documents of
 * business biz1. setUp clears Firebase and writes three users, two customers, a sheet, a
 * transaction and an approved loan. It then builds new view models and starts the admin load. Each
 * test composes one screen, acts on it through labels and content descriptions, and checks
 * view-model state or reads documents back with doc. waitFor idles the main looper on each poll so
 * that posted callbacks can deliver loaded data. openedCustomer and navigatedAway record the
 * screens' navigation callbacks.
 */
package com.dratabex.myapplication.admin

import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.dratabex.myapplication.data.doc
import com.dratabex.myapplication.data.model.ContributionSheet
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.data.model.Loan
import com.dratabex.myapplication.data.model.LoanStatus
import com.dratabex.myapplication.data.model.TransactionRecord
import com.dratabex.myapplication.data.model.TransactionType
import com.dratabex.myapplication.data.model.UserAccount
import com.dratabex.myapplication.data.model.UserRole
import com.dratabex.myapplication.data.put
import com.dratabex.myapplication.ui.admin.AdminChargesScreen
import com.dratabex.myapplication.ui.admin.AdminDashboardScreen
import com.dratabex.myapplication.ui.admin.AdminViewModel
import com.dratabex.myapplication.ui.admin.AgentDetailScreen
import com.dratabex.myapplication.ui.agent.AgentViewModel
import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.auth
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The admin's screens hosted on the stand-in, over a business "biz1" with two agents and two customers. */
@RunWith(RobolectricTestRunner::class)
class AdminScreensTest {
    /**
     * createComposeRule hosts the content that each test passes to setContent.
     */
    @get:Rule val compose = createComposeRule()

    /**
     * All three users belong to biz1. The agents' branches appear in labels such as Chidi Agent
     * (Ikeja), which the reassign test clicks.
     */
    private val adminUser = UserAccount(uid = "admin1", email = "grace@biz.example", fullName = "Grace Admin", role = UserRole.BUSINESS_ADMIN, businessId = "biz1")
    private val bola = UserAccount(uid = "agent1", email = "bola@biz.example", fullName = "Bola Agent", phone = "08011111111", role = UserRole.AGENT, businessId = "biz1", branch = "Yaba")
    private val chidi = UserAccount(uid = "agent2", email = "chidi@biz.example", fullName = "Chidi Agent", role = UserRole.AGENT, businessId = "biz1", branch = "Ikeja")
    private lateinit var admin: AdminViewModel
    private lateinit var agentVm: AgentViewModel
    /**
     * Set by onNavigateToContribution, so a test can check which customer a click opened.
     */
    private var openedCustomer: Customer? = null
    private var navigatedAway = false

    @Before fun setUp() {
        FirebaseApp.clearInstancesForTest()
        // Every seed document is written before loadAdminData runs at the end of setUp.
        listOf(adminUser, bola, chidi).forEach { put("users", it.uid, it.toMap()) }
        put("customers", "c1", Customer(id = "c1", businessId = "biz1", agentId = "agent1", agentName = "Bola Agent", fullName = "Ada Obi", phone = "08030000001").toMap())
        put("customers", "c2", Customer(id = "c2", businessId = "biz1", agentId = "agent2", agentName = "Chidi Agent", fullName = "Emeka Eze", phone = "08030000002").toMap())
        // 3000 past savings less the 500 charge gives the ₦2,500.00 payout the dashboard test
        // waits for. The same 500 is the amount the charges test expects refunded.
        put("contribution_sheets", "s1", ContributionSheet(id = "s1", businessId = "biz1", customerId = "c1", agentId = "agent1", title = "Contribution 1",
            dailyRate = 500.0, pastSavings = 3000.0, chargesDeducted = 500.0, daysPaid = mapOf("1" to 500.0)).toMap())
        // This single 1500 record for c1 is the ₦1,500.00 the dashboard periods and the agent's
        // Today total expect.
        put("transactions", "t1", TransactionRecord(id = "t1", businessId = "biz1", customerId = "c1", customerName = "Ada Obi", agentId = "agent1", amount = 1500.0).toMap())
        // 1200 repayable less 200 repaid leaves 1000 owing. The ₦1,000.00 balance, the Owing
        // filter and the refused deletion all rest on this.
        put("loans", "l1", Loan(id = "l1", businessId = "biz1", customerId = "c1", customerName = "Ada Obi", agentId = "agent1",
            totalRepayable = 1200.0, amountRepaid = 200.0, status = LoanStatus.APPROVED).toMap())
        admin = AdminViewModel()
        agentVm = AgentViewModel()
        // The load starts before any screen is composed. Both show helpers then wait until
        // allCustomers holds the two seeded customers.
        admin.loadAdminData("biz1")
    }

    private fun showDashboard() {
        compose.setContent {
            AdminDashboardScreen(admin, agentVm, adminUser, onNavigateToContribution = { openedCustomer = it },
                onNavigateToAgentDetail = { navigatedAway = true }, onLogout = {})
        }
        // Waiting for both customers makes sure rows exist before a test scrolls to them.
        waitFor { admin.allCustomers.value.size == 2 }
    }

    private fun showAgentDetail() {
        // Bola is chosen before composing, so the detail screen opens on agent1.
        admin.selectAgentForAudit(bola)
        compose.setContent { AgentDetailScreen(admin, agentVm, onNavigateToContribution = { openedCustomer = it }, onBack = { navigatedAway = true }) }
        waitFor { admin.allCustomers.value.size == 2 }
    }

    /** Scrolls the screen's list until a row holding [text] is composed. */
    private fun scrollTo(text: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))

    /**
     * Polls like waitFor but does not idle the main looper. With substring set, part of a longer
     * message is enough to match.
     */
    private fun waitForText(text: String, substring: Boolean = false) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

    /** Runs the main looper's posted work (Task listeners after a reload) while it waits. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * Gives null both for a missing document and for a missing field.
     */
    private fun field(collection: String, id: String, name: String): Any? = doc(collection, id)?.get(name)

    @Test fun dashboardShowsTheBusinessTotalsAndOpensACustomersSheet() {
        showDashboard()
        waitForText("₦2,500.00") // payout: 3,000 past savings less the 500 charge
        compose.onAllNodesWithText("₦1,500.00").assertCountEquals(3) // today, this week, this month
        waitForText("₦1,000.00") // loan balance left on the approved loan, which its own listener brings in
        compose.onNodeWithText("₦1,000.00").assertExists()

        // The list is lazy, so Ada's row has to be scrolled into composition before it can be
        // clicked.
        scrollTo("Ada Obi")
        compose.onNodeWithText("Ada Obi").performClick()
        assertEquals("c1", openedCustomer?.id)
        // The click also selects Ada in the agent view model, besides calling the callback.
        assertEquals("c1", agentVm.selectedCustomer.value?.id)
    }

    @Test fun reloadingForAnotherBusinessStopsTheFirstBusinessesListeners() {
        showDashboard()
        // biz2 has no documents, so the reload empties allSheets. A sheet then added to biz1 must
        // stay out of the list, which holds only if the biz1 listeners were stopped.
        admin.loadAdminData("biz2")
        waitFor { admin.allSheets.value.isEmpty() }
        put("contribution_sheets", "s2", ContributionSheet(id = "s2", businessId = "biz1", customerId = "c2", agentId = "agent2").toMap())
        // waitForIdle gives any listener still attached the chance to deliver the new sheet before
        // the check.
        compose.waitForIdle()
        assertTrue(admin.allSheets.value.isEmpty())
    }

    @Test fun quickFilterOwingKeepsOnlyCustomersWithLoanDebt() {
        showDashboard()
        scrollTo("Owing")
        // Ada owes 1000 and Emeka has no loan, so Owing keeps only Ada.
        compose.onNodeWithText("Owing").performClick()
        scrollTo("Ada Obi")
        compose.onNodeWithText("Ada Obi").assertExists()
        compose.onNodeWithText("Emeka Eze").assertDoesNotExist()
    }

    @Test fun reassigningSelectedCustomersMovesTheirSheetsLoansAndTransactions() {
        showDashboard()
        scrollTo("Ada Obi")
        // A long press selects Ada. Reassign and the agent choice then move her to agent2.
        compose.onNodeWithText("Ada Obi").performTouchInput { longClick() }
        scrollTo("Reassign")
        compose.onNodeWithText("Reassign").performClick()
        compose.onNodeWithText("Chidi Agent (Ikeja)").performClick()

        // The test waits on the customer document, then expects c1's sheet, loan and transaction
        // to carry agent2 as well.
        waitFor { field("customers", "c1", "agentId") == "agent2" }
        assertEquals("Chidi Agent", field("customers", "c1", "agentName"))
        assertEquals("agent2", field("contribution_sheets", "s1", "agentId"))
        assertEquals("agent2", field("loans", "l1", "agentId"))
        assertEquals("agent2", field("transactions", "t1", "agentId"))
    }

    @Test fun adminRegistersACustomerForAnAgent() {
        showDashboard()
        compose.onNodeWithText("Register Customer").performClick()
        compose.onNodeWithText("Full Name").performTextInput("Funke Ade")
        compose.onNodeWithText("Phone").performTextInput("08030000003")
        // The picker starts at Agent: Unassigned. Choosing Chidi must store agent2 as the new
        // customer's agentId.
        compose.onNodeWithText("Agent: Unassigned").performScrollTo().performClick()
        compose.onNodeWithText("Chidi Agent").performClick()
        compose.onNodeWithText("Register").performClick()

        waitFor { admin.allCustomers.value.any { it.fullName == "Funke Ade" } }
        // single fails the test unless the registration wrote exactly one customer named Funke
        // Ade.
        val stored = runBlocking { Firebase.firestore.collection("customers").whereEqualTo("fullName", "Funke Ade").get().await() }.documents.single()
        assertEquals("agent2", stored.getString("agentId"))
        assertEquals("biz1", stored.getString("businessId"))
    }

    @Test fun deletionIsRefusedWhileALoanIsOwedAndGoesAheadOtherwise() {
        showDashboard()
        scrollTo("Ada Obi")
        compose.onNodeWithContentDescription("Actions for Ada Obi").performClick()
        compose.onNodeWithText("Delete Customer").performClick()
        compose.onNodeWithText("Delete").performClick()
        // Ada's 1000 balance blocks her deletion and her document stays. Emeka has no loan, so his
        // deletion goes ahead.
        waitForText("Cannot Delete: Ada Obi has an owing loan balance of ₦1,000.00", substring = true)
        assertNotNull(doc("customers", "c1"))

        scrollTo("Emeka Eze")
        compose.onNodeWithContentDescription("Actions for Emeka Eze").performClick()
        compose.onNodeWithText("Delete Customer").performClick()
        compose.onNodeWithText("Delete").performClick()
        waitFor { doc("customers", "c2") == null }
    }

    @Test fun adminEditsACustomerAndResetsTheirPassword() {
        showDashboard()
        scrollTo("Emeka Eze")
        compose.onNodeWithContentDescription("Actions for Emeka Eze").performClick()
        compose.onNodeWithText("Edit Profile").performClick()
        compose.onNodeWithText("Address").performTextInput("12 Marina, Lagos")
        compose.onNodeWithText("Save").performClick()
        waitFor { field("customers", "c2", "address") == "12 Marina, Lagos" }

        compose.onNodeWithContentDescription("Actions for Emeka Eze").performClick()
        compose.onNodeWithText("Reset Password").performClick()
        compose.onNodeWithText("New Password (min 6)").performTextInput("fresh-pass")
        compose.onNodeWithText("Reset").performClick()
        // The reset is checked through an auth_credentials document keyed by the phone with +234
        // in place of the leading 0 (08030000002 becomes +2348030000002), whose customerId points
        // back at c2.
        waitFor { field("auth_credentials", "+2348030000002", "customerId") == "c2" }
    }

    @Test fun createdFieldAgentCanSignIn() {
        showDashboard()
        // The tab label counts the two seeded agents.
        compose.onNodeWithText("Agents (2)").performClick()
        compose.onNodeWithText("Create Field Agent").performClick()
        compose.onNodeWithText("Full Name").performTextInput("Dayo Field")
        compose.onNodeWithText("Email").performTextInput("dayo@biz.example")
        compose.onNodeWithText("Password (min 6)").performTextInput("dayo-pass")
        compose.onNodeWithText("Branch").performTextInput("Surulere")
        compose.onNodeWithText("Create").performClick()

        waitFor { admin.agents.value.any { it.fullName == "Dayo Field" } }
        // Signing in with the new credentials shows the auth account exists. Its users document
        // must record role AGENT in biz1.
        val user = runBlocking { Firebase.auth.signInWithEmailAndPassword("dayo@biz.example", "dayo-pass").await() }.user
        val stored = doc("users", user!!.uid)!!
        assertEquals("AGENT", stored["role"])
        assertEquals("biz1", stored["businessId"])
    }

    @Test fun deactivatingAnAgentStoresItAndOffersActivation() {
        showDashboard()
        compose.onNodeWithText("Agents (2)").performClick()
        // Each agent row has its own Deactivate, so the matcher pins the one inside Bola's row.
        val deactivateBola = hasText("Deactivate") and hasAnyAncestor(hasText("Bola Agent", substring = true))
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(deactivateBola)
        compose.onNode(deactivateBola).performSemanticsAction(SemanticsActions.OnClick) // the row may sit under the FAB

        // Only agent1 changes: agent2 stays active, and Bola's row now offers Activate.
        waitFor { field("users", "agent1", "isActive") == false }
        compose.onNode(hasText("Activate") and hasAnyAncestor(hasText("Bola Agent", substring = true))).assertExists()
        assertEquals(true, field("users", "agent2", "isActive"))
    }

    @Test fun agentDetailListsOnlyTheAgentsCustomersAndSavesProfileEdits() {
        showAgentDetail()
        compose.onNodeWithText("Today").performClick()
        // The Today total is the 1500 transaction of Ada, Bola's customer.
        waitForText("Total Collected: ₦1,500.00")
        compose.onNodeWithText("Close").performClick()

        compose.onNodeWithContentDescription("Agent Settings").performClick()
        // Replacement overwrites the seeded branch Yaba instead of appending to it, and the name
        // must survive the save unchanged.
        compose.onNodeWithText("Branch").performTextReplacement("Lekki")
        compose.onNodeWithText("Save Profile").performScrollTo().performClick()
        waitFor { field("users", "agent1", "branch") == "Lekki" }
        assertEquals("Bola Agent", field("users", "agent1", "fullName"))

        scrollTo("Ada Obi")
        // Emeka belongs to agent2, so he must not appear in agent1's list.
        compose.onNodeWithText("Emeka Eze").assertDoesNotExist()
    }

    @Test fun agentPasswordResetShowsTheSuccessPopupAndTheNewPasswordSignsIn() {
        // Bola gets an auth account and a stored password first, so the reset has an account to
        // change and new-pass-1 can then sign in.
        FirebaseAuth.createAccount(bola.email, "bola-pass")
        put("users", "agent1", bola.copy(password = "bola-pass").toMap())
        showAgentDetail()
        compose.onNodeWithContentDescription("Agent Settings").performClick()
        compose.onNodeWithText("New Password").performScrollTo().performTextInput("new-pass-1")
        compose.onNodeWithText("Confirm Password").performScrollTo().performTextInput("new-pass-2")
        // The mismatch message shows while the two fields differ, before Reset Password is
        // clicked.
        compose.onNodeWithText("Passwords do not match.").assertExists()
        compose.onNodeWithText("Confirm Password").performTextReplacement("new-pass-1")
        compose.onNodeWithText("Reset Password").performScrollTo().performClick()
        waitForText("The password for Bola Agent was reset successfully.")
        assertNotNull(runBlocking { Firebase.auth.signInWithEmailAndPassword(bola.email, "new-pass-1").await() }.user)
    }

    @Test fun deletingAnAgentUnassignsTheirCustomers() {
        showAgentDetail()
        compose.onNodeWithContentDescription("Agent Settings").performClick()
        compose.onNodeWithText("Delete Agent").performScrollTo().performClick()
        compose.onNodeWithText("Delete").performClick()

        // Deleting calls onBack. Ada, agent1's customer, is then left with an empty agentId,
        // agent1's user document is gone, and Chidi's customer keeps agent2.
        assertTrue(navigatedAway)
        waitFor { field("customers", "c1", "agentId") == "" }
        assertNull(doc("users", "agent1"))
        assertEquals("agent2", field("customers", "c2", "agentId"))
    }

    @Test fun chargesTabRefundsACharge() {
        // Only the charges screen is composed, with no wait for customers. waitForText gives the
        // load time to show the sheet's charge.
        compose.setContent { AdminChargesScreen(admin, agentVm, onCustomerSelected = { openedCustomer = it }) }
        waitForText("Refund")
        compose.onNodeWithText("Refund").performClick()
        compose.onNodeWithText("Confirm Refund").performClick()

        waitForText("Refunded")
        assertEquals(true, field("contribution_sheets", "s1", "isChargeRefunded"))
        // The refund is entered in the business's own ledger.
        waitFor { admin.allTransactions.value.any { it.type == TransactionType.CHARGES_REFUND } }
        // The refund record's amount must equal the seeded 500 charge, and single fails if there
        // are no CHARGES_REFUND records or several.
        assertEquals(500.0, admin.allTransactions.value.single { it.type == TransactionType.CHARGES_REFUND }.amount, 0.0)
    }
}
