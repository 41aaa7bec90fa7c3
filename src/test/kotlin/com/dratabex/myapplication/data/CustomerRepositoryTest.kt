/*
 * Tests CustomerRepository on agent-scoped listing, account numbers, moving customers to another
 * agent, syncing loan agents, cancelling a business listing and password resets. Each test resets
 * Firebase in setUp, seeds documents with the shared helpers, and checks results through
 * repository flows or raw documents.
 */
package com.dratabex.myapplication.data

import com.dratabex.myapplication.data.model.Loan
import com.dratabex.myapplication.data.model.UserAccount
import com.dratabex.myapplication.data.repository.CustomerRepository
import android.os.Looper
import com.google.firebase.FirebaseApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CustomerRepositoryTest {
    private lateinit var repo: CustomerRepository

    @Before fun setUp() {
        FirebaseApp.clearInstancesForTest()
        // Built after Firebase is cleared so that it binds to the fresh app.
        repo = CustomerRepository()
    }

    @Test fun registeredCustomerAppearsInTheAgentsList() {
        val customer = registerCustomer(agentId = "agent1")
        registerCustomer(agentId = "agent2")

        // Only agent1's customer is listed; agent2's customer is left out.
        val listed = runBlocking { repo.getCustomersForAgent("agent1").first() }

        assertEquals(listOf(customer), listed)
        // Account numbers take the form ACC- followed by six digits.
        assertTrue(customer.accountNumber.matches(Regex("ACC-\\d{6}")))
    }

    @Test fun reassignmentMovesTheCustomerAndAllTheirRecords() {
        val customer = registerCustomer(agentId = "agent1")
        put("contribution_sheets", "s1", mapOf("customerId" to customer.id, "agentId" to "agent1"))
        putLoan(Loan(id = "L1", customerId = customer.id, agentId = "agent1"))
        put("transactions", "t1", mapOf("customerId" to customer.id, "agentId" to "agent1"))

        // Reassignment takes the new agent's account, so both the uid and the fullName are copied
        // onto the customer.
        runBlocking { repo.reassignCustomersToAgent(setOf(customer.id), UserAccount(uid = "agent2", fullName = "Bola Ade")).getOrThrow() }

        val moved = runBlocking { repo.getCustomersForAgent("agent2").first() }.single()
        assertEquals("Bola Ade", moved.agentName)
        // Sheets, loans and transactions that pointed at agent1 now all point at agent2.
        assertEquals(listOf("agent2", "agent2", "agent2"),
            listOf(doc("contribution_sheets", "s1"), doc("loans", "L1"), doc("transactions", "t1")).map { it!!["agentId"] })
    }

    @Test fun syncPutsTheCustomersAgentOnLoansSheetsAndTransactions() {
        val customer = registerCustomer(agentId = "agent2")
        putLoan(Loan(id = "L1", customerId = customer.id, agentId = "agent1"))
        put("transactions", "t1", mapOf("customerId" to customer.id, "agentId" to "agent2"))

        // Only L1 disagreed with the customer's agent, because t1 already had agent2, so exactly
        // one record is counted as changed.
        assertEquals(1, runBlocking { repo.syncAllCustomerLoanAgents().getOrThrow() })
        assertEquals("agent2", doc("loans", "L1")!!["agentId"])
    }

    @Test fun businessListLeftBeforeItsUsersQueryLeavesNoListener() {
        put("users", "agentB", mapOf("role" to "AGENT", "businessId" to "bizB"))
        val scope = CoroutineScope(Dispatchers.Unconfined)
        // The collector is cancelled before any main-looper task runs, and idling the looper then
        // runs whatever was already queued.
        scope.launch { repo.getCustomersForBusiness("bizB").collect {} }
        scope.cancel()
        shadowOf(Looper.getMainLooper()).idle()

        val customer = registerCustomer(agentId = "agentB", businessId = "other")
        shadowOf(Looper.getMainLooper()).idle()

        // A surviving business listener would rewrite the customer to bizB, as the listings in the
        // other tests do, so the value must stay as registered.
        assertEquals("other", doc("customers", customer.id)!!["businessId"])
    }

    @Test fun passwordResetStoresAHashedCredential() {
        val customer = registerCustomer()

        // The phone number with spaces and the password with a trailing space are passed as a user
        // would type them.
        runBlocking { repo.resetCustomerPassword(customer.id, "0803 000 0000", "s3cret ").getOrThrow() }

        // The plaintext password field is blanked.
        assertEquals("", doc("customers", customer.id)!!["password"])
        // The credential is keyed by the phone in international form: "0803 000 0000" loses its
        // spaces and its leading 0 becomes +234.
        val credential = doc("auth_credentials", "+2348030000000")!!
        assertEquals(customer.id, credential["customerId"])
        val salt = credential["salt"] as String
        // The expected hash is SHA-256 over the trimmed password followed by the salt, written as
        // lowercase hex.
        val hash = java.security.MessageDigest.getInstance("SHA-256").digest("s3cret$salt".toByteArray())
        assertEquals(hash.joinToString("") { "%02x".format(it) }, credential["passwordHash"])
    }
}
