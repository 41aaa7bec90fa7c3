/*
 * Adapts the agent loans screen to a navigation destination. It is built once with the agent view
 * model, the signed-in user and the container controller, and each invoke passes those values to
 * AgentLoansScreen together with a back action.
 */
package com.dratabex.myapplication.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dratabex.myapplication.data.model.UserAccount
import com.dratabex.myapplication.ui.agent.AgentLoansScreen
import com.dratabex.myapplication.ui.agent.AgentViewModel

internal class AgentLoansRouteContent(
    private val agentViewModel: AgentViewModel,
    private val currentUser: UserAccount,
    private val containerNavController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Remembered against the controller so the lambda keeps its identity across
        // recompositions; the pop's Boolean result is dropped to fit the () -> Unit type.
        val onBack: () -> Unit = remember(containerNavController) { { containerNavController.popBackStack() } }
        AgentLoansScreen(
            agentViewModel = agentViewModel,
            currentUser = currentUser,
            onBack = onBack
        )
    }
}
