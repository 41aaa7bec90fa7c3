package com.dratabex.myapplication.ui.agent

import com.dratabex.myapplication.data.model.ContributionSheet
import com.dratabex.myapplication.data.model.Customer
import kotlinx.coroutines.flow.FlowCollector

/**
 * Mirrors each emission of a customer's sheets into view model state, then keeps the customer's
 * rates and the selected sheet in step with it.
 */
internal class ContributionSheetsCollector(
    private val viewModel: AgentViewModel,
    private val customer: Customer,
    private val year: Int,
    private val month: Int
) : FlowCollector<List<ContributionSheet>> {
    override suspend fun emit(sheets: List<ContributionSheet>) {
        viewModel._allTimeCustomerSheets.value = sheets
        viewModel._activeMonthSheets.value = sheets

        // Sync customer dailyRate and activeRates with the rates of the open sheets.
        val openSheetsRates = sheets.filter { it.isActive && it.dailyRate > 0 }
            .map { it.dailyRate }.distinct().sorted()
        // Rates are distinct and sorted, so this runs only when the set of open rates changes. For
        // example, active sheets at 500, 200 and 500 give [200, 500] and dailyRate 200; no open
        // sheets gives 0.0.
        if (customer.activeRates != openSheetsRates) {
            val syncedCustomer = customer.copy(
                dailyRate = openSheetsRates.firstOrNull() ?: 0.0,
                activeRates = openSheetsRates
            )
            viewModel.customerRepository.registerCustomer(syncedCustomer)
            viewModel._selectedCustomer.value = syncedCustomer
        }

        val currentAcc = viewModel._selectedAccount.value
        val matching = sheets.filter { it.belongsToAccount(currentAcc) }

        // With no matching sheet and no selected account, the active sheet is left unchanged.
        if (matching.isNotEmpty()) {
            val currentSelectedId = viewModel._activeSheet.value?.id
            val stickySelection = matching.find { it.id == currentSelectedId }

            // Keep the current selection, else the first active sheet, else the first sheet.
            val firstSheet = stickySelection
                ?: matching.firstOrNull { it.isActive }
                ?: matching.first()
            viewModel._activeSheet.value = firstSheet
        } else {
            // Auto-create if missing
            if (currentAcc != null) {
                // The id combines customer, year, month, index 1 and account id. Here the sheet
                // only goes into view state.
                val mockSheet = ContributionSheet(
                    id = "${customer.id}_${year}_${month}_1_${currentAcc.id}",
                    businessId = customer.businessId.ifBlank { "default_biz_001" },
                    customerId = customer.id,
                    assignedAccountId = currentAcc.id,
                    agentId = customer.agentId,
                    year = year,
                    month = month,
                    accountIndex = 1,
                    name = "Contribution 1",
                    dailyRate = customer.dailyContributionAmount,
                    isRepaymentUnlocked = true
                )
                viewModel._activeSheet.value = mockSheet
                // The emitted list lacks the new sheet, so it is appended to keep both lists
                // consistent with the active sheet.
                viewModel._allTimeCustomerSheets.value = sheets + mockSheet
                viewModel._activeMonthSheets.value = sheets + mockSheet
            }
        }
    }
}
