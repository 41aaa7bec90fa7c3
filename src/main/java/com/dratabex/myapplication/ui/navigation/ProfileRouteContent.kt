/*
 * Connects the profile destination to ProfileScreen without any navigation of its own. Logging out
 * goes through the onLogout callback the caller supplies, and the signed-in user and both view
 * models are passed through unchanged on every invoke.
 */
package com.dratabex.myapplication.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.dratabex.myapplication.data.model.UserAccount
import com.dratabex.myapplication.ui.agent.AgentViewModel
import com.dratabex.myapplication.ui.customer.CustomerViewModel
import com.dratabex.myapplication.ui.profile.ProfileScreen

internal class ProfileRouteContent(
    private val currentUser: UserAccount,
    private val agentViewModel: AgentViewModel,
    private val onLogout: () -> Unit,
    private val customerViewModel: CustomerViewModel
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        ProfileScreen(
            currentUser = currentUser,
            agentViewModel = agentViewModel,
            onLogout = onLogout,
            customerViewModel = customerViewModel
        )
    }
}
