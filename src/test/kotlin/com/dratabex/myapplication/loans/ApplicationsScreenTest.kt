/*
 * Exercises the loan workflow shared by ApplicationsScreen and AgentLoansScreen over business
 * biz1: an admin approves or rejects requests, approval is refused without savings headroom, an
 * agent disburses and an SMS goes to the customer, filter tabs count and list loans, and a long
 * press opens the customer. The mutable screen state lets one composition switch between the two
 * screens while both use the same AdminViewModel and AgentViewModel. setUp installs an SMS
 * manager, creates the admin through Firebase Auth so it has a real uid, and stores both users and
 * the customer; each test then writes its savings and loans before calling show.
 */
package com.dratabex.myapplication.loans

import android.app.Application
import android.content.Context
import android.telephony.SmsManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import com.dratabex.myapplication.data.model.ContributionSheet
import com.dratabex.myapplication.data.put
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.data.model.Loan
import com.dratabex.myapplication.data.model.LoanStatus
import com.dratabex.myapplication.data.model.UserAccount
import com.dratabex.myapplication.data.model.UserRole
import com.dratabex.myapplication.data.repository.LoanRepository
import com.dratabex.myapplication.ui.admin.AdminViewModel
import com.dratabex.myapplication.ui.agent.AgentLoansScreen
import com.dratabex.myapplication.ui.agent.AgentViewModel
import com.dratabex.myapplication.ui.applications.ApplicationsScreen
import com.dratabex.myapplication.ui.customer.CustomerViewModel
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowToast

