/*
 * Robolectric tests of ContributionSpreadsheetScreen that use real repository writes and Firestore
 * listeners. setUp registers one customer under agent_1 and derives the sheet id that saveSheet
 * stores. A typical test saves a tracker, calls open to load the customer into the view model
 * before composing, then drives dialogs through the helpers. It then waits up to five seconds on
 * view model flows or stored documents. printer pairs a shadow Bluetooth device and returns a
 * stream of the bytes the app writes to it, which receipt reads back as text.
 */
package com.dratabex.myapplication.agent.sheet

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.os.Binder
import android.telephony.SmsManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import com.dratabex.myapplication.data.model.ContributionSheet
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.data.model.Loan
import com.dratabex.myapplication.data.model.LoanStatus
import com.dratabex.myapplication.data.model.TransactionType
import com.dratabex.myapplication.data.model.UserAccount
import com.dratabex.myapplication.data.model.UserRole
import com.dratabex.myapplication.data.repository.ContributionRepository
import com.dratabex.myapplication.data.repository.CustomerRepository
import com.dratabex.myapplication.data.repository.LoanRepository
import com.dratabex.myapplication.data.service.PosPrinterService
import com.dratabex.myapplication.ui.agent.AgentViewModel
import com.dratabex.myapplication.ui.agent.ContributionSpreadsheetScreen
import com.dratabex.myapplication.ui.customer.CustomerActivateScreen
import com.android.internal.telephony.ISms
import com.google.firebase.FirebaseApp
import com.google.firebase.Firebase
import com.google.firebase.firestore.firestore
import java.io.InputStream
import java.util.Calendar
import java.util.UUID
import kotlinx.coroutines.flow.first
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowServiceManager

@RunWith(RobolectricTestRunner::class)
// Wider than 320dp freezes a dialog holding a text field (robolectric#8460).
@Config(qualifiers = "w320dp-h1800dp")
class ContributionSpreadsheetScreenTest {

    /**
     * An activity-backed rule, so tests can reach compose.activity for its SmsManager; setContent
     * may be called once per test.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val year = Calendar.getInstance().get(Calendar.YEAR)
    /**
     * Calendar.MONTH is zero-based, so 1 is added; year and month pick the current period for both
     * the stored sheet and open.
     */
    private val month = Calendar.getInstance().get(Calendar.MONTH) + 1
    /**
     * This file's own agent, with uid agent_1.
     */
    private val agent = UserAccount(uid = "agent_1", fullName = "Ada Agent", role = UserRole.AGENT)
    private lateinit var customer: Customer
    private lateinit var sheetId: String
    private lateinit var vm: AgentViewModel

    @Before
    fun setUp() {
        FirebaseApp.clearInstancesForTest()
        customer = runBlocking {
            CustomerRepository().registerCustomer(
                Customer(agentId = "agent_1", agentName = "Ada Agent", fullName = "Bola Saver", phone = "08030000001", dailyContributionAmount = 500.0)
            ).getOrThrow()
        }
        // Sheet index 1 of account acc_<id>_1, the same accountId saveSheet stores. For customer
        // id c1 in month 3 it reads c1_<year>_3_1_acc_c1_1.
        sheetId = "${customer.id}_${year}_${month}_1_acc_${customer.id}_1"
        vm = AgentViewModel()
    }

    /**
     * Stores the current month's first tracker, with a daily rate of 500 unless one is given, and
     * throws if the write fails.
     */
    private fun saveSheet(pastSavings: Double = 0.0, rate: Double = 500.0) = runBlocking {
        ContributionRepository().createNewContributionSheet(
            ContributionSheet(
                id = sheetId, customerId = customer.id, accountId = "acc_${customer.id}_1", agentId = "agent_1",
                year = year, month = month, sheetIndex = 1, title = "Contribution 1", dailyRate = rate, pastSavings = pastSavings
            )
        ).getOrThrow()
    }

