/*
 * Chooses the dashboard for the signed-in user and wires that dashboard's navigation callbacks to
 * fixed routes on the container controller. The role is checked before the admin flag, so branch
 * order decides the screen: customers first, then admins, then everyone else as agents. All three
 * dashboards share the same agent view model and logout callback, and only the admin and agent
 * branches can push further routes.
 */
package com.dratabex.myapplication.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dratabex.myapplication.data.model.UserAccount
import com.dratabex.myapplication.data.model.UserRole
import com.dratabex.myapplication.ui.admin.AdminDashboardScreen
import com.dratabex.myapplication.ui.admin.AdminViewModel
import com.dratabex.myapplication.ui.agent.AgentDashboardScreen
import com.dratabex.myapplication.ui.agent.AgentViewModel
import com.dratabex.myapplication.ui.customer.CustomerDashboardScreen
import com.dratabex.myapplication.ui.customer.CustomerViewModel

/**
 * isAdmin is separate from currentUser.role and is read only when the role is not CUSTOMER.
 */
internal class DashboardRouteContent(
    private val currentUser: UserAccount,
    private val customerViewModel: CustomerViewModel,
    private val agentViewModel: AgentViewModel,
    private val onLogout: () -> Unit,
    private val isAdmin: Boolean,
    private val adminViewModel: AdminViewModel,
    private val containerNavController: NavHostController
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        when {
            // For example, a user whose role is CUSTOMER and whose isAdmin is true still gets the
            // customer dashboard, because this branch is tested first.
            currentUser.role == UserRole.CUSTOMER -> {
                CustomerDashboardScreen(
                    currentUser = currentUser,
                    viewModel = customerViewModel,
                    agentViewModel = agentViewModel,
                    onLogout = onLogout
                )
            }

            // Neither admin callback puts selection data into its route: the contribution lambda
            // drops its argument, and agent detail pushes the plain "agent_detail" route with no
            // agent identifier.
            isAdmin -> {
                AdminDashboardScreen(
                    viewModel = adminViewModel,
                    agentViewModel = agentViewModel,
                    currentUser = currentUser,
                    onNavigateToContribution = { _ -> containerNavController.navigate("contribution_spreadsheet") },
                    onNavigateToAgentDetail = { containerNavController.navigate("agent_detail") },
                    onLogout = onLogout
                )
            }

            else -> {
                // Any user who is not a customer and not an admin lands here. Each of the four
                // navigation callbacks pushes a fixed route string, so the container controller
                // must declare all of those routes.
                AgentDashboardScreen(
                    viewModel = agentViewModel,
                    currentUser = currentUser,
                    onNavigateToContribution = {
                        containerNavController.navigate("contribution_spreadsheet")
                    },
                    onNavigateToCustomerRegistration = {
                        containerNavController.navigate("register_customer")
                    },
                    onNavigateToAgentLoans = { containerNavController.navigate("agent_loans") },
                    onLogout = onLogout,
                    onNavigateToCustomerList = { containerNavController.navigate("customer_list") }
                )
            }
        }
    }
}
