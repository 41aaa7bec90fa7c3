/*
 * Composes CustomerListScreen over two customers registered for agent1. It checks the count
 * header, that tapping a row both reports and selects that customer, and that the register and
 * back buttons report in order.
 */
package com.dratabex.myapplication.agent.home

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dratabex.myapplication.ui.agent.AgentViewModel
import com.dratabex.myapplication.ui.agent.CustomerListScreen
import com.google.firebase.FirebaseApp
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CustomerListScreenTest {
    @get:Rule val rule = createComposeRule()

    @Before fun setUp() = FirebaseApp.clearInstancesForTest()

    @Test fun theListOpensACustomerAndLeadsToRegistration() {
        val ada = customer("Ada Obi", "08030000001")
        customer("Chidi Eze", "08030000002")
        // Loading for agent1 starts before composition, so the screen is handed a view model that
        // is already fetching.
        val viewModel = AgentViewModel().apply { loadAgentData(agent.uid) }
        // Collects the selected Customer object and the button keys, in firing order.
        val events = mutableListOf<Any>()
        rule.setContent {
            CustomerListScreen(viewModel, onCustomerSelected = { events += it }, onRegisterCustomer = { events += "register" }, onBack = { events += "back" })
        }

        rule.onNodeWithText("Customers (2)").assertExists()
        rule.onNodeWithText("Chidi Eze").assertExists()
        rule.onNodeWithText("Ada Obi").performClick()
        rule.onNodeWithText("Register Customer").performClick()
        rule.onNodeWithContentDescription("Back").performClick()

        assertEquals(listOf<Any>(ada, "register", "back"), events)
        // The row tap also sets selectedCustomer, not just the callback.
        assertEquals(ada, viewModel.selectedCustomer.value)
    }
}
