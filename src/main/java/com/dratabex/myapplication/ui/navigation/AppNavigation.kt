/*
 * Routes the app between sign-in, customer activation, e-mail verification, business status
 * screens and the main container, based on the signed-in user held by the auth view model.
 * AppNavigation collects that user as state, derives the start route from it, and registers every
 * route in one NavHost. Screens report login, verification or sign-out through callbacks, and
 * those callbacks navigate using the same resolver, so routing rules live in one place. Every
 * sign-out path calls logout with the agent and customer view models and then navigates to login
 * with popUpTo(0). The main container re-runs the resolver whenever it recomposes and redirects if
 * the user's state has changed.
 */
package com.dratabex.myapplication.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.dratabex.myapplication.data.model.UserAccount
import com.dratabex.myapplication.data.model.UserRole
import com.dratabex.myapplication.ui.admin.AdminViewModel
import com.dratabex.myapplication.ui.agent.AgentViewModel
import com.dratabex.myapplication.ui.auth.AuthViewModel
import com.dratabex.myapplication.ui.auth.BusinessPendingScreen
import com.dratabex.myapplication.ui.auth.BusinessSuspendedScreen
import com.dratabex.myapplication.ui.auth.LoginScreen
import com.dratabex.myapplication.ui.auth.VerifyEmailScreen
import com.dratabex.myapplication.ui.customer.CustomerActivateScreen
import com.dratabex.myapplication.ui.customer.CustomerLoginScreen
import com.dratabex.myapplication.ui.customer.CustomerViewModel

/**
 * The default view models are created once here and passed down, so every route shares the same
 * auth, agent, admin and customer instances.
 */
