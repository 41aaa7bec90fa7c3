/*
 * Drives the sign-in, registration, activation, password-reset, email-verification and
 * business-status screens through Compose UI actions under Robolectric. Each test builds an
 * AuthViewModel, renders one screen, and catches the screen's callbacks in local variables. It
 * types and clicks by visible label, then waits for idle so the view model's async work and
 * recomposition finish before any assertion. Seed data comes from the shared helpers
 * registerCustomer, codeFor, activate and onMain. Tests read outcomes from captured callbacks,
 * on-screen text, the view model's currentUser, or Firestore directly.
 */
package com.dratabex.myapplication.auth

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dratabex.myapplication.data.model.UserAccount
import com.dratabex.myapplication.data.model.UserRole
import com.dratabex.myapplication.data.repository.AuthRepository
import com.dratabex.myapplication.ui.auth.AuthViewModel
import com.dratabex.myapplication.ui.auth.BusinessPendingScreen
import com.dratabex.myapplication.ui.auth.BusinessSuspendedScreen
import com.dratabex.myapplication.ui.auth.LoginScreen
import com.dratabex.myapplication.ui.auth.VerifyEmailScreen
import com.dratabex.myapplication.ui.customer.CustomerActivateScreen
import com.dratabex.myapplication.ui.customer.CustomerLoginScreen
import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.firestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric runs the Android and Compose code on the JVM and controls the main looper that
 * idle() and waitForIdle drain.
 */
@RunWith(RobolectricTestRunner::class)
class AuthScreensTest {

    /**
     * The Compose test rule hosts whatever setContent renders and provides node finders and
     * waitForIdle.
     */
    @get:Rule
    val rule = createComposeRule()

    @Before
    fun setUp() {
        // Clears the FirebaseApp instances before each test, so every test starts with fresh
        // instances rather than those an earlier test left behind.
        FirebaseApp.clearInstancesForTest()
    }

    // Dialog content has no scroll parent: scroll = false there
    private fun type(label: String, text: String, scroll: Boolean = true) =
        rule.onNode(hasSetTextAction() and hasText(label)).apply { if (scroll) performScrollTo() }.performTextInput(text)

    /**
     * Finds the node by its exact text and scrolls to it unless scroll is false, so buttons below
     * the fold can be clicked.
     */
    private fun click(text: String, scroll: Boolean = true) =
        rule.onNodeWithText(text).apply { if (scroll) performScrollTo() }.performClick()

    @Test
    fun staffTabSignsInAndRegistersABusiness() {
        val vm = AuthViewModel()
        var signedIn: UserAccount? = null
        // onLoginSuccess stores the signed-in account in signedIn, which is the only place the
        // test reads the result from.
        rule.setContent { LoginScreen(authViewModel = vm, onLoginSuccess = { signedIn = it }, onShowActivateScreen = {}) }

        click("Register a new business")
        type("Full name", "Ada Obi")
        type("Email or phone number", "ada@stores.example")
        type("Password", "secret1")
        type("Business name", "Ada Stores")
        click("Register Business")
        // Registration completes asynchronously, so the message only appears after the looper and
        // recomposition settle.
        rule.waitForIdle()
        rule.onNodeWithText("pending approval", substring = true).assertExists()

        click("Already registered? Sign in")
        // The credentials typed for registration are still in the fields, so Sign In uses them
        // without retyping.
        click("Sign In")
        rule.waitForIdle()
        // The pending admin still reaches onLoginSuccess, with role BUSINESS_ADMIN and status
        // pending carried on the account.
        assertEquals(UserRole.BUSINESS_ADMIN, signedIn?.role)
        assertEquals("pending", signedIn?.businessStatus)
    }

    @Test
    fun staffTabOffersDemoSignInPasswordResetAndClearingData() {
        registerCustomer("08051112222")
        // Seeds an admin through the repository on the main thread; the two empty strings leave
        // those details blank.
        onMain { AuthRepository().registerAdmin("ada@stores.example", "secret1", "Ada Obi", "", "", "Ada Stores") }.getOrThrow()
        val vm = AuthViewModel()
        var signedIn: UserAccount? = null
        rule.setContent { LoginScreen(authViewModel = vm, onLoginSuccess = { signedIn = it }, onShowActivateScreen = {}) }

        click("Forgot password?")
        // The reset dialog has its own field and button, which sit in the dialog and so are not
        // scrolled to.
        type("Registered email or phone number", OWNER_EMAIL, scroll = false)
        click("Send Reset Link", scroll = false)
        rule.waitForIdle()
        // The confirmation repeats the address that was entered, so the expected text is built
        // from OWNER_EMAIL.
        rule.onNodeWithText("A password reset link has been sent to $OWNER_EMAIL.").assertExists()

        click("Clear all data")
        // The first click opens a confirmation dialog; "Clear" inside it performs the wipe.
        click("Clear", scroll = false)
        rule.waitForIdle()
        rule.onNodeWithText("All data has been cleared.").assertExists()
        // Reads Firestore directly to confirm that the customer seeded at the start is gone.
        assertTrue(onMain { Firebase.firestore.collection("customers").get() }.result.isEmpty)

        // The account stays after its profile is gone: the reason stays on the screen
        type("Email or phone number", "ada@stores.example")
        type("Password", "secret1")
        click("Sign In")
        rule.waitForIdle()
        rule.onNodeWithText("No user profile was found for this account.").assertExists()

        // Demo Agent signs in without typed credentials, and it still works after the wipe.
        click("Demo Agent")
        rule.waitForIdle()
        assertEquals(UserRole.AGENT, signedIn?.role)
    }

