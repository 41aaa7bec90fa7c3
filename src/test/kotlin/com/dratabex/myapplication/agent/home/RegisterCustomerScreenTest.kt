package com.dratabex.myapplication.agent.home

import android.content.Context
import android.telephony.SmsManager
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.data.repository.CustomerRepository
import com.dratabex.myapplication.ui.agent.AgentViewModel
import com.dratabex.myapplication.ui.agent.RegisterCustomerScreen
import com.google.firebase.FirebaseApp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RegisterCustomerScreenTest {
    @get:Rule val rule = createComposeRule()

    private lateinit var viewModel: AgentViewModel
    private var registered: Customer? = null

    @Before fun setUp() {
        FirebaseApp.clearInstancesForTest()
        viewModel = AgentViewModel()
        rule.setContent {
            RegisterCustomerScreen(viewModel, agent, onRegistered = { registered = it }, onBack = {})
        }
    }

    private fun agentCustomers() = runBlocking { CustomerRepository().getCustomersForAgent(agent.uid).first() }

    @Test fun registeringSavesTheCustomerSelectsItAndSendsTheWelcomeSms() {
        rule.onNodeWithText("Full Name").performTextInput("Funke Ola")
        rule.onNodeWithText("Phone Number").performTextInput("08031112222")
        rule.onNodeWithText("Bank Name").performTextInput("First Bank")
        rule.onNodeWithText("Daily Rate (₦)").performTextInput("700")
        rule.onNodeWithText("Register Customer").performClick()
        rule.waitForIdle()

        val saved = agentCustomers().single()
        assertEquals(saved, registered)
        assertEquals(listOf("Funke Ola", "08031112222", "First Bank", "Bola Agent"), listOf(saved.fullName, saved.phone, saved.bankName, saved.agentName))
        assertEquals(700.0, saved.dailyContributionAmount, 0.0)
        assertTrue(saved.accountNumber.startsWith("ACC-"))
        assertEquals(saved, viewModel.selectedCustomer.value)
        assertNull(viewModel.newlyRegisteredCustomer.value)

        val context = ApplicationProvider.getApplicationContext<Context>()
        val sms = shadowOf(context.getSystemService(SmsManager::class.java) ?: SmsManager.getDefault()).lastSentTextMessageParams
        assertEquals("08031112222", sms.destinationAddress)
        assertTrue(sms.text, sms.text.startsWith("Welcome Funke Ola! Your Daily Contribution account #${saved.accountNumber} is created with Agent Bola Agent."))
    }

    @Test fun aBlankNameOrPhoneIsRefused() {
        rule.onNodeWithText("Phone Number").performTextInput("08031112222")
        rule.onNodeWithText("Register Customer").performClick()
        rule.onNodeWithText("Full Name").performTextInput("   ")
        rule.onNodeWithText("Register Customer").performClick()
        rule.waitForIdle()

        rule.onNodeWithText("Full name and phone number are required.").assertExists()
        assertEquals(emptyList<Customer>(), agentCustomers())
        assertNull(registered)
    }
}
