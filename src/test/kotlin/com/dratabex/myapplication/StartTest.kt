/*
 * Robolectric UI tests that launch MainActivity and drive sign-in as the owner, a business admin,
 * an agent and a customer, passing when each expected screen text appears. Each test starts from
 * cleared Firebase instances and seeds any accounts it needs through repositories or auth helpers
 * before launch. signIn fills fields found by their label text, and waitFor polls the semantics
 * tree for up to ten seconds. The first test saves a picture of the launched window and prints
 * every text in its tree.
 */
package com.dratabex.myapplication

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.dratabex.myapplication.auth.OWNER_EMAIL
import com.dratabex.myapplication.auth.OWNER_PASSWORD
import com.dratabex.myapplication.auth.activate
import com.dratabex.myapplication.auth.codeFor
import com.dratabex.myapplication.auth.onMain
import com.dratabex.myapplication.auth.registerCustomer
import com.dratabex.myapplication.data.model.Business
import com.dratabex.myapplication.data.repository.AuthRepository
import com.dratabex.myapplication.data.repository.BusinessRepository
import com.dratabex.myapplication.ui.auth.AuthViewModel
import com.google.firebase.FirebaseApp
import java.io.File
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The app from MainActivity, signed out and as each role. Run alone it is the README's start command. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartTest {
    /**
     * This compose rule hosts no content of its own; it works with whatever activity launch
     * starts.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Dropping Firebase app instances before each test keeps one test's Firebase state from
     * reaching the next.
     */
    @Before
    fun setUp() = FirebaseApp.clearInstancesForTest()

    private fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /**
     * Passes once any node has exactly this text. After 10,000 ms waitUntil throws and the test
     * fails.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun signIn(identifier: String, password: String) {
        // Each field is the node that accepts text input and shows the label text. Scrolling first
        // lets a field below the visible area receive the input.
        rule.onNode(hasSetTextAction() and hasText("Email or phone number")).performScrollTo().performTextInput(identifier)
        rule.onNode(hasSetTextAction() and hasText("Password")).performScrollTo().performTextInput(password)
        rule.onNodeWithText("Sign In").performScrollTo().performClick()
    }

    /** Creates a business through the owner's callable function, with its admin signing in as [email]. */
    private fun business(email: String, status: String = "active"): Business {
        // getOrThrow rethrows a failed creation, so setup errors surface here instead of as a
        // later timeout.
        val business = onMain { BusinessRepository().createBusiness("Ada Stores", "0801", email, "Ada Obi", "admin-pass") }.getOrThrow()
        // A second write happens only for a status other than the default "active".
        if (status != "active") onMain { BusinessRepository().setBusinessStatus(business.id, status) }.getOrThrow()
        return business
    }

    /**
     * waitForIdle after each click lets that tab settle before the next click. A label missing
     * from the tree fails at onNodeWithText.
     */
    private fun visitTabs(vararg tabs: String) = tabs.forEach {
        rule.onNodeWithText(it).performClick()
        rule.waitForIdle()
    }

    @Test
    fun startShowsSignInAndSavesWhatTheScreenShows() {
        // start.email and start.password are JVM system properties. Without start.email the test
        // waits at the sign-in screen instead of signing in.
        val email = System.getProperty("start.email").orEmpty()
        launch().onActivity { activity ->
            rule.waitForIdle()
            if (email.isNotBlank()) {
                signIn(email, System.getProperty("start.password").orEmpty())
                rule.waitForIdle()
            } else {
                waitFor("Sign in to continue")
            }
            // Draws the root view into an ARGB_8888 bitmap of the same size, with native graphics
            // mode set on the class. It then writes the bitmap as a PNG at quality 100 under
            // target/screenshots, relative to the working directory.
            val root = activity.window.decorView.rootView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val out = File("target/screenshots/start.png").apply { parentFile?.mkdirs() }
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen saved to ${out.absolutePath}; its texts:")
            // Walks the unmerged tree depth first, a node's own texts before its children's, so
            // the lines print in tree order.
            fun texts(node: SemanticsNode): List<String> =
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
            texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
        }
    }

    @Test
    fun ownerSignsInToTheOwnerScreenAndOut() {
        launch()
        waitFor("Sign in to continue")
        signIn(OWNER_EMAIL, OWNER_PASSWORD)
        waitFor("Platform Owner Console")
        rule.onNodeWithContentDescription("Sign out").performClick()
        waitFor("Sign in to continue")
    }

    @Test
    fun adminAndAgentReachTheirHomeAndTabs() {
        val business = business("ada@stores.example")
        onMain { AuthRepository().createFieldAgent("", business.id, "Tunde Bello", "0802", "tunde@stores.example", "agent-pass", "Main") }
            .getOrThrow()
        launch()
        signIn("ada@stores.example", "admin-pass")
        waitFor("Charges")
        visitTabs("Applications", "Transactions", "Charges", "Me")
        // Logout Session may lie below the visible part of the Me tab, so it is scrolled into view
        // first.
        rule.onNodeWithText("Logout Session").performScrollTo().performClick()
        waitFor("Sign in to continue")
        signIn("tunde@stores.example", "agent-pass")
        waitFor("Transactions")
        // The agent reaches the tabs, but no node may read Charges at all.
        rule.onAllNodesWithText("Charges").assertCountEquals(0)
        visitTabs("Applications", "Transactions", "Me", "Home")
    }

    @Test
    fun customerReachesHomeAndTabs() {
        // The customer is registered and then activated with the code codeFor gives for their id
        // and a password, all before launch, so the later sign-in can succeed.
        val customer = registerCustomer("08051112222")
        val auth = AuthViewModel()
        auth.activate("08051112222", auth.codeFor(customer.id), "cust-pass")
        launch()
        // Switches the form to customer sign-in, whose identifier field is labelled Phone number.
        rule.onNodeWithText("Customer").performClick()
        rule.onNode(hasSetTextAction() and hasText("Phone number")).performTextInput("08051112222")
        rule.onNode(hasSetTextAction() and hasText("Password")).performTextInput("cust-pass")
        rule.onNodeWithText("Sign In").performClick()
        waitFor("Transactions")
        visitTabs("Applications", "Transactions", "Me", "Home")
    }

    @Test
    fun pendingBusinessAdminLandsOnThePendingScreen() {
        // The business is created and then set to pending, so its admin's sign-in lands on the
        // screen that offers Check Status.
        business("pending@stores.example", status = "pending")
        launch()
        signIn("pending@stores.example", "admin-pass")
        waitFor("Check Status")
    }
}