    @Test
    fun customerTabSignsInResetsWithCodeAndOpensActivation() {
        // The customer tab signs in by phone, resets the password with a one-time code, and hands
        // off to activation through a callback.
        val customer = registerCustomer("08051112222")
        val vm = AuthViewModel()
        // Activates the customer before rendering, so a password exists to be reset.
        vm.activate("08051112222", vm.codeFor(customer.id), "cust-pass")
        // A second code is requested after activation; the reset dialog accepts this one.
        val resetCode = vm.codeFor(customer.id)
        var signedIn: UserAccount? = null
        var activationShown = false
        rule.setContent {
            // initialTabIndex = 1 opens the customer tab directly.
            LoginScreen(vm, initialTabIndex = 1, onLoginSuccess = { signedIn = it }, onShowActivateScreen = { activationShown = true })
        }

        click("New here? Activate your account")
        // The activation link only calls onShowActivateScreen, so the flag can be checked right
        // after the click.
        assertTrue(activationShown)

        type("Phone number", "08051112222")
        click("Forgot password? Reset with a code")
        type("Code", resetCode, scroll = false)
        type("New password", "fresh-pass", scroll = false)
        click("Reset Password", scroll = false)
        rule.waitForIdle()
        rule.onNodeWithText("Your password has been reset", substring = true).assertExists()

        // The phone number typed before the reset is still in its field, so only the new password
        // is entered.
        type("Password", "fresh-pass")
        click("Sign In")
        rule.waitForIdle()
        assertEquals(UserRole.CUSTOMER, signedIn?.role)
    }

    @Test
    fun customerActivateScreenActivatesOrShowsTheError() {
        val customer = registerCustomer("08051112222")
        val vm = AuthViewModel()
        val code = vm.codeFor(customer.id)
        var created = false
        rule.setContent { CustomerActivateScreen(vm, onAccountCreated = { created = true }, onBackToLogin = {}) }

        type("Phone number", "08051112222")
        // This code was not issued for the customer, so activation must fail and show the error.
        type("Code", "111111")
        type("New password", "cust-pass")
        click("Activate Account")
        rule.waitForIdle()
        rule.onNodeWithText("Invalid or expired activation code.").assertExists()

        // performTextReplacement overwrites the wrong code; performTextInput would append to it.
        rule.onNode(hasSetTextAction() and hasText("Code")).performTextReplacement(code)
        click("Activate Account")
        rule.waitForIdle()
        // onAccountCreated fires only when activation succeeds.
        assertTrue(created)
    }

    @Test
    fun customerLoginScreenSignsInAndGoesBack() {
        val customer = registerCustomer("08051112222")
        val vm = AuthViewModel()
        vm.activate("08051112222", vm.codeFor(customer.id), "cust-pass")
        var back = false
        rule.setContent { CustomerLoginScreen(vm, onActivateAccount = {}, onBackToLogin = { back = true }) }

        type("Phone number", "08051112222")
        type("Password", "wrong-pass")
        click("Sign In")
        rule.waitForIdle()
        rule.onNodeWithText("Incorrect phone number or password.").assertExists()

        // Replaces the wrong password instead of appending to it.
        rule.onNode(hasSetTextAction() and hasText("Password")).performTextReplacement("cust-pass")
        click("Sign In")
        rule.waitForIdle()
        // CustomerLoginScreen has no success callback, so the result is read from the view model's
        // currentUser.
        assertEquals(UserRole.CUSTOMER, vm.currentUser.value?.role)
        click("Back to staff sign in")
        assertTrue(back)
    }

    @Test
    fun verifyEmailScreenResendsAndNoticesTheVerification() {
        val vm = AuthViewModel()
        // Registers and signs in an admin with no business name; nothing is rendered yet, so the
        // main looper is drained directly with idle().
        vm.registerAdmin("ada@stores.example", "secret1", "Ada Obi", "", "", "")
        idle()
        vm.login("ada@stores.example", "secret1")
        idle()
        var verified = false
        var signedOut = false
        rule.setContent { VerifyEmailScreen(vm, onEmailVerified = { verified = true }, onSignOut = { signedOut = true }) }

        click("I have verified my email")
        rule.waitForIdle()
        // Before a resend, the check reports the address as unverified and shows the message
        // rather than calling onEmailVerified.
        rule.onNodeWithText("Your email address is not verified yet.").assertExists()
        click("Resend verification email")
        rule.waitForIdle()
        // The test expects the check after a resend to report the address as verified and call
        // onEmailVerified.
        click("I have verified my email")
        rule.waitForIdle()
        assertTrue(verified)
        click("Sign Out")
        assertTrue(signedOut)
    }

    @Test
    fun businessStatusScreensOfferRefreshAndSignOut() {
        // A hand-built account is enough here because these two screens only display it and call
        // back; no Firebase data is involved.
        val user = UserAccount(uid = "u1", email = "ada@stores.example", fullName = "Ada Obi", businessId = "biz_u1", businessStatus = "pending")
        var refreshed = false
        // Counts sign-outs from both screens, so the final value of 2 proves each screen's button
        // fired once.
        var signedOut = 0
        // Compose state, so setting suspended to true recomposes from the pending screen to the
        // suspended one.
        var suspended by mutableStateOf(false)
        rule.setContent {
            if (suspended) {
                BusinessSuspendedScreen(user.copy(businessStatus = "suspended"), onSignOut = { signedOut++ })
            } else {
                BusinessPendingScreen(user, onRefresh = { refreshed = true }, onSignOut = { signedOut++ })
            }
        }
        click("Check Status")
        click("Sign Out")
        // Check Status calls onRefresh; it is checked after both clicks because neither click
        // depends on the other.
        assertTrue(refreshed)

        suspended = true
        rule.onNodeWithText("Business Suspended").assertExists()
        click("Sign Out")
        assertEquals(2, signedOut)
    }
}
