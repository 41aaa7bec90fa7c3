/*
 * Robolectric Compose tests of AgentDashboardScreen run against Firestore data that setUp seeds
 * through the top-level helpers customer, sheet, loan and tx, and then compose the screen once.
 * The seed gives agent1 three customers in different states and gives agent2 one customer. It also
 * adds two trackers, one loan and six transactions, chosen so each total and filter has a known
 * expected answer. The navigation callbacks append a key to navigated, so a test can check which
 * buttons fired and in what order. Each test acts through semantics finders and checks on-screen
 * text, the view model's state flows or the printer MAC saved through PosPrinterService.
 */
package com.dratabex.myapplication.agent.home

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.data.model.Loan
import com.dratabex.myapplication.data.model.LoanStatus
import com.dratabex.myapplication.data.model.TransactionRecord
import com.dratabex.myapplication.data.model.TransactionType
import com.dratabex.myapplication.data.service.PosPrinterService
import com.dratabex.myapplication.ui.agent.AgentDashboardScreen
import com.dratabex.myapplication.ui.agent.AgentViewModel
import com.google.firebase.FirebaseApp
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class AgentDashboardScreenTest {
    /**
     * The rule allows one setContent per test, and setUp makes that call, so every test works on
     * the screen composed there.
     */
    @get:Rule val rule = createComposeRule()

    private lateinit var viewModel: AgentViewModel
    private lateinit var ada: Customer
    private lateinit var chidi: Customer
    /**
     * Holds the callback keys in firing order; the navigation test compares the whole list, so an
     * extra or missing call fails it.
     */
    private val navigated = mutableListOf<String>()
    /**
     * One day in milliseconds, 86,400,000, used to date Dayo's registration 60 days back and t5 40
     * days back.
     */
    private val day = 24L * 60 * 60 * 1000

    @Before fun setUp() {
        // Resets the Firebase app instances before any helper below calls Firebase.firestore in
        // this test.
        FirebaseApp.clearInstancesForTest()
        // Read once so every "today" timestamp below is the same instant.
        val now = System.currentTimeMillis()
        // Ada paid today and has an open tracker; Chidi owes a loan and his tracker is closed; Dayo is inactive and old.
        ada = customer("Ada Obi", "08030000001") { copy(lastContributionTimestamp = now) }
        chidi = customer("Chidi Eze", "08030000002")
        customer("Dayo Ade", "08030000003") { copy(isActive = false, registrationDate = now - 60 * day) }
        // Belongs to agent2, so assertShown expects it never to appear.
        customer("Other Agent's", "08030000004", agentId = "agent2")
        sheet(ada, "s_ada", active = true)
        sheet(chidi, "s_chidi", active = false)
        // Chidi owes 1000 - 200 = 800 on a disbursed loan, and he is the only customer with a
        // loan, which matches the Owing chip showing only him.
        loan(Loan(id = "l1", customerId = chidi.id, agentId = agent.uid, totalRepayable = 1000.0, amountRepaid = 200.0, status = LoanStatus.DISBURSED))

        tx(TransactionRecord(id = "t1", customerId = ada.id, customerName = "Ada Obi", agentId = agent.uid, amount = 500.0, timestamp = now))
        tx(TransactionRecord(id = "t2", type = TransactionType.LOAN_REPAYMENT, customerId = chidi.id, customerName = "Chidi Eze", agentId = agent.uid, amount = 200.0, timestamp = now, note = "Cash Loan Repayment"))
        // Differs from t2 in its net-balance note and its missing customerName; the collections
        // test expects it counted in no total.
        tx(TransactionRecord(id = "t3", type = TransactionType.LOAN_REPAYMENT, customerId = chidi.id, agentId = agent.uid, amount = 100.0, timestamp = now, note = "Loan Auto-Repayment with net balance: ₦100"))
        tx(TransactionRecord(id = "t4", customerId = ada.id, agentId = agent.uid, amount = 1000.0, timestamp = now, note = "Contribution (Admin)"))
        // Forty days old, so it falls outside this week and this month, but All Time adds it: 500
        // + 200 + 300 = 1000 over 3 deposits.
        tx(TransactionRecord(id = "t5", customerId = ada.id, customerName = "Ada Obi", agentId = agent.uid, amount = 300.0, timestamp = now - 40 * day))
        tx(TransactionRecord(id = "t6", customerId = "x", agentId = "agent2", amount = 999.0, timestamp = now))

        viewModel = AgentViewModel()
        rule.setContent {
            AgentDashboardScreen(
                viewModel = viewModel,
                currentUser = agent,
                onNavigateToContribution = { navigated += "contribution" },
                onNavigateToCustomerRegistration = { navigated += "register" },
                onNavigateToAgentLoans = { navigated += "loans" },
                onLogout = { navigated += "logout" },
                onNavigateToCustomerList = { navigated += "customer_list" }
            )
        }
        // Lets recomposition and queued main-looper work finish so the seeded data is on screen
        // before a test begins.
        rule.waitForIdle()
    }

    /**
     * Checks that each of the four fixture names occurs once if listed and not at all otherwise,
     * then that the count text equals names.size. For example, assertShown("Chidi Eze") also needs
     * exactly one node reading "1".
     */
    private fun assertShown(vararg names: String) {
        listOf("Ada Obi", "Chidi Eze", "Dayo Ade", "Other Agent's").forEach { name ->
            rule.onAllNodesWithText(name).assertCountEquals(if (name in names) 1 else 0)
        }
        rule.onAllNodesWithText("${names.size}").assertCountEquals(1)
    }

    @Test fun collectionsCountTheAgentsCashAndTheHistoryShowsEachPeriod() {
        // Today, this week and this month: the 500 deposit and the 200 cash repayment; not the
        // net-balance repayment, the admin's entry, the old deposit or another agent's.
        rule.onAllNodesWithText("₦700").assertCountEquals(3)

        // The history writes the same 500 + 200 with two decimals, unlike the ₦700 cards above.
        rule.onNodeWithText("Today").performClick()
        rule.onNodeWithText("₦700.00").assertExists()
        rule.onNodeWithText("2 Deposit(s)").assertExists()

        rule.onNodeWithText("All Time").performClick()
        rule.onNodeWithText("₦1,000.00").assertExists()
        rule.onNodeWithText("3 Deposit(s)").assertExists()
    }

    /**
     * The quick chip and the advanced filters apply together, and advanced picks survive chip
     * changes and reopening the dialog. Trace: Owing keeps Chidi. Open keeps Ada and Closed keeps
     * Chidi, while Dayo has no tracker and fits neither. Unpaid drops Ada, who paid today.
     */
    @Test fun searchQuickAndAdvancedFiltersNarrowTheAgentsCustomers() {
        assertShown("Ada Obi", "Chidi Eze", "Dayo Ade")

        // 0002 is a substring of Chidi's phone only.
        rule.onNodeWithText("Search name, phone or account").performTextInput("0002")
        assertShown("Chidi Eze")
        // Cleared first so the chips below start from the full list.
        rule.onNodeWithContentDescription("Clear Search").performClick()

        rule.onNodeWithText("Owing").performClick()
        assertShown("Chidi Eze")
        rule.onNodeWithText("Open").performClick()
        assertShown("Ada Obi")
        rule.onNodeWithText("Closed").performClick()
        assertShown("Chidi Eze")
        rule.onNodeWithText("Unpaid").performClick()
        assertShown("Chidi Eze", "Dayo Ade")

        rule.onNodeWithContentDescription("Advanced Filters").performClick()
        // The index is positional over every toggleable node on screen, so adding a toggle ahead
        // of it changes which filter gets clicked. With Unpaid still on, Active drops the inactive
        // Dayo.
        rule.onAllNodes(isToggleable())[6].performClick() // "Active"
        rule.onNodeWithText("Done").performClick()
        assertShown("Chidi Eze")

        // All removes the quick chip, but the Active filter still hides Dayo.
        rule.onNodeWithText("All").performClick()
        assertShown("Ada Obi", "Chidi Eze")
        rule.onNodeWithContentDescription("Advanced Filters").performClick()
        // Dayo, registered 60 days ago, is already hidden, so the list does not change; the view
        // model now holds both advanced picks.
        rule.onAllNodes(isToggleable())[9].performClick() // "Registered in the last 30 days"
        rule.onNodeWithText("Done").performClick()
        assertShown("Ada Obi", "Chidi Eze")
        assertEquals(2, viewModel.selectedAdvancedFilters.value.size)
    }

    /**
     * Tapping a customer both stores it as selectedCustomer and fires onNavigateToContribution,
     * which is why "contribution" is the first key expected below.
     */
    @Test fun aCustomerOpensTheirSheetAndTheButtonsNavigate() {
        rule.onNodeWithText("Chidi Eze").performClick()
        assertEquals(chidi, viewModel.selectedCustomer.value)

        rule.onNodeWithText("Client Loans").performClick()
        rule.onNodeWithText("All Customers").performClick()
        rule.onNodeWithText("Register Customer").performClick()
        rule.onNodeWithContentDescription("Logout").performClick()
        assertEquals(listOf("contribution", "loans", "customer_list", "register", "logout"), navigated)
    }

    /**
     * A bonded shadow device named POS-58 appears in the printer dialog. Tapping its selectable
     * control marks it SELECTED and saves its MAC through PosPrinterService.
     */
    @Test fun thePickedPrinterIsSaved() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The Bluetooth runtime permission is granted in the shadow application before the dialog
        // is opened.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val printer = adapter.getRemoteDevice("00:11:22:33:AA:BB")
        shadowOf(printer).setName("POS-58")
        shadowOf(adapter).setBondedDevices(setOf(printer))

        rule.onNodeWithContentDescription("Receipt Printer").performClick()
        rule.onAllNodesWithText("SELECTED").assertCountEquals(0)
        // Matches the selectable control whose sibling shows the device name, so the click lands
        // on that printer's control rather than on its label.
        rule.onNode(isSelectable() and hasAnySibling(hasText("POS-58"))).performClick()

        rule.onNodeWithText("SELECTED").assertExists()
        assertEquals("00:11:22:33:AA:BB", PosPrinterService.getSelectedPrinterMac(app))
    }
}
