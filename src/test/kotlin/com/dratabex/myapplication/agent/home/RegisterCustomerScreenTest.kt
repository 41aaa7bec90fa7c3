/*
 * Composes RegisterCustomerScreen with its own AgentViewModel and installs an SmsManager bound to
 * subscription 1 as the SMS service, then fills the form. One test follows a valid registration
 * into Firestore, the view model's selection and the welcome SMS. The other checks that a blank
 * name is refused with nothing stored.
 */
package com.dratabex.myapplication.agent.home

import android.app.Application
import android.content.Context
import android.telephony.SmsManager
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl

@RunWith(RobolectricTestRunner::class)
class RegisterCustomerScreenTest {
    @get:Rule val rule = createComposeRule()

    private lateinit var viewModel: AgentViewModel
    /**
     * Set by onRegistered; stays null when registration is refused.
     */
    private var registered: Customer? = null

    // The device's SIM: a manager bound to subscription 1, so dividing a message asks no radio service.
    private val smsManager = SmsManager.getSmsManagerForSubscriptionId(1)

    @Before fun setUp() {
        FirebaseApp.clearInstancesForTest()
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Installs that manager as SMS_SERVICE on the application's base context, so the screen's
        // lookup returns it and its shadow records what is sent.
        Shadow.extract<ShadowContextImpl>(app.baseContext).setSystemService(Context.SMS_SERVICE, smsManager)
        viewModel = AgentViewModel()
        rule.setContent {
            RegisterCustomerScreen(viewModel, agent, onRegistered = { registered = it }, onBack = {})
        }
    }

    /**
     * first() takes the flow's first emission, which is the agent's customers as stored at that
     * moment.
     */
    private fun agentCustomers() = runBlocking { CustomerRepository().getCustomersForAgent(agent.uid).first() }

    @Test fun registeringSavesTheCustomerSelectsItAndSendsTheWelcomeSms() {
        rule.onNodeWithText("Full Name").performTextInput("Funke Ola")
        rule.onNodeWithText("Phone Number").performTextInput("08031112222")
        rule.onNodeWithText("Bank Name").performTextInput("First Bank")
        rule.onNodeWithText("Daily Rate (₦)").performTextInput("700")
        // performScrollTo brings the button into view before the click.
        rule.onNodeWithText("Register Customer").performScrollTo().performClick()
        rule.waitForIdle()

        // single() also asserts that exactly one customer was saved.
        val saved = agentCustomers().single()
        assertEquals(saved, registered)
        assertEquals(listOf("Funke Ola", "08031112222", "First Bank", "Bola Agent"), listOf(saved.fullName, saved.phone, saved.bankName, saved.agentName))
        assertEquals(700.0, saved.dailyContributionAmount, 0.0)
        // Only the prefix of the generated account number is checked.
        assertTrue(saved.accountNumber.startsWith("ACC-"))
        assertEquals(saved, viewModel.selectedCustomer.value)
        // The view model leaves this null once registration completes.
        assertNull(viewModel.newlyRegisteredCustomer.value)

        // The naira sign makes the message UCS-2, so it goes out in parts.
        val sms = shadowOf(smsManager).lastSentMultipartTextMessageParams
        assertEquals("08031112222", sms.destinationAddress)
        // The parts are rejoined so the whole message text can be checked.
        val text = sms.parts.joinToString("")
        // Only the opening sentence is compared; the full text is passed as the failure message.
        assertTrue(text, text.startsWith("Welcome Funke Ola! Your Daily Contribution account #${saved.accountNumber} is created with Agent Bola Agent."))
    }

    /**
     * The first click has a phone and no name. The second adds a name of three spaces, so
     * whitespace alone counts as blank. Both must leave the store empty and onRegistered uncalled.
     */
    @Test fun aBlankNameOrPhoneIsRefused() {
        rule.onNodeWithText("Phone Number").performTextInput("08031112222")
        rule.onNodeWithText("Register Customer").performScrollTo().performClick()
        rule.onNodeWithText("Full Name").performTextInput("   ")
        rule.onNodeWithText("Register Customer").performScrollTo().performClick()
        rule.waitForIdle()

        rule.onNodeWithText("Full name and phone number are required.").assertExists()
        assertEquals(emptyList<Customer>(), agentCustomers())
        assertNull(registered)
    }
}
