/*
 * Shows the contribution spreadsheet destination for whichever customer is currently selected in
 * the shared AgentViewModel. The screen receives that customer's id, the signed-in user and a back
 * callback that pops the container stack. Callers must select the customer before navigating here;
 * with no selection, customerId falls back to an empty string.
 */
package com.dratabex.myapplication.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dratabex.myapplication.data.model.UserAccount
import com.dratabex.myapplication.ui.agent.AgentViewModel
import com.dratabex.myapplication.ui.agent.ContributionSpreadsheetScreen

internal class ContributionSpreadsheetRouteContent(
    private val agentViewModel: AgentViewModel,
    private val currentUser: UserAccount,
    private val containerNavController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // The customer travels through AgentViewModel.selectedCustomer; no route argument is read
        // from backStackEntry.
        val customerId = agentViewModel.selectedCustomer.collectAsState().value?.id ?: ""
        // Back pops one entry from the container stack, returning to whichever screen opened the
        // sheet.
        val onBack: () -> Unit = remember(containerNavController) {
            { containerNavController.popBackStack() }
        }
        // Because collectAsState recomposes invoke on every emission, a new selection reaches the
        // screen as a new customerId without navigating again.
        ContributionSpreadsheetScreen(
            viewModel = agentViewModel,
            currentUser = currentUser,
            customerId = customerId,
            onBack = onBack
        )
    }
}
