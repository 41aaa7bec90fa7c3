/*
 * Exercises AuthViewModel and AuthRepository end to end against Firebase auth and Firestore under
 * Robolectric. Each test calls a view-model or repository method and drains the main looper with
 * idle() or onMain. It then checks uiState, currentUser, Firebase.auth.currentUser or Firestore
 * documents. The tests cover sign-in by email and by phone in several formats, and pending and
 * suspended business admins. They also cover field agents created and managed by another signed-in
 * user, customer activation and code-based resets, login lockout, email verification and clearing
 * the database.
 */
package com.dratabex.myapplication.auth

import com.dratabex.myapplication.data.model.UserRole
import com.dratabex.myapplication.data.repository.AuthRepository
import com.dratabex.myapplication.ui.auth.AuthUiState
import com.dratabex.myapplication.ui.auth.AuthViewModel
import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.auth
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthViewModelTest {

    @Before
    fun setUp() {
        FirebaseApp.clearInstancesForTest()
    }

    /**
     * Returns the error message when uiState is Error, and null for any other state.
     */
    private fun errorOf(vm: AuthViewModel) = (vm.uiState.value as? AuthUiState.Error)?.message

    @Test
    fun platformOwnerSignsInAndSignsOut() {
        val vm = AuthViewModel()
        vm.login(OWNER_EMAIL, OWNER_PASSWORD)
        idle()
        // The cast fails the test if sign-in did not end in Success.
        val state = vm.uiState.value as AuthUiState.Success
        assertEquals(UserRole.PLATFORM_OWNER, state.user.role)

        vm.logout()
        idle()
        assertNull(vm.currentUser.value)
        assertEquals(AuthUiState.Idle, vm.uiState.value)
        // logout clears the view model's state and also signs out of Firebase auth.
        assertNull(Firebase.auth.currentUser)
    }

    @Test
    fun registeredAdminStaysSignedOutIsPendingAndRefreshSeesApproval() {
        val vm = AuthViewModel()
        vm.registerAdmin("ada@stores.example", "secret1", "Ada Obi", "08031234567", "Ikeja", "Ada Stores")
        idle()
        // Registration ends in an Error state that explains the pending approval, and it does not
        // sign the admin in.
        assertTrue(errorOf(vm)!!.contains("pending approval"))
        assertNull(vm.currentUser.value)

        // Phone sign-in finds the admin's e-mail account
        vm.login("+234 803 123 4567", "secret1")
        idle()
        val admin = vm.currentUser.value!!
        assertEquals(UserRole.BUSINESS_ADMIN, admin.role)
        assertEquals("pending", admin.businessStatus)
        // The business document is keyed by the admin's businessId and stores the name given at
        // registration.
        assertEquals("Ada Stores", onMain { Firebase.firestore.collection("businesses").document(admin.businessId).get() }.result.getString("businessName"))

        // Changes the status in Firestore behind the view model's back, so only refreshCurrentUser
        // can pick it up.
        onMain { Firebase.firestore.collection("businesses").document(admin.businessId).update("businessStatus", "suspended") }
        vm.refreshCurrentUser()
        idle()
        assertEquals("suspended", vm.currentUser.value!!.businessStatus)
    }

    @Test
    fun registrationIsRefusedWhileThePlatformKeepsItClosed() {
        onMain {
            // The view model reads the registration switch from this settings document, so setting
            // isRegistrationOpen to false closes registration.
            Firebase.firestore.collection("businesses").document("platform_settings_global")
                .set(mapOf("isRegistrationOpen" to false))
        }
        val vm = AuthViewModel()
        vm.registerAdmin("ada@stores.example", "secret1", "Ada Obi", "", "", "")
        idle()
        assertEquals("Business registration is currently closed.", errorOf(vm))
    }

    @Test
    fun blankFieldsWrongPasswordAndUnknownAccountAreRefused() {
        val vm = AuthViewModel()
        vm.login(" ", "x")
        // The blank-field check runs before any async call, so no idle is needed before the
        // assertion.
        assertEquals("Please enter your email or phone number, and password.", errorOf(vm))

        vm.login(OWNER_EMAIL, "wrong-pass")
        idle()
        assertEquals("Incorrect password.", errorOf(vm))
        vm.login("08099999999", "whatever1")
        idle()
        assertEquals("No account was found for these details.", errorOf(vm))
        assertNull(vm.currentUser.value)
        assertNull(Firebase.auth.currentUser)
    }

    @Test
    fun adminCreatesAgentWhileStayingSignedIn_andManagesTheAgentAccount() {
        val vm = AuthViewModel()
        vm.login(OWNER_EMAIL, OWNER_PASSWORD)
        idle()
        val repo = AuthRepository()
        // The agent is created while the platform owner is signed in; this call returns a Result
        // that getOrThrow unwraps.
        val agent = onMain { repo.createFieldAgent("admin", "biz_1", "Kemi Agent", "08020000001", "", "agent-pass", "Yaba") }.getOrThrow()
        onMain { repo.resetAgentPassword(agent.uid, "new-agent-pass") }.getOrThrow()
        // Neither creating the agent nor resetting its password replaces the owner's Firebase
        // session.
        assertEquals("platform_owner_001", Firebase.auth.currentUser!!.uid)
        // getAgentsForBusiness is a Flow; first() takes its first emission, which holds only the
        // new agent.
        assertEquals(listOf(agent.uid), onMain { repo.getAgentsForBusiness("biz_1").first() }.map { it.uid })
        val customer = registerCustomer("08051112222", agentId = agent.uid)

        onMain { repo.toggleAgentActiveStatus(agent.uid, false) }.getOrThrow()
        vm.login("08020000001", "new-agent-pass")
        idle()
        assertEquals("This account has been deactivated. Please contact your administrator.", errorOf(vm))
        // A refused sign-in for a deactivated agent leaves the existing session in place.
        assertEquals("platform_owner_001", Firebase.auth.currentUser!!.uid)

        onMain { repo.toggleAgentActiveStatus(agent.uid, true) }.getOrThrow()
        vm.login("08020000001", "new-agent-pass")
        idle()
        assertEquals(UserRole.AGENT, vm.currentUser.value!!.role)

        onMain { repo.deleteAgentAccountAndUnassignCustomers(agent.uid) }.getOrThrow()
        val customerDoc = onMain { Firebase.firestore.collection("customers").document(customer.id).get() }.result
        // Deleting the agent unassigns its customers by setting agentId to an empty string.
        assertEquals("", customerDoc.getString("agentId"))
        vm.login("08020000001", "new-agent-pass")
        idle()
        assertEquals("No account was found for these details.", errorOf(vm))
    }

    @Test
    fun customerActivatesWithCodeThenSignsInByPhone() {
        val customer = registerCustomer("08051112222")
        val vm = AuthViewModel()
        val code = vm.codeFor(customer.id)

        // A wrong code returns false with the error text.
        assertEquals(false to "Invalid or expired activation code.", vm.activate("08051112222", "000000", "cust-pass"))
        // A spaced phone format activates successfully and returns true with a null message.
        assertEquals(true to null, vm.activate("0805 111 2222", code, "cust-pass"))
        // Activation sets a password but does not sign anyone in.
        assertNull(Firebase.auth.currentUser)
        // Reusing the same code fails, so an activation code works once.
        assertFalse(vm.activate("08051112222", code, "cust-pass").first)

        // Sign-in with the +234 form matches the customer registered under the local form.
        vm.loginCustomer("+2348051112222", "cust-pass")
        idle()
        val user = (vm.uiState.value as AuthUiState.Success).user
        assertEquals(UserRole.CUSTOMER, user.role)
        val doc = onMain { Firebase.firestore.collection("customers").document(customer.id).get() }.result
        assertEquals(user.uid, doc.getString("authUid"))
        // After sign-in, the customer document links to the auth uid and shows status ACTIVE.
        assertEquals("ACTIVE", doc.getString("loginActivationStatus"))
    }

    @Test
    fun customerResetsPasswordWithCode_andRepeatedFailuresLockTheLogin() {
        val customer = registerCustomer("08051112222")
        val vm = AuthViewModel()
        vm.activate("08051112222", vm.codeFor(customer.id), "cust-pass")

        var outcome: Pair<Boolean, String?>? = null
        // Resets with a fresh code issued after activation; the outcome arrives through the
        // callback.
        vm.resetCustomerPasswordWithCode("08051112222", vm.codeFor(customer.id), "fresh-pass") { ok, msg -> outcome = ok to msg }
        idle()
        assertTrue(outcome!!.first)
        vm.loginCustomer("08051112222", "cust-pass")
        idle()
        assertEquals("Incorrect phone number or password.", errorOf(vm))
        vm.loginCustomer("08051112222", "fresh-pass")
        idle()
        assertEquals(UserRole.CUSTOMER, vm.currentUser.value!!.role)
        // Signs out so the lockout checks below start with no current user.
        vm.logout()

        repeat(5) {
            vm.loginCustomer("08051112222", "bad-pass")
            idle()
        }
        vm.loginCustomer("08051112222", "fresh-pass")
        idle()
        // After five wrong passwords, even the correct password is refused with the lockout
        // message.
        assertTrue(errorOf(vm)!!.startsWith("Too many failed attempts"))
    }

    @Test
    fun emailVerificationIsSeenAfterReload() {
        val vm = AuthViewModel()
        vm.registerAdmin("ada@stores.example", "secret1", "Ada Obi", "", "", "")
        idle()
        vm.login("ada@stores.example", "secret1")
        idle()
        assertFalse(vm.currentUser.value!!.isEmailVerified)

        // The test expects the reload after a resend to report the account as verified.
        vm.resendVerificationEmail()
        idle()
        vm.reloadUser()
        idle()
        assertTrue(vm.currentUser.value!!.isEmailVerified)
    }

    @Test
    fun clearDatabaseKeepsOnlyThePlatformOwner() {
        registerCustomer("08051112222")
        val vm = AuthViewModel()
        vm.registerAdmin("ada@stores.example", "secret1", "Ada Obi", "", "", "")
        idle()
        var done = false
        vm.clearDatabase { done = true }
        idle()
        assertTrue(done)
        val users = onMain { Firebase.firestore.collection("users").get() }.result.documents.map { it.id }
        assertEquals(listOf("platform_owner_001"), users)
        assertTrue(onMain { Firebase.firestore.collection("customers").get() }.result.isEmpty)
    }
}
