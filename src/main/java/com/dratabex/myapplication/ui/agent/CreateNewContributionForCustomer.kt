package com.dratabex.myapplication.ui.agent

import com.dratabex.myapplication.data.model.ContributionSheet
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.data.model.CustomerAccount

internal class CreateNewContributionForCustomer(
    private val customAccount: CustomerAccount?,
    private val viewModel: AgentViewModel,
    private val customer: Customer,
    private val year: Int,
    private val month: Int,
    private val agentId: String,
    private val dailyRate: Double
) {
    suspend operator fun invoke() {
        // An explicitly passed account wins; otherwise the view model's selected account is used,
        // and if both are null the sheet gets no account ID.
        val acc = customAccount ?: viewModel._selectedAccount.value
        val accId = acc?.id ?: ""
        val accTitle = acc?.accountTitle
        
        // Find existing sheets to get the next index
        val existingSheets = viewModel.contributionRepository.getCustomerSheetsOnce(customer.id)
        // Numbering is per account and continues after the highest existing index, so gaps are not
        // refilled: indexes 1 and 3 give 4, none gives 1.
        val nextIndex = (existingSheets.filter {
            it.belongsToAccount(acc)
        }.maxOfOrNull { it.sheetIndex } ?: 0) + 1
        
        // Ensure sheet ID is unique by including the account ID
        val sheetId = "${customer.id}_${year}_${month}_${nextIndex}_${accId}"
        val newSheetTitle = "Contribution $nextIndex"
        
        val sheet = ContributionSheet(
            id = sheetId,
            customerId = customer.id,
            accountId = accId,
            agentId = agentId,
            year = year,
            month = month,
            sheetIndex = nextIndex,
            sheetTitle = newSheetTitle,
            dailyRate = dailyRate,
            isActive = true
        )
        
        // Add dailyRate to the positive, distinct, sorted active rates
        val newActiveRates = (customer.activeRates + dailyRate).filter { it > 0 }.distinct().sorted()
        // Rates like [500, 1000] plus 1000 stay [500, 1000]; a zero or negative rate is dropped.
        val updatedCustomer = customer.copy(dailyRate = dailyRate, activeRates = newActiveRates)
        // The customer is saved before the sheet is created, and the failure branch below only
        // sets a message.
        viewModel.customerRepository.registerCustomer(updatedCustomer)
        
        viewModel.contributionRepository.createNewContributionSheet(sheet)
            .onSuccess { 
                viewModel._activeSheet.value = sheet
                // toInt truncates, so 1500.75 shows as ₦1500.
                viewModel._operationMessage.value = "Created $newSheetTitle with daily rate ₦${dailyRate.toInt()}!" 
            }
            .onFailure { e -> 
                viewModel._operationMessage.value = "Failed to create contribution: ${e.localizedMessage}" 
            }
    }
}
