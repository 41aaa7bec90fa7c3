/*
 * Wires the customer list screen into the container's navigation. Each invoke builds three
 * callbacks, all remembered against the container controller: choosing a customer pushes
 * "contribution_spreadsheet", registering pushes "register_customer", and back pops the stack.
 * Customer state itself is read and changed through the shared agent view model.
 */
package com.dratabex.myapplication.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.ui.agent.AgentViewModel
import com.dratabex.myapplication.ui.agent.CustomerListScreen

internal class CustomerListRouteContent(
    private val agentViewModel: AgentViewModel,
    private val containerNavController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // The list item has already selected the customer in the view model (SelectCustomerAction),
        // so this callback only navigates to "contribution_spreadsheet".
        val onCustomerSelected = remember(containerNavController) {
            { _: Customer ->
                containerNavController.navigate("contribution_spreadsheet")
            }
        }
        // Pushes the registration form on top of the list, so popping from that form lands back on
        // this list.
        val onRegister = remember(containerNavController) {
            { containerNavController.navigate("register_customer") }
        }
        // Returns to whatever destination sat below this one; the explicit type drops
        // popBackStack's Boolean result.
        val onBack: () -> Unit = remember(containerNavController) {
            { containerNavController.popBackStack() }
        }
        CustomerListScreen(
            viewModel = agentViewModel,
            onCustomerSelected = onCustomerSelected,
            onRegisterCustomer = onRegister,
            onBack = onBack
        )
    }
}
