/*
 * Hosts customer registration and decides where the user lands afterwards. When
 * RegisterCustomerScreen reports a new customer, the callback selects it in the agent view model
 * and loads the current month's sheet, then navigates to the spreadsheet; back pops the container
 * stack.
 */
package com.dratabex.myapplication.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.data.model.UserAccount
import com.dratabex.myapplication.ui.agent.AgentViewModel
import com.dratabex.myapplication.ui.agent.RegisterCustomerScreen
import java.util.Calendar

internal class RegisterCustomerRouteContent(
    private val agentViewModel: AgentViewModel,
    private val currentUser: UserAccount,
    private val containerNavController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val onRegistered = remember(agentViewModel, containerNavController) {
            { customer: Customer ->
                // Open the new customer's sheet for the current month, keeping the list below it.
                val cal = Calendar.getInstance()
                val year = cal.get(Calendar.YEAR)
                // Calendar.MONTH counts from zero, so March reads as 2 and the +1 turns it into 3.
                val month = cal.get(Calendar.MONTH) + 1
                agentViewModel.selectCustomerAndLoadSheet(customer, year, month)
                containerNavController.navigate("contribution_spreadsheet") {
                    // Clears the entries above "customer_list" but keeps it: list, register
                    // becomes list, contribution_spreadsheet, so back skips the form.
                    popUpTo("customer_list") { inclusive = false }
                }
            }
        }
        val onBack: () -> Unit = remember(containerNavController) { { containerNavController.popBackStack() } }
        RegisterCustomerScreen(
            viewModel = agentViewModel,
            currentUser = currentUser,
            onRegistered = onRegistered,
            onBack = onBack
        )
    }
}