    // A paired printer saved as the selected one; the stream gives what it receives
    private fun printer(): InputStream {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(printer))
        // Saved as the selected printer, so the app has a chosen printer when it prints a receipt.
        PosPrinterService.saveSelectedPrinterMac(app, printer.address)
        return shadowOf(printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).outputStreamSink
    }

    private fun receipt(sink: InputStream): String {
        // Waits for the first bytes, then gives later writes 200 ms to arrive. Only the bytes
        // available at that moment are read and decoded as UTF-8.
        compose.waitUntil(5_000) { sink.available() > 0 }
        Thread.sleep(200)
        return ByteArray(sink.available()).also { sink.read(it) }.toString(Charsets.UTF_8)
    }

    /**
     * The current stored copy of this test's customer; single fails if it is missing.
     */
    private fun storedCustomer() = runBlocking { CustomerRepository().getCustomersForAgent("agent_1").first() }.single { it.id == customer.id }

    private fun open(user: UserAccount = agent) {
        // Loading starts before setContent. The wait needs both the all-time sheets listener and
        // the selected account before a test touches the screen.
        vm.selectCustomerAndLoadSheet(customer, year, month)
        compose.setContent { ContributionSpreadsheetScreen(vm, user, user.uid, onBack = {}) }
        compose.waitUntil(5_000) { vm.allTimeCustomerSheets.value.isNotEmpty() && vm.selectedAccount.value != null }
    }

    /**
     * Needs a node that both shows the label and accepts text, so a title or button with the same
     * words is not chosen.
     */
    private fun type(label: String, text: String) =
        compose.onNode(hasText(label) and hasSetTextAction()).performTextInput(text)

    private fun storedSheets() = runBlocking { ContributionRepository().getCustomerSheetsOnce(customer.id) }
    /**
     * All stored loans, narrowed to this customer.
     */
    private fun storedLoans() = runBlocking { LoanRepository().getAllLoans().first() }.filter { it.customerId == customer.id }

    /**
     * Opens the deposit dialog and enters the same amount in both fields, since the dialog refuses
     * mismatched entries.
     */
    private fun deposit(amount: String) {
        compose.onNodeWithText("Record Deposit").performClick()
        type("Amount (₦)", amount)
        type("Confirm Amount (₦)", amount)
        compose.onNodeWithText("Record").performClick()
    }

    @Test
    fun depositFromDialogUpdatesSheetTransactionsTotalsAndPrintsReceipt() {
        // SmsManager asks the telephony service for its subscription before ShadowSmsManager records the text.
        ShadowServiceManager.addBinderService("isms", ISms::class.java, object : ISms.Default() { override fun asBinder() = Binder() })
        val sink = printer()
        saveSheet()
        open()

        // At 500 a day, 1000 fills two days.
        deposit("1000")
        compose.waitUntil(5_000) { vm.activeSheet.value?.daysCollectedCount() == 2 }
        // The first deposit on a tracker is charged one day's rate.
        assertEquals(listOf(500.0, 500.0), storedSheets().single().daysPaid.values.toList())
        compose.waitUntil(5_000) { vm.customerTransactions.value.any { it.type == TransactionType.CONTRIBUTION && it.amount == 1000.0 } }
        // Alongside the 1000 contribution, the history gets a 500 charge, so the net is 1000 - 500
        // = 500.
        assertTrue(vm.customerTransactions.value.any { it.type == TransactionType.CHARGES_DEDUCTION && it.amount == 500.0 })
        compose.onNodeWithText("₦1,000.00").assertExists()
        compose.waitUntil(5_000) { compose.onAllNodesWithTextCount("₦500.00") >= 2 }

        val receipt = receipt(sink)
        // The receipt writes amounts with N where the screen uses ₦.
        assertTrue(receipt, receipt.contains("Customer: Bola Saver") && receipt.contains("Contributed Amt: N1000"))
        // The net balance includes this deposit
        assertTrue(receipt, receipt.contains("Net Balance: N500"))

        val sms = shadowOf(compose.activity.getSystemService(SmsManager::class.java))
        // Accepts either a multipart or a single-part send, whichever the message needed.
        val sentTo = sms.lastSentMultipartTextMessageParams?.destinationAddress ?: sms.lastSentTextMessageParams?.destinationAddress
        assertEquals("08030000001", sentTo)
    }

    @Test
    fun receiptShowsTheTrackersDailyRate() {
        val sink = printer()
        saveSheet(rate = 200.0)
        open()
        deposit("1000")
        val receipt = receipt(sink)
        assertTrue(receipt, receipt.contains("Daily Contribution Amt: N200") && receipt.contains("Contributed Amt: N1000"))
    }

    /**
     * Trace: an empty dialog and then 0 in both fields each give the greater-than-zero error.
     * Typing 5 into the first field appends to make 05 against 0, which gives the mismatch error.
     * Nothing may reach the sheet or the history.
     */
    @Test
    fun blankZeroOrMismatchedAmountIsRefused() {
        saveSheet()
        open()
        compose.onNodeWithText("Record Deposit").performClick()
        compose.onNodeWithText("Record").performClick()
        compose.onNodeWithText("Enter an amount greater than zero").assertExists()
        type("Amount (₦)", "0")
        type("Confirm Amount (₦)", "0")
        compose.onNodeWithText("Record").performClick()
        compose.onNodeWithText("Enter an amount greater than zero").assertExists()
        compose.onNode(hasText("Amount (₦)") and hasSetTextAction()).performTextInput("5")
        compose.onNodeWithText("Record").performClick()
        compose.onNodeWithText("The amounts do not match").assertExists()
        compose.waitForIdle()
        assertTrue(storedSheets().single().daysPaid.isEmpty())
        assertTrue(vm.customerTransactions.value.isEmpty())
    }

    @Test
    fun overfillCompletesTrackerAndOpensTheNext() {
        val sink = printer()
        saveSheet()
        open()
        deposit((31 * 500 + 1000).toString())

        compose.waitUntil(5_000) { vm.activeSheet.value?.title == "Contribution 2" }
        // Sorted by sheetIndex so index 0 is the filled tracker.
        val sheets = storedSheets().sortedBy { it.sheetIndex }
        assertEquals(31, sheets[0].daysCollectedCount())
        assertEquals(2, sheets[1].daysCollectedCount())
        assertTrue(sheets[1].isActive)
        assertEquals(2, vm.activeSheet.value?.daysCollectedCount())
        // One receipt for the whole deposit; the net balance counts both trackers
        val receipt = receipt(sink)
        assertTrue(receipt, receipt.contains("Contributed Amt: N16500") && receipt.contains("Net Balance: N15,500"))
    }

    @Test
    fun listenersOfACustomerStopWhenAnotherIsSelectedOrTheUserLogsOut() {
        saveSheet()
        open()
        val other = runBlocking { CustomerRepository().registerCustomer(Customer(agentId = "agent_1", fullName = "Chidi Other")).getOrThrow() }
        vm.selectCustomerAndLoadSheet(other, year, month)
        compose.waitUntil(5_000) { vm.selectedAccount.value?.customerId == other.id }
        // The old customer's listener, if still attached, would deliver this write.
        runBlocking { Firebase.firestore.collection("contribution_sheets").document(sheetId).update("pastSavings", 100.0).await() }
        compose.waitForIdle()
        assertTrue(vm.allTimeCustomerSheets.value.isEmpty())
        vm.clearStateOnLogout()
        runBlocking { ContributionRepository().createNewContributionSheet(ContributionSheet(id = "other_1", customerId = other.id)).getOrThrow() }
        compose.waitForIdle()
        assertTrue(vm.allTimeCustomerSheets.value.isEmpty())
    }

    @Test
    fun closingATrackerKeepsTheRatesOfOpenTrackersOfOtherMonths() {
        saveSheet()
        runBlocking { ContributionRepository().createNewContributionSheet(ContributionSheet(id = "older", customerId = customer.id, agentId = "agent_1", year = year - 1, month = month, sheetIndex = 1, dailyRate = 300.0)).getOrThrow() }
        open()
        vm.closeContributionSheet(vm.activeSheet.value!!, customer, "agent_1")
        compose.waitUntil(5_000) { storedCustomer().activeRates == listOf(300.0) }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths: the long sheet id beside the Close button
    fun adminClosesAndReopensTracker() {
        saveSheet()
        open(UserAccount(uid = "admin_1", role = UserRole.ADMIN))
        deposit("1000")
        compose.waitUntil(5_000) { vm.activeSheet.value?.daysCollectedCount() == 2 }
        // assertIsDisplayed fails if the Close button is laid out off screen beside the long sheet
        // id.
        compose.onNodeWithText("Close").assertIsDisplayed().performTouchInput { click() }
        compose.onAllNodes(isSelectable())[1].performClick()
        compose.onNodeWithText("Close Tracker").performClick()
        compose.waitUntil(5_000) { !storedSheets().single().isActive }
        assertEquals("PERMANENT", storedSheets().single().closeType)
        compose.onNodeWithText("Tracker Closed").assertExists()
        // Closing writes the customer back without losing the deposit's time
        assertTrue(storedCustomer().lastContributionTimestamp > 0)

        compose.onNodeWithText("Reopen").performClick()
        compose.onNodeWithText("Reopen Tracker").performClick()
        compose.waitUntil(5_000) { storedSheets().single().isActive }
        compose.waitUntil(5_000) { vm.activeSheet.value?.isActive == true }
        compose.onNodeWithText("Record Deposit").assertExists()
    }

    @Test
    fun codeFromTheCustomerProfileActivatesTheCustomer() {
        saveSheet()
        var activating by mutableStateOf(false)
        var created = false
        vm.selectCustomerAndLoadSheet(customer, year, month)
        compose.setContent {
            if (activating) CustomerActivateScreen(viewModel(), onAccountCreated = { created = true }, onBackToLogin = {})
            else ContributionSpreadsheetScreen(vm, agent, agent.uid, onBack = {})
        }
        compose.onNodeWithContentDescription("Customer profile").performClick()
        compose.onNodeWithText("Activation / Reset Code").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Code for Bola Saver: ", substring = true)).fetchSemanticsNodes().size == 1 }
        // Text holds a list of annotated strings. The code is the last space-separated word of the
        // single entry, so "Code for Bola Saver: X" gives X.
        val shown = compose.onNodeWithText("Code for Bola Saver: ", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text]
        compose.onNodeWithText("OK").performClick()

        activating = true
        type("Phone number", "08030000001")
        type("Code", shown.single().text.substringAfterLast(" "))
        type("New password", "cust-pass")
        compose.onNodeWithText("Activate Account").performClick()
        compose.waitUntil(5_000) { created }
    }

    @Test
    fun agentRequestsReopenOfClosedTracker() {
        saveSheet()
        runBlocking { Firebase.firestore.collection("contribution_sheets").document(sheetId).update("isActive", false).await() }
        open()
        compose.onNodeWithText("Request reopen").performClick()
        compose.waitUntil(5_000) { storedLoans().any { it.isReopenRequest && it.targetSheetId == sheetId } }
        compose.onNodeWithText("Reopen Requested").assertExists()
    }

    @Test
    fun repaymentFromNetBalanceDeductsSavingsAndRefusesMoreThanTheBalance() {
        saveSheet(pastSavings = 3000.0)
        runBlocking {
            Firebase.firestore.collection("loans").document("loan_1").set(
                Loan(id = "loan_1", customerId = customer.id, customerName = customer.fullName, agentId = "agent_1",
                    principalAmount = 2000.0, totalRepayable = 2000.0, status = LoanStatus.DISBURSED, disbursementTimestamp = 1L).toMap()
            ).await()
        }
        open(UserAccount(uid = customer.id, role = UserRole.CUSTOMER))
        // Nothing has been repaid yet, so the balance is the full 2000.
        compose.waitUntil(5_000) { vm.customerLoanBalance.value == 2000.0 }

        compose.onNodeWithText("Repay").performClick()
        compose.onNodeWithText("💳 Customer Available Net Balance").performClick()
        type("Amount (₦)", "5000")
        compose.onNodeWithText("Confirm Repayment").performClick()
        compose.waitForIdle()
        // The refused attempt leaves the loan untouched.
        assertEquals(0.0, storedLoans().single().amountRepaid, 0.0)

        compose.onNodeWithText("Repay").performClick()
        compose.onNodeWithText("💳 Customer Available Net Balance").performClick()
        type("Amount (₦)", "1500")
        compose.onNodeWithText("Confirm Repayment").performClick()
        compose.waitUntil(5_000) { storedLoans().single().amountRepaid == 1500.0 }
        assertEquals(1500.0, storedSheets().single().calculateMonthlyPayoutSavings(), 0.001)
        compose.waitUntil(5_000) { vm.customerTransactions.value.any { it.type == TransactionType.LOAN_REPAYMENT && it.note.contains("net balance") } }
    }

    @Test
    fun loanRequestAppearsInCustomerLoans() {
        saveSheet()
        open()
        compose.onNodeWithText("Options").performClick()
        compose.onNodeWithText("Request Loan").performClick()
        type("Amount (₦)", "20000")
        compose.onNodeWithText("Submit").performClick()
        compose.waitUntil(5_000) { vm.customerAllLoans.value.any { it.principalAmount == 20000.0 && it.status == LoanStatus.PENDING && !it.isWithdrawal } }
        assertEquals(1, storedLoans().size)
        vm.requestLoanForCustomer(customer, agent.uid, 1000.0, interestPercent = 10.0)
        compose.waitUntil(5_000) { storedLoans().any { it.totalRepayable == 1100.0 } }
    }

    @Test
    fun adminQuickSaveAndDeleteChangeTheStoredSheet() {
        saveSheet()
        open(UserAccount(uid = "admin_1", role = UserRole.ADMIN))
        deposit("1500")
        compose.waitUntil(5_000) { storedSheets().single().calculateMonthlyTotal() == 1500.0 }

        compose.onNodeWithText("Save").performClick()
        type("Amount (₦)", "2000")
        compose.onNodeWithText("Add Savings").performClick()
        compose.waitUntil(5_000) { storedSheets().single().pastSavings == 2000.0 }

        compose.onNodeWithText("Delete").performClick()
        type("Amount (₦)", "500")
        compose.onNodeWithText("Delete Amount").performClick()
        compose.waitUntil(5_000) { storedSheets().single().calculateMonthlyTotal() == 1000.0 }
    }

    @Test
    fun newAccountFromSwitcherKeepsTypedTitleAndOpensItsTracker() {
        saveSheet()
        open()
        compose.onNodeWithText("Main").performClick()
        compose.onNodeWithText("Create New Account").performClick()
        type("Account Title", "School Fees")
        compose.onNodeWithText("Create").performClick()

        compose.waitUntil(5_000) { vm.selectedAccount.value?.accountTitle == "School Fees" }
        val accountId = vm.selectedAccount.value!!.id
        assertEquals("School Fees", accountTitle(accountId))
        compose.waitUntil(5_000) { storedSheets().any { it.accountId == accountId && it.isActive } }

        // A view model that has not loaded the accounts yet takes the next free id
        AgentViewModel().createNewCustomerAccount(customer, "agent_1", "Rent", 300.0, year, month)
        compose.waitUntil(5_000) { accountTitle("acc_${customer.id}_3") == "Rent" }
        assertEquals("Main Account", accountTitle("acc_${customer.id}_1"))
    }

    /**
     * Reads the stored title, which is null while the document is missing, so the waits keep
     * polling.
     */
    private fun accountTitle(id: String) = runBlocking { Firebase.firestore.collection("customer_accounts").document(id).get().await() }.getString("accountTitle")

    @Test
    fun balanceBreakdownShowsTheTrackerEquationAndFiltersByType() {
        saveSheet()
        open()
        deposit("1000")
        compose.waitUntil(5_000) { vm.customerTransactions.value.size >= 2 }
        compose.onNodeWithContentDescription("Balance breakdown").performClick()
        compose.onNodeWithText("Monthly Net Balance Summary:").assertExists()
        compose.onNodeWithText("-₦500.00").assertExists()
        compose.onNodeWithText("2 transaction(s)").assertExists()
        compose.onNodeWithText("Type").performClick()
        // hasClickAction picks the filter menu entry rather than other text reading Charges.
        compose.onNode(hasText("Charges") and hasClickAction()).performClick()
        compose.onNodeWithText("Filtered Net Balance Equation Summary:").assertExists()
        compose.onNodeWithText("1 transaction(s)").assertExists()
    }

    /**
     * Counts matches without asserting, so it can be used in a waitUntil condition.
     */
    private fun androidx.compose.ui.test.junit4.AndroidComposeTestRule<*, *>.onAllNodesWithTextCount(text: String) =
        onAllNodes(hasText(text)).fetchSemanticsNodes().size
}
