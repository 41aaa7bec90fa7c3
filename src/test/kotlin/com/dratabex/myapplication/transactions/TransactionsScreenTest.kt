/*
 * Checks which transactions TransactionsScreen lists for each role over a fixed Firestore set:
 * three customers across two businesses and four transactions with distinct amounts, so each row
 * is identified by its formatted amount. An admin of biz1 sees that business's three, newest
 * first, and can filter to fees; an agent sees only their own customer's two, and tapping one
 * opens that customer; a customer sees only their own two. show hosts the screen for a biz1 user
 * with the given role and uid.
 */
package com.dratabex.myapplication.transactions

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.data.model.TransactionRecord
import com.dratabex.myapplication.data.model.TransactionType
import com.dratabex.myapplication.data.model.UserAccount
import com.dratabex.myapplication.data.model.UserRole
import com.dratabex.myapplication.ui.admin.AdminViewModel
import com.dratabex.myapplication.ui.agent.AgentViewModel
import com.dratabex.myapplication.ui.customer.CustomerViewModel
import com.dratabex.myapplication.ui.transactions.TransactionsScreen
import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TransactionsScreenTest {
    @get:Rule val rule = createComposeRule()

    /**
     * Kept as a field so a test can read the customer it selects after a tap.
     */
    private val agentViewModel = AgentViewModel()
    private var opened: Customer? = null

    private fun put(collection: String, id: String, data: Map<String, Any?>) =
        runBlocking { Firebase.firestore.collection(collection).document(id).set(data).await() }

    private fun customer(id: String, name: String, agentId: String, businessId: String, authUid: String = "") =
        put("customers", id, Customer(id = id, fullName = name, phone = "0803$id", agentId = agentId, businessId = businessId, authUid = authUid).toMap())

    private fun tx(id: String, customerId: String, agentId: String, businessId: String, type: TransactionType, amount: Double) =
        put("transactions", id, TransactionRecord(id = id, businessId = businessId, type = type, customerId = customerId,
            customerName = "Customer $customerId", agentId = agentId, amount = amount, timestamp = 1_700_000_000_000 + amount.toLong()).toMap())

    @Before fun setUp() {
        FirebaseApp.clearInstancesForTest()
        customer("c1", "Ada Obi", "agent1", "biz1", authUid = "cust_uid")
        customer("c2", "Bayo Ali", "agent2", "biz1")
        customer("c3", "Chi Eze", "agent3", "biz2")
        tx("t1", "c1", "agent1", "biz1", TransactionType.CONTRIBUTION, 500.0)
        tx("t2", "c1", "agent1", "biz1", TransactionType.CHARGES_DEDUCTION, 300.0)
        tx("t3", "c2", "agent2", "biz1", TransactionType.CONTRIBUTION, 700.0)
        tx("t4", "c3", "agent3", "biz2", TransactionType.CONTRIBUTION, 900.0)
    }

    private fun show(role: UserRole, uid: String) {
        val user = UserAccount(uid = uid, fullName = "User", role = role, businessId = "biz1")
        rule.setContent {
            TransactionsScreen(user, AdminViewModel(), agentViewModel, { opened = it }, CustomerViewModel())
        }
    }

    private fun waitFor(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits for the first expected amount, then checks each of the four amounts is present exactly
     * when expected, so extra and missing rows both fail.
     */
    private fun assertShown(vararg amounts: Double) {
        val all = listOf(500.0, 300.0, 700.0, 900.0)
        waitFor(money(amounts.first()))
        all.forEach { amount ->
            val node = rule.onNodeWithText(money(amount))
            if (amount in amounts.toList()) node.assertExists() else node.assertDoesNotExist()
        }
    }

    /**
     * US locale with grouping gives text such as ₦1,500.00 whatever the device locale.
     */
    private fun money(amount: Double) = "₦" + String.format(java.util.Locale.US, "%,.2f", amount)

    @Test fun adminSeesTheBusinessTransactionsNewestFirstAndFiltersByType() {
        show(UserRole.BUSINESS_ADMIN, "admin1")
        assertShown(500.0, 300.0, 700.0)
        // Reads every text in the unmerged tree containing ₦, in tree order, to check the sorting.
        val amounts = rule.onAllNodesWithText("₦", substring = true, useUnmergedTree = true).fetchSemanticsNodes()
            .map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString() }
        assertEquals(listOf(money(700.0), money(500.0), money(300.0)), amounts)

        // The fee filter sits behind the More Type Filters menu; choosing Fees leaves only the 300
        // charges deduction.
        rule.onNodeWithContentDescription("More Type Filters").performClick()
        rule.onNodeWithText("Fees").performClick()
        assertShown(300.0)
        // The row labels the CHARGES_DEDUCTION transaction as CHARGES.
        rule.onNodeWithText("CHARGES").assertExists()
    }

    @Test fun agentSeesOwnTransactionsAndTappingOneOpensTheCustomer() {
        show(UserRole.AGENT, "agent1")
        assertShown(500.0, 300.0)
        // The 500 row belongs to c1, so tapping it reports c1 to the callback and selects it in
        // the view model.
        rule.onNodeWithText(money(500.0)).performClick()
        rule.waitForIdle()
        assertEquals("c1", opened?.id)
        assertEquals("c1", agentViewModel.selectedCustomer.value?.id)
    }

    @Test fun customerSeesOnlyOwnTransactions() {
        // c1's authUid is cust_uid, and only c1's two transactions are shown, not c2's from the
        // same business.
        show(UserRole.CUSTOMER, "cust_uid")
        assertShown(500.0, 300.0)
    }
}