@Composable
fun AppNavigation(
    navController: NavHostController = rememberNavController(),
    authViewModel: AuthViewModel = viewModel(),
    agentViewModel: AgentViewModel = viewModel(),
    adminViewModel: AdminViewModel = viewModel(),
    customerViewModel: CustomerViewModel = viewModel()
) {
    // Because this is read through a state delegate, each new user value recomposes AppNavigation,
    // which is what lets the main_container route notice status changes.
    val currentUser by authViewModel.currentUser.collectAsState()

    // Only users whose role is none of the known roles are asked to verify an e-mail address
    fun needsEmailVerification(user: UserAccount?): Boolean {
        if (user == null) return false
        val role = user.role
        if (role == UserRole.PLATFORM_OWNER || role == UserRole.BUSINESS_ADMIN || role == UserRole.ADMIN ||
            role == UserRole.AGENT || role == UserRole.CUSTOMER
        ) return false
        // A user with an unrecognised role, isEmailVerified false and email "a@b" gets true; the
        // same user with an email lacking "@" gets false and skips verification.
        return !user.isEmailVerified && user.email.contains("@")
    }

    /**
     * Central routing function — determines which screen to show based on
     * the user's role and business status. Used for the startDestination
     * and in the navigation callbacks to redirect to the correct screen.
     */
    fun resolveDestination(user: UserAccount?): String {
        if (user == null) return "login"
        if (needsEmailVerification(user)) return "verify_email"
        // Platform owner bypasses business status checks
        if (user.role == UserRole.PLATFORM_OWNER) return "main_container"
        // The status is lowercased before matching, so "Suspended" and "PENDING" also match; any
        // other value, including an empty string, falls through to main_container.
        return when (user.businessStatus.lowercase()) {
            "suspended", "deactivated" -> "business_suspended"
            "pending" -> "business_pending"
            else -> "main_container"
        }
    }

    // With no signed-in user this is "login".
    val startDestination = resolveDestination(currentUser)

    NavHost(navController = navController, startDestination = startDestination) {

        composable("login") {
            LoginScreen(
                authViewModel = authViewModel,
                onLoginSuccess = { _ ->
                    val user = authViewModel.currentUser.value
                    navController.navigate(resolveDestination(user)) {
                        // Removing login from the back stack keeps the back button from returning
                        // to the sign-in form.
                        popUpTo("login") { inclusive = true }
                    }
                },
                onShowActivateScreen = {
                    navController.navigate("customer_activate")
                }
            )
        }

        composable("customer_login") {
            CustomerLoginScreen(
                authViewModel = authViewModel,
                onActivateAccount = {
                    navController.navigate("customer_activate")
                },
                onBackToLogin = {
                    navController.navigate("login") {
                        popUpTo("customer_login") { inclusive = true }
                    }
                }
            )
        }

        // Shows the same login screen opened on tab index 1; its own route lets activation return
        // here and lets popUpTo target it by name.
        composable("login_customer_tab") {
            LoginScreen(
                authViewModel = authViewModel,
                initialTabIndex = 1,
                onLoginSuccess = { _ ->
                    val user = authViewModel.currentUser.value
                    navController.navigate(resolveDestination(user)) {
                        popUpTo("login_customer_tab") { inclusive = true }
                    }
                },
                onShowActivateScreen = {
                    navController.navigate("customer_activate")
                }
            )
        }

        composable("customer_activate") {
            CustomerActivateScreen(
                authViewModel = authViewModel,
                onAccountCreated = {
                    navController.navigate("login_customer_tab") {
                        // Both activation outcomes lead to the same tab and drop the activation
                        // screen from the stack.
                        popUpTo("customer_activate") { inclusive = true }
                    }
                },
                onBackToLogin = {
                    navController.navigate("login_customer_tab") {
                        popUpTo("customer_activate") { inclusive = true }
                    }
                }
            )
        }

        composable("business_suspended") {
            // Suspended business — shown only while a user is signed in
            currentUser?.let { user ->
                BusinessSuspendedScreen(
                    currentUser = user,
                    onSignOut = {
                        authViewModel.logout(agentViewModel, customerViewModel)
                        navController.navigate("login") {
                            popUpTo(0) { inclusive = true }
                        }
                    }
                )
            }
        }

        composable("business_pending") {
            // Pending business — shown only while a user is signed in
            currentUser?.let { user ->
                BusinessPendingScreen(
                    currentUser = user,
                    onRefresh = { authViewModel.refreshCurrentUser() },
                    onSignOut = {
                        authViewModel.logout(agentViewModel, customerViewModel)
                        navController.navigate("login") {
                            popUpTo(0) { inclusive = true }
                        }
                    }
                )
            }
        }

        composable("verify_email") {
            VerifyEmailScreen(
                authViewModel = authViewModel,
                onEmailVerified = {
                    val latestUser = authViewModel.currentUser.value
                    navController.navigate(resolveDestination(latestUser)) {
                        popUpTo("verify_email") { inclusive = true }
                    }
                },
                onSignOut = {
                    authViewModel.logout(agentViewModel, customerViewModel)
                    navController.navigate("login") { popUpTo(0) { inclusive = true } }
                }
            )
        }

        composable("main_container") {
            currentUser?.let { user ->
                val destination = resolveDestination(user)
                // If the user's business status becomes "pending" while this screen is open, the
                // destination is "business_pending" and the screen is replaced.
                if (destination != "main_container") {
                    // Redirect when the user's state no longer leads to the main container
                    androidx.compose.runtime.LaunchedEffect(destination) {
                        navController.navigate(destination) {
                            popUpTo("main_container") { inclusive = true }
                        }
                    }
                } else {
                    // Only reached when the resolver still agrees on main_container, so the
                    // container always receives a non-null user in an allowed state.
                    MainContainerScreen(
                        currentUser = user,
                        agentViewModel = agentViewModel,
                        adminViewModel = adminViewModel,
                        customerViewModel = customerViewModel,
                        onLogout = {
                            authViewModel.logout(agentViewModel, customerViewModel)
                            navController.navigate("login") {
                                popUpTo(0) { inclusive = true }
                            }
                        }
                    )
                }
            }
        }
    }
}
