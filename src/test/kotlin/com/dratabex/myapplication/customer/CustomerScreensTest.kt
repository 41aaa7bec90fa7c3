/*
 * Drives the customer dashboard and the profile screen through Compose UI actions under
 * Robolectric. Firestore data is seeded directly with put and read back with doc, and both block
 * on the returned task. Repository calls that need main-looper delivery go through a local onMain,
 * which keeps draining the looper until the call finishes. The tests cover showing sheets, loans
 * and transactions, linking a customer to its auth uid, and stopping updates after logout. They
 * also cover profile edits, password-change validation and its effect on later sign-ins, and
 * printing a test receipt to a selected Bluetooth printer.
 */
package com.dratabex.myapplication.customer

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.dratabex.myapplication.data.model.ContributionSheet
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.data.model.Loan
import com.dratabex.myapplication.data.model.LoanStatus
import com.dratabex.myapplication.data.model.TransactionRecord
import com.dratabex.myapplication.data.model.UserAccount
import com.dratabex.myapplication.data.model.UserRole
import com.dratabex.myapplication.data.repository.AuthRepository
import com.dratabex.myapplication.data.repository.CustomerRepository
import com.dratabex.myapplication.data.service.PosPrinterService
import com.dratabex.myapplication.ui.agent.AgentViewModel
import com.dratabex.myapplication.ui.customer.CustomerDashboardScreen
import com.dratabex.myapplication.ui.customer.CustomerViewModel
import com.dratabex.myapplication.ui.profile.ProfileScreen
import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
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
import org.robolectric.shadows.ShadowBluetoothDevice
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class CustomerScreensTest {
    @get:Rule val rule = createComposeRule()

    private val customerUser = UserAccount(uid = "cust_uid", fullName = "Ada Obi", phone = "08031112222", role = UserRole.CUSTOMER)

    @Before fun setUp() = FirebaseApp.clearInstancesForTest()

    /**
     * Writes a whole document synchronously by blocking until the set task completes.
     */
    private fun put(collection: String, id: String, data: Map<String, Any?>) =
        runBlocking { Firebase.firestore.collection(collection).document(id).set(data).await() }

    /**
     * Returns the document's field map, or null when the document does not exist.
     */
    private fun doc(collection: String, id: String) =
        runBlocking { Firebase.firestore.collection(collection).document(id).get().await().data }

    /** Runs a suspending call on the main thread, where the stand-in's task listeners are delivered. */
    private fun <T> onMain(block: suspend () -> T): T {
        var result: Result<T>? = null
        CoroutineScope(Dispatchers.Main).launch { result = runCatching { block() } }
        // Unlike a single drain, this loops until the block has set result, so calls that need
        // several looper passes still finish.
        while (result == null) shadowOf(Looper.getMainLooper()).idle()
        return result!!.getOrThrow()
    }

    /**
     * Polls for up to 10 seconds until any node contains the text as a substring.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Replaces rather than appends, so typing into a field twice leaves only the second value.
     */
    private fun type(label: String, text: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    /**
     * Each call creates a new AgentViewModel by default and a new CustomerViewModel.
     */
    private fun profile(user: UserAccount, agentViewModel: AgentViewModel = AgentViewModel()) =
        rule.setContent { ProfileScreen(currentUser = user, agentViewModel = agentViewModel, onLogout = {}, customerViewModel = CustomerViewModel()) }

    @Test fun dashboardLinksTheCustomerAndShowsSheetsLoansAndTransactions() {
        // The customer shares the signed-in user's phone but has no authUid; the dashboard is
        // expected to link them.
        put("customers", "c1", Customer(id = "c1", fullName = "Ada Obi", phone = "08031112222").toMap())
        put("contribution_sheets", "c1_2025_3_1", ContributionSheet(id = "c1_2025_3_1", customerId = "c1", year = 2025, month = 3,
            dailyRate = 500.0, daysPaid = mapOf("1" to 500.0, "2" to 500.0), daysPayoutAllocated = mapOf("1" to 500.0, "2" to 500.0)).toMap())
        put("loans", "l1", Loan(id = "l1", customerId = "c1", principalAmount = 2000.0, totalRepayable = 2400.0, amountRepaid = 600.0,
            status = LoanStatus.DISBURSED).toMap())
        put("transactions", "t1", TransactionRecord(id = "t1", customerId = "c1", amount = 750.0, note = "Contribution deposit").toMap())
        var loggedOut = false
        val customerViewModel = CustomerViewModel()
        rule.setContent { CustomerDashboardScreen(customerUser, customerViewModel, AgentViewModel()) { loggedOut = true } }

        waitFor("Contribution 1 • 3/2025")
        rule.onNodeWithText("₦1,000.00").assertExists()      // net savings of the sheet
        // The loan balance is totalRepayable minus amountRepaid: 2400 minus 600 is 1800.
        rule.onNodeWithText("₦1,800.00").assertExists()      // loan balance
        // Showing the dashboard wrote the user's uid into the customer document.
        assertEquals("cust_uid", doc("customers", "c1")?.get("authUid"))
        rule.onNodeWithContentDescription("Logout").performClick()
        assertTrue(loggedOut)
        // Scrolls the list until the transaction note is in view, which fails if that transaction
        // was never shown.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Contribution deposit"))

        customerViewModel.clearDataOnLogout() // as signing out does
        // A transaction added after clearing data must not show up.
        put("transactions", "t2", TransactionRecord(id = "t2", customerId = "c1", amount = 500.0).toMap())
        rule.waitForIdle()
        // The transactions list stays empty, so clearDataOnLogout also stops updates from
        // arriving.
        assertTrue(customerViewModel.transactions.value.isEmpty())
    }

    @Test fun editingTheProfileSavesIt() {
        // authUid is already set, so the profile finds this customer without linking.
        put("customers", "c1", Customer(id = "c1", fullName = "Ada Obi", phone = "08031112222", authUid = "cust_uid").toMap())
        profile(customerUser)
        // "Daily Rate" appears once the customer record has loaded into the profile.
        waitFor("Daily Rate")
        rule.onNodeWithContentDescription("Edit Profile").performClick()
        type("Full Name", "Ada Bello")
        type("Bank Name", "First Bank")
        rule.onNodeWithText("Save Changes").performClick()
        // The save is asynchronous, so the test polls Firestore until the new name arrives.
        rule.waitUntil(10_000) { doc("customers", "c1")?.get("fullName") == "Ada Bello" }
        assertEquals("First Bank", doc("customers", "c1")?.get("bankName"))
    }

    private fun changePassword(newPassword: String) {
        rule.onNodeWithText("Change").performClick()
        // "abc12" has 5 characters, below the 6-character minimum, so the warning shows and the
        // button stays disabled.
        type("New Password", "abc12")
        type("Confirm New Password", "abc12")
        rule.onNodeWithText("⚠️ New password must be at least 6 characters.").assertExists()
        rule.onNodeWithText("Update Password").assertIsNotEnabled()
        type("New Password", newPassword)
        // Confirmation differs by one character, so the mismatch warning shows and the button
        // stays disabled.
        type("Confirm New Password", newPassword + "x")
        rule.onNodeWithText("⚠️ Passwords do not match.").assertExists()
        rule.onNodeWithText("Update Password").assertIsNotEnabled()
        type("Confirm New Password", newPassword)
        // The button is enabled only when both fields match and meet the length rule.
        rule.onNodeWithText("Update Password").assertIsEnabled().performClick()
        waitFor("Your password has been changed successfully.")
    }

    @Test fun customerPasswordChangeIsUsedByTheNextSignIn() {
        val auth = AuthRepository()
        // Registers, activates and signs in a real customer through the repository, so the
        // password change has an account to act on.
        val customer = onMain { CustomerRepository().registerCustomer(Customer(fullName = "Ada Obi", phone = "08031112222")) }.getOrThrow()
        val code = onMain { auth.generateActivationCode(customer.id) }.getOrThrow()
        onMain { auth.activateCustomerAccount(customer.phone, code, "first-pass") }.getOrThrow()
        val user = onMain { auth.loginCustomer(customer.phone, "first-pass") }.getOrThrow()
        profile(user)
        waitFor("Daily Rate")

        changePassword("second-pass")
        assertTrue(onMain { auth.loginCustomer(customer.phone, "second-pass") }.isSuccess)
        // The old password no longer works after the change.
        assertTrue(onMain { auth.loginCustomer(customer.phone, "first-pass") }.isFailure)
    }

    @Test fun staffPasswordChangeReachesTheStaffAccount() {
        // Creates the auth account directly, then writes its users document with the same uid so
        // that login finds a profile.
        val account = FirebaseAuth.createAccount("agent@field.example", "agent-pass")
        put("users", account.uid, UserAccount(uid = account.uid, email = "agent@field.example", fullName = "Field Agent",
            role = UserRole.AGENT, businessId = "biz1", password = "agent-pass").toMap())
        val user = onMain { AuthRepository().login("agent@field.example", "agent-pass") }.getOrThrow()
        profile(user)

        changePassword("agent-pass-2")
        assertTrue(onMain { AuthRepository().login("agent@field.example", "agent-pass-2") }.isSuccess)
        // The change also updates the password field kept in the users document.
        assertEquals("agent-pass-2", doc("users", account.uid)?.get("password"))
        // A staff password change creates no customer document.
        assertTrue(runBlocking { Firebase.firestore.collection("customers").get().await() }.documents.isEmpty())
    }

    @Test fun testReceiptReachesTheChosenBondedPrinter() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Grants Bluetooth permissions so the profile can read the list of bonded devices.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(printer).setName("POS-58")
        // Makes the named device the adapter's only bonded device, so it is the single selectable
        // entry.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(printer))
        profile(UserAccount(uid = "agent1", fullName = "Jane Field", role = UserRole.AGENT))

        rule.onNodeWithText("Receipt Printer").performClick()
        // Selects the only listed device.
        rule.onNode(isSelectable()).performClick()
        // The selection is saved, and PosPrinterService reads it back by MAC address.
        assertEquals("00:11:22:33:44:55", PosPrinterService.getSelectedPrinterMac(app))
        rule.onNodeWithText("Print Test Receipt").performClick()

        // The test reads the bytes the print job wrote from the shadow socket's output sink.
        val sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).outputStreamSink
        val printed = StringBuilder()
        val end = System.currentTimeMillis() + 5_000
        // Polls for up to 5 seconds, appending whatever bytes are available and sleeping 10 ms
        // when none are, until the agent line appears in upper case.
        while ("AGENT: JANE FIELD" !in printed && System.currentTimeMillis() < end) {
            if (sink.available() > 0) printed.append(String(ByteArray(sink.available()).also { sink.read(it) })) else Thread.sleep(10)
        }
        // On failure, the assertion message shows what was printed.
        assertTrue(printed.toString(), "AGENT: JANE FIELD" in printed)
    }
}
