package com.dratabex.myapplication.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.ui.admin.AdminChargesScreen
import com.dratabex.myapplication.ui.admin.AdminViewModel
import com.dratabex.myapplication.ui.agent.AgentViewModel

/**
 * Destination content for the admin charges route. It holds the view models and container
 * controller it was built with, so every composition uses those same instances.
 */
internal class ChargesRouteContent(
    private val adminViewModel: AdminViewModel,
    private val agentViewModel: AgentViewModel,
    private val containerNavController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Keyed on the controller so the callback keeps its identity across recompositions. The
        // charges card has already selected the customer and its sheet in the view model, so every
        // selection opens the same "contribution_spreadsheet" route.
        val onCustomerSelected = remember(containerNavController) {
            { _: Customer ->
                containerNavController.navigate("contribution_spreadsheet")
            }
        }
        AdminChargesScreen(
            viewModel = adminViewModel,
            agentViewModel = agentViewModel,
            onCustomerSelected = onCustomerSelected
        )
    }
}
