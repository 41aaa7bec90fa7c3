/*
 * Connects the applications destination to ApplicationsScreen. The user and the three view models
 * given at construction go straight through, and selecting a customer becomes navigation on the
 * container controller. Every composition builds the screen from those same constructor values, so
 * showing a different user or view model needs a new instance.
 */
package com.dratabex.myapplication.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dratabex.myapplication.data.model.UserAccount
import com.dratabex.myapplication.ui.admin.AdminViewModel
import com.dratabex.myapplication.ui.agent.AgentViewModel
import com.dratabex.myapplication.ui.applications.ApplicationsScreen
import com.dratabex.myapplication.ui.customer.CustomerViewModel

/**
 * The container controller must declare a "contribution_spreadsheet" destination, because
 * NavController.navigate throws IllegalArgumentException for a route it cannot match.
 */
internal class ApplicationsRouteContent(
    private val currentUser: UserAccount,
    private val adminViewModel: AdminViewModel,
    private val agentViewModel: AgentViewModel,
    private val containerNavController: NavHostController,
    private val customerViewModel: CustomerViewModel
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // The argument given to onSelectCustomer is dropped, so every call pushes the same
        // "contribution_spreadsheet" route.
        ApplicationsScreen(
            currentUser = currentUser,
            adminViewModel = adminViewModel,
            agentViewModel = agentViewModel,
            onSelectCustomer = { _ ->
                containerNavController.navigate("contribution_spreadsheet")
            },
            customerViewModel = customerViewModel
        )
    }
}
