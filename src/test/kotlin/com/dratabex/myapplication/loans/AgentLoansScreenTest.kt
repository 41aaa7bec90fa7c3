/*
 * Drives AgentLoansScreen over Firestore data written in setUp: one customer and one disbursed
 * loan with 10,000 principal and 11,000 repayable, both for agent1. The first test records a
 * repayment through the dialog and follows it into the stored loan, the transactions collection,
 * the view model's outstanding balance and the card text; the second checks that a zero amount is
 * not accepted and that the back button reaches the callback. setUp waits for the loan card before
 * any test acts on it.
 */
package com.dratabex.myapplication.loans

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.dratabex.myapplication.data.doc
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.data.model.Loan
import com.dratabex.myapplication.data.model.LoanStatus
import com.dratabex.myapplication.data.model.UserAccount
import com.dratabex.myapplication.data.model.UserRole
import com.dratabex.myapplication.data.put
import com.dratabex.myapplication.ui.agent.AgentLoansScreen
import com.dratabex.myapplication.ui.agent.AgentViewModel
import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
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
import org.robolectric.annotation.Config

/** The agent's loans screen hosted on the stand-in: it loads the agent's loans itself when it opens. */
@RunWith(RobolectricTestRunner::class)
// Wider than 320dp freezes a dialog holding a text field (robolectric#8460).
@Config(qualifiers = "w320dp-h1600dp")
class AgentLoansScreenTest {
    @get:Rule val rule = createComposeRule()

    /**
     * The signed-in agent; its uid and business match the stored customer and loan, so the screen
     * lists them.
     */
    private val agent = UserAccount(uid = "agent1", fullName = "Bola Agent", role = UserRole.AGENT, businessId = "biz1")
    private lateinit var viewModel: AgentViewModel
    /**
     * Set by the screen's onBack callback and read by the second test.
     */
    private var backPressed = false

    @Before fun setUp() {
        // Drops FirebaseApp instances left by earlier tests before new data is written.
        FirebaseApp.clearInstancesForTest()
        put("customers", "c1", Customer(id = "c1", businessId = "biz1", agentId = "agent1", fullName = "Ada Obi", phone = "08030000001").toMap())
        put("loans", "l1", Loan(id = "l1", businessId = "biz1", customerId = "c1", customerName = "Ada Obi", agentId = "agent1",
            principalAmount = 10000.0, totalRepayable = 11000.0, status = LoanStatus.DISBURSED).toMap())
        viewModel = AgentViewModel()
        rule.setContent { AgentLoansScreen(viewModel, agent, onBack = { backPressed = true }) }
        // The screen loads its loans asynchronously; waiting for the card's button keeps every
        // test from clicking before the list appears.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Record Repayment").fetchSemanticsNodes().isNotEmpty() }
    }

    private fun stored(id: String) = Loan.fromMap(id, doc("loans", id)!!.mapValues { it.value!! })

    @Test fun repaymentIsRecordedOnADisbursedLoan() {
        rule.onNodeWithText("Client Loan Records (1)").assertExists()
        rule.onNodeWithText("Record Repayment").performClick()
        rule.onNodeWithText("Remaining Balance: ₦11,000.00").assertExists()
        rule.onNodeWithText("Repayment Amount (₦)").performTextInput("4000")
        rule.onNodeWithText("Confirm").performClick()

        // The write is asynchronous, so the stored loan is polled; the status stays DISBURSED
        // because 4,000 of 11,000 leaves 7,000 unpaid.
        rule.waitUntil(5_000) { stored("l1").amountRepaid == 4000.0 }
        assertEquals(LoanStatus.DISBURSED, stored("l1").status)
        val types = runBlocking { Firebase.firestore.collection("transactions").whereEqualTo("customerId", "c1").get().await().documents.map { it.getString("type") } }
        assertEquals(listOf("LOAN_REPAYMENT"), types)
        // 11,000 repayable minus 4,000 repaid gives the 7,000 outstanding balance.
        rule.waitUntil(5_000) { viewModel.agentLoanBalance.value == 7000.0 }
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Repaid: ₦4,000.00 / ₦11,000.00").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun aZeroRepaymentKeepsTheDialogOpenAndBackLeaves() {
        rule.onNodeWithText("Record Repayment").performClick()
        rule.onNodeWithText("Confirm").performClick()
        rule.onNodeWithText("Record Loan Repayment").assertExists()
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("Record Loan Repayment").assertDoesNotExist()
        // Zero tolerance: the stored amount must be exactly 0, showing the refused repayment wrote
        // nothing.
        assertEquals(0.0, stored("l1").amountRepaid, 0.0)

        rule.onNodeWithContentDescription("Back").performClick()
        assertTrue(backPressed)
    }
}