/** The Applications tab hosted on the stand-in over business "biz1"; the agent's loans screen takes over to disburse. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1800dp")
class ApplicationsScreenTest {
    @get:Rule val rule = createComposeRule()

    /**
     * Its uid and business tie it to the customer, sheet and loans written by the helpers below.
     */
    private val agent = UserAccount(uid = "agent1", email = "bola@biz.example", fullName = "Bola Agent", role = UserRole.AGENT, businessId = "biz1")
    /**
     * Filled in setUp from the uid Firebase Auth returns, so approvals can be checked against
     * approvedByAdminId.
     */
    private lateinit var admin: UserAccount
    private val customer = Customer(id = "c1", businessId = "biz1", agentId = "agent1", agentName = "Bola Agent",
        accountNumber = "ACC-100001", fullName = "Ada Obi", phone = "08030000001")
    private lateinit var adminViewModel: AdminViewModel
    private lateinit var agentViewModel: AgentViewModel
    /**
     * Compose state, so assigning it from a test or from the loans screen's onBack swaps which
     * screen the composition shows.
     */
    private var screen by mutableStateOf("applications")
    /**
     * Customers passed to onSelectCustomer, in call order.
     */
    private val opened = mutableListOf<Customer>()

    // The device's SIM: a manager bound to subscription 1, so dividing a message asks no radio service.
    private val smsManager = SmsManager.getSmsManagerForSubscriptionId(1)

    @Before fun setUp() {
        FirebaseApp.clearInstancesForTest()
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Makes the application context hand out this manager for SMS_SERVICE, so messages the app
        // sends can be read back from its shadow.
        Shadow.extract<ShadowContextImpl>(app.baseContext).setSystemService(Context.SMS_SERVICE, smsManager)
        val adminUid = runBlocking { Firebase.auth.createUserWithEmailAndPassword("grace@biz.example", "grace-pass-1").await().user!!.uid }
        admin = UserAccount(uid = adminUid, email = "grace@biz.example", fullName = "Grace Admin", role = UserRole.BUSINESS_ADMIN, businessId = "biz1")
        listOf(admin, agent).forEach { put("users", it.uid, it.toMap()) }
        put("customers", customer.id, customer.toMap())
        adminViewModel = AdminViewModel()
        agentViewModel = AgentViewModel()
    }

    /**
     * Writes the customer's contribution sheet with the given past savings, the figure the loan
     * limit starts from (see the last test).
     */
    private fun savings(amount: Double) = put("contribution_sheets", "s1",
        ContributionSheet(id = "s1", businessId = "biz1", customerId = customer.id, agentId = agent.uid, pastSavings = amount).toMap())

    /**
     * Creates a pending request through LoanRepository on behalf of the agent; with these terms
     * the first test sees a 10,000 request carry 11,000 repayable.
     */
    private fun request(amount: Double): Loan =
        runBlocking { LoanRepository().requestLoan(customer.id, customer.fullName, agent.uid, amount, 10.0, 30).getOrThrow() }

    /**
     * Forces business, customer and agent, so every loan written this way belongs to this customer
     * whatever the passed copy holds.
     */
    private fun putLoan(loan: Loan) = put("loans", loan.id, loan.copy(businessId = "biz1", customerId = customer.id, agentId = agent.uid).toMap())

    /**
     * Reads the loan straight from Firestore; throws if the document is missing.
     */
    private fun stored(id: String): Loan = runBlocking {
        Loan.fromMap(id, Firebase.firestore.collection("loans").document(id).get().await().data!!)
    }

    private fun transactionTypes(): List<String?> = runBlocking {
        Firebase.firestore.collection("transactions").whereEqualTo("customerId", customer.id).get().await().documents.map { it.getString("type") }
    }

    /**
     * The compose rule accepts setContent only once per test; later changes to screen recompose
     * this content instead.
     */
    private fun show(user: UserAccount) = rule.setContent {
        when (screen) {
            "applications" -> ApplicationsScreen(user, adminViewModel, agentViewModel, onSelectCustomer = { opened += it },
                customerViewModel = CustomerViewModel())
            else -> AgentLoansScreen(agentViewModel, agent, onBack = { screen = "applications" })
        }
    }

    /**
     * substring lets callers match part of a node's text.
     */
    private fun waitForText(text: String, substring: Boolean = false) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(5_000) { condition() }

    @Test fun adminApprovesARequestAndTheAgentDisbursesItWithAnSms() {
        savings(20000.0)
        val loan = request(10000.0)
        show(admin)
        waitForText("Pending Approval (1)")

        rule.onNodeWithText("Approve Loan").performClick()
        // Approval is written asynchronously, so the stored status is polled rather than read
        // once.
        waitFor { stored(loan.id).status == LoanStatus.APPROVED }
        assertEquals(admin.uid, stored(loan.id).approvedByAdminId)
        rule.onNodeWithText("Approve Loan").assertDoesNotExist()

        screen = "loans"
        waitForText("Disburse Loan")
        // The approved but not yet disbursed loan already counts at its 11,000 repayable in the
        // agent's balance.
        assertEquals(11000.0, agentViewModel.agentLoanBalance.value, 0.0)
        rule.onNodeWithText("Disburse Loan").performClick()
        waitFor { stored(loan.id).status == LoanStatus.DISBURSED }
        waitFor { "LOAN_DISBURSEMENT" in transactionTypes() }
        waitForText("Record Repayment")

        // The shadow keeps the parameters of the latest multipart send; the parts are joined back
        // into the full message.
        val sms = shadowOf(smsManager).lastSentMultipartTextMessageParams
        assertEquals("08030000001", sms.destinationAddress)
        val text = sms.parts.joinToString("")
        // Amounts in the SMS appear as plain Double text such as 10000.0, without the grouping
        // used on the cards.
        assertTrue(text, text.startsWith("LOAN DISBURSED: Amount ₦10000.0") && text.contains("Total Repayable: ₦11000.0"))
    }

    @Test fun swipingAPendingRequestLeftRejectsIt() {
        savings(20000.0)
        val loan = request(5000.0)
        show(admin)
        waitForText("Pending Approval (1)")

        // The swipe targets the card's request-type line; a left swipe alone rejects the request,
        // with no further step.
        rule.onNodeWithText("Request Type: Loan Application").performTouchInput { swipeLeft() }
        waitFor { stored(loan.id).status == LoanStatus.REJECTED }
        waitForText("Pending Approval (0)")
        // Rejected loans stay listed under All Loans.
        rule.onNodeWithText("All Loans (1)").assertExists()
    }

    @Test fun approvalWithoutALoanLimitIsRefused() {
        // Zero past savings leaves nothing to cover the interest, so approval is refused with a
        // toast and the loan stays pending.
        savings(0.0)
        val loan = request(5000.0)
        show(admin)
        waitForText("Pending Approval (1)")

        rule.onNodeWithText("Approve Loan").performClick()
        rule.waitForIdle()
        assertEquals("Cannot approve: Customer has insufficient savings to cover interest.", ShadowToast.getTextOfLatestToast())
        assertEquals(LoanStatus.PENDING, stored(loan.id).status)
        rule.onNodeWithText("Approve Loan").assertExists()

        // Savings that a disbursed loan already takes leave no limit either, on the Pending tab too.
        putLoan(Loan(id = "d1", totalRepayable = 6000.0, status = LoanStatus.DISBURSED))
        // 5,000 of savings is below the 6,000 still owed on d1, so there is again no positive
        // limit.
        savings(5000.0)
        // Waiting for the tab count confirms the screen has picked up d1 before approval is tried.
        waitForText("Approved & Disbursed (1)")
        rule.onNodeWithText("Approve Loan").performClick()
        rule.waitForIdle()
        assertEquals(LoanStatus.PENDING, stored(loan.id).status)
    }

    @Test fun filterTabsCountAndShowTheirLoansAndALongPressOpensTheCustomer() {
        // One loan per status; p2 is marked as a withdrawal, so its card reads as a savings
        // payout.
        putLoan(Loan(id = "p1", customerName = "Pending One", principalAmount = 1000.0, status = LoanStatus.PENDING))
        putLoan(Loan(id = "p2", customerName = "Pending Two", principalAmount = 2000.0, status = LoanStatus.PENDING, isWithdrawal = true))
        putLoan(Loan(id = "a1", customerName = "Approved One", status = LoanStatus.APPROVED))
        putLoan(Loan(id = "d1", customerName = "Disbursed One", totalRepayable = 1100.0, amountRepaid = 100.0, status = LoanStatus.DISBURSED))
        putLoan(Loan(id = "r1", customerName = "Rejected One", status = LoanStatus.REJECTED))
        putLoan(Loan(id = "f1", customerName = "Repaid One", status = LoanStatus.REPAID))
        show(agent)
        // Pending counts p1 and p2, Approved & Disbursed counts a1 and d1, and All counts all six.
        waitForText("Pending Approval (2)")
        rule.onNodeWithText("Approved & Disbursed (2)").assertExists()
        rule.onNodeWithText("All Loans (6)").assertExists()

        // For each of the six names, asserts it is shown exactly when listed, so a card leaking
        // into the wrong tab fails as surely as a missing one.
        fun shown(vararg names: String) = listOf("Pending One", "Pending Two", "Approved One", "Disbursed One", "Rejected One", "Repaid One")
            .forEach { name -> assertEquals(name, name in names, rule.onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty()) }
        shown("Pending One", "Pending Two")
        rule.onNodeWithText("Request Type: Savings Payout Disbursement").assertExists()
        rule.onNodeWithText("Approved & Disbursed (2)").performScrollTo().performClick()
        rule.waitForIdle()
        shown("Approved One", "Disbursed One")
        rule.onNodeWithText("Repaid: ₦100.00 / ₦1,100.00").assertExists()
        rule.onNodeWithText("All Loans (6)").performScrollTo().performClick()
        rule.waitForIdle()
        shown("Pending One", "Pending Two", "Approved One", "Disbursed One", "Rejected One", "Repaid One")

        // A long press both reports the loan's customer, c1 because putLoan forces it, to
        // onSelectCustomer and selects it in the AgentViewModel.
        rule.onNodeWithText("Repaid One").performTouchInput { longClick() }
        assertEquals(listOf("c1"), opened.map { it.id })
        assertEquals("c1", agentViewModel.selectedCustomer.value?.id)
    }

    @Test fun loanLimitIsTheSheetSavingsLessTheCustomersOutstandingLoans() {
        val sheet = ContributionSheet(id = "s1", customerId = customer.id, pastSavings = 5000.0, chargesDeducted = 500.0)
        val loans = listOf(
            Loan(id = "1", customerId = customer.id, totalRepayable = 3000.0, status = LoanStatus.APPROVED),
            Loan(id = "2", customerId = customer.id, totalRepayable = 1000.0, amountRepaid = 500.0, status = LoanStatus.DISBURSED),
            Loan(id = "3", customerId = customer.id, principalAmount = 4000.0, totalRepayable = 4000.0, status = LoanStatus.PENDING),
            Loan(id = "4", customerId = customer.id, principalAmount = 4000.0, status = LoanStatus.DISBURSED, isWithdrawal = true),
            Loan(id = "5", customerId = "someone-else", totalRepayable = 9000.0, status = LoanStatus.DISBURSED)
        )
        // 5,000 savings less 500 charges is 4,500; less the 3,000 approved and the 500 still owed
        // on loan 2 leaves 1,000, so the pending request, the withdrawal and the other customer's
        // loan do not reduce it.
        assertEquals(1000L, agentViewModel.calculateCustomerMetrics(customer, sheet, 2025, 1, loans).loanLimit)
        val owing = loans + Loan(id = "6", customerId = customer.id, totalRepayable = 2000.0, status = LoanStatus.DISBURSED)
        // Another 2,000 owed takes 1,000 to -1,000, and the limit is reported as 0 rather than
        // negative.
        assertEquals(0L, agentViewModel.calculateCustomerMetrics(customer, sheet, 2025, 1, owing).loanLimit)
    }
}
