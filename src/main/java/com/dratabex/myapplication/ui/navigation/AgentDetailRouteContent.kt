/*
 * Shows the agent detail screen for a navigation destination. It hands the admin and agent view
 * models it was built with to AgentDetailScreen and turns that screen's callbacks into push and
 * pop calls on the container NavHostController.
 */
package com.dratabex.myapplication.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dratabex.myapplication.ui.admin.AdminViewModel
import com.dratabex.myapplication.ui.admin.AgentDetailScreen
import com.dratabex.myapplication.ui.agent.AgentViewModel

internal class AgentDetailRouteContent(
    private val adminViewModel: AdminViewModel,
    private val agentViewModel: AgentViewModel,
    private val containerNavController: NavHostController
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Back pops the container back stack. The contribution callback ignores its argument and
        // pushes the fixed "contribution_spreadsheet" route onto the same controller.
        AgentDetailScreen(
            viewModel = adminViewModel,
            agentViewModel = agentViewModel,
            onNavigateToContribution = { _ ->
                containerNavController.navigate("contribution_spreadsheet")
            },
            onBack = { containerNavController.popBackStack() }
        )
    }
}
