/*
 * Shows the signed-in user's main area: a bottom tab bar over a single navigation host that holds
 * every tab and the deeper screens opened from them. Platform owners are sent to their own
 * dashboard, and no bar or host is built for them. The user's role decides which tabs the bar
 * offers. The bar and the host share one navigation controller, so the current back stack entry
 * decides which tab is highlighted. When the user's business id changes, admin business data is
 * loaded through the admin view model.
 */
package com.dratabex.myapplication.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.dratabex.myapplication.data.model.UserAccount
import com.dratabex.myapplication.data.model.UserRole
import com.dratabex.myapplication.ui.admin.AdminViewModel
import com.dratabex.myapplication.ui.admin.PlatformOwnerDashboardScreen
import com.dratabex.myapplication.ui.agent.AgentViewModel
import com.dratabex.myapplication.ui.customer.CustomerViewModel

/**
 * Each route's content function is called with the dependencies that route needs. The result is
 * then invoked with the composable scope and the back stack entry, so all screens share the same
 * view model instances passed in here.
 */
@Composable
fun MainContainerScreen(
    currentUser: UserAccount,
    agentViewModel: AgentViewModel,
    adminViewModel: AdminViewModel,
    customerViewModel: CustomerViewModel = viewModel(),
    onLogout: () -> Unit,
    containerNavController: NavHostController = rememberNavController()
) {
    // Route to platform owner screen if applicable
    if (currentUser.role == UserRole.PLATFORM_OWNER) {
        // Platform owners take no part in the tab layout below, so their dashboard gets only the
        // user and the logout callback.
        PlatformOwnerDashboardScreen(currentUser, onLogout = onLogout)
        // The early return stops the scaffold, the data-loading effect and the navigation host
        // from being composed for this role.
        return
    }

    // ADMIN and BUSINESS_ADMIN are treated the same. Every other role that gets this far receives
    // the non-admin tab set and skips the admin data load.
    val isAdmin = currentUser.role == UserRole.ADMIN || currentUser.role == UserRole.BUSINESS_ADMIN

    // ── Navigation items per role ──────────────────────────────────────
    val navItems = remember(isAdmin, currentUser.role) {
        // Admins get five tabs and everyone else gets four, the same list without Charges. The
        // tab_charges route is still registered in the host for every role. Each route string here
        // must match a destination registered in the NavHost below, or tapping the tab finds no
        // destination.
        if (isAdmin) listOf(
            NavItem("tab_home",         "Home",         Icons.Default.Home),
            NavItem("tab_applications", "Applications", Icons.Default.Assignment),
            NavItem("tab_transactions", "Transactions", Icons.Default.ReceiptLong),
            NavItem("tab_charges",      "Charges",      Icons.Default.AccountBalanceWallet),
            NavItem("tab_me",           "Me",            Icons.Default.Person)
        ) else listOf(
            NavItem("tab_home",         "Home",         Icons.Default.Home),
            NavItem("tab_applications", "Applications", Icons.Default.Assignment),
            NavItem("tab_transactions", "Transactions", Icons.Default.ReceiptLong),
            NavItem("tab_me",           "Me",            Icons.Default.Person)
        )
    }

    // Reading the back stack as state makes the bar recompose whenever navigation changes, so the
    // highlight follows back presses as well as taps.
    val currentBackStackEntry by containerNavController.currentBackStackEntryAsState()
    // Before the host has a back stack entry, the route falls back to the start destination, so
    // Home is highlighted on first frame. On a nested route such as customer_list, no tab route
    // matches, so no tab is highlighted.
    val currentRoute = currentBackStackEntry?.destination?.route ?: "tab_home"

    // The scaffold's padding is applied to the content box so screens are not drawn under the
    // bottom bar.
    Scaffold(
        bottomBar = {
            NavigationBar {
                // Selection is an exact string match between the current route and the item's
                // route.
                navItems.forEach { item ->
                    NavigationBarItem(
                        icon = { Icon(item.icon, contentDescription = item.title) },
                        label = { Text(item.title) },
                        selected = currentRoute == item.route,
                        onClick = {
                            containerNavController.navigate(item.route) {
                                // Pop up to the start destination of the chain to avoid deep stacks
                                containerNavController.graph.startDestinationRoute?.let { route ->
                                    popUpTo(route) { saveState = true }
                                }
                                // Avoid multiple copies of the same screen
                                launchSingleTop = true
                                // Together with saveState on popUpTo, this brings back a tab's
                                // saved screen state when the user returns to it. Example: Home,
                                // then Applications, then Transactions leaves the stack as
                                // tab_home and tab_transactions rather than three entries. If the
                                // graph has no start route, nothing is popped and only the
                                // single-top rule applies.
                                restoreState = true
                            }
                        }
                    )
                }
            }
        }
    ) { paddingValues ->
        Box(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            // Runs again whenever businessId changes
            LaunchedEffect(currentUser.businessId) {
                // The effect also runs on first composition. It captures the admin flag and view
                // model from the composition that launched it, and for non-admins the call does
                // nothing.
                loadAdminDataIfAdmin(isAdmin, adminViewModel, currentUser)
            }

            // The start destination must stay equal to the tab_home fallback used for the
            // highlight. The host holds ten routes: five tab routes and five deeper screens. All
            // of them share one controller and show under the same bottom bar.
            NavHost(
                navController = containerNavController,
                startDestination = "tab_home"
            ) {
                // ── Tab: Home ─────────────────────────────────────────
                composable("tab_home") { entry ->
                    DashboardRouteContent(
                        currentUser         = currentUser,
                        customerViewModel   = customerViewModel,
                        agentViewModel      = agentViewModel,
                        onLogout            = onLogout,
                        isAdmin             = isAdmin,
                        adminViewModel      = adminViewModel,
                        containerNavController = containerNavController
                    )(this, entry)
                }

                // ── Tab: Applications ────────────────────────────────
                composable("tab_applications") { entry ->
                    ApplicationsRouteContent(
                        currentUser         = currentUser,
                        adminViewModel      = adminViewModel,
                        agentViewModel      = agentViewModel,
                        containerNavController = containerNavController,
                        customerViewModel   = customerViewModel
                    )(this, entry)
                }

                // ── Tab: Transactions ────────────────────────────────
                composable("tab_transactions") { entry ->
                    TransactionsRouteContent(
                        currentUser = currentUser,
                        adminViewModel = adminViewModel,
                        agentViewModel = agentViewModel,
                        containerNavController = containerNavController,
                        customerViewModel = customerViewModel
                    )(this, entry)
                }

                // ── Tab: Charges ─────────────────────────────────────
                composable("tab_charges") { entry ->
                    ChargesRouteContent(
                        adminViewModel = adminViewModel,
                        agentViewModel = agentViewModel,
                        containerNavController = containerNavController
                    )(this, entry)
                }

                // ── Tab: Me ──────────────────────────────────────────
                composable("tab_me") { entry ->
                    ProfileRouteContent(
                        currentUser = currentUser,
                        agentViewModel = agentViewModel,
                        onLogout = onLogout,
                        customerViewModel = customerViewModel
                    )(this, entry)
                }

                // ── Nested: customer_list ────────────────────────────
                composable("customer_list") { entry ->
                    CustomerListRouteContent(
                        agentViewModel = agentViewModel,
                        containerNavController = containerNavController
                    )(this, entry)
                }

                // ── Nested: register_customer ────────────────────────
                composable("register_customer") { entry ->
                    RegisterCustomerRouteContent(
                        agentViewModel = agentViewModel,
                        currentUser = currentUser,
                        containerNavController = containerNavController
                    )(this, entry)
                }

                // ── Nested: contribution_spreadsheet ─────────────────
                composable("contribution_spreadsheet") { entry ->
                    ContributionSpreadsheetRouteContent(
                        agentViewModel = agentViewModel,
                        currentUser = currentUser,
                        containerNavController = containerNavController
                    )(this, entry)
                }
                // ── Nested: agent_loans ──────────────────────────────
                composable("agent_loans") { entry ->
                    AgentLoansRouteContent(
                        agentViewModel = agentViewModel,
                        currentUser = currentUser,
                        containerNavController = containerNavController
                    )(this, entry)
                }

                // ── Nested: agent_detail ─────────────────────────────
                composable("agent_detail") { entry ->
                    AgentDetailRouteContent(
                        adminViewModel = adminViewModel,
                        agentViewModel = agentViewModel,
                        containerNavController = containerNavController
                    )(this, entry)
                }
            }
        }
    }
}

/** Loads an admin's business data when the business changes; the other roles' screens load their own. */
internal fun loadAdminDataIfAdmin(isAdmin: Boolean, adminViewModel: AdminViewModel, currentUser: UserAccount) {
    // Data is loaded for the user's business id only when the flag is true; otherwise nothing is
    // requested.
    if (isAdmin) adminViewModel.loadAdminData(currentUser.businessId)
}
