package com.dratabex.myapplication.ui.agent

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dratabex.myapplication.data.model.ContributionSheet
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.data.model.CustomerAccount
import com.dratabex.myapplication.data.model.Loan
import com.dratabex.myapplication.data.model.UserAccount

// Card content of the contribution spreadsheet screen; holds the captured state and data
// that the card content reads.
internal class ContributionSpreadsheetCardContent(
    private val isCustomer: Boolean,
    private val sheet: ContributionSheet,
    private val customer: Customer,
    private val customerAllLoans: List<Loan>,
    private val loans: List<Loan>,
    private val loanBalance: Double,
    private val showCustomerFullProfileModal: MutableState<Boolean>,
    private val selectedAccount: CustomerAccount?,
    private val allTimeCustomerSheets: List<ContributionSheet>,
    private val customerAccounts: List<CustomerAccount>,
    private val onSelectAccount: (CustomerAccount) -> Unit,
    private val onCreateNewCustomerAccount: (Customer, String, String, Double, Int, Int) -> Unit,
    private val agentId: String,
    private val currentYear: MutableIntState,
    private val currentMonth: MutableIntState,
    private val showTopNetBalanceDetailModal: MutableState<Boolean>,
    private val overallNetBalance: Double,
    private val quickSaveAmountInput: MutableState<String>,
    private val showQuickSaveModal: MutableState<Boolean>,
    private val showLoanHistoryModal: MutableState<Boolean>,
    private val repayAmountInput: MutableState<String>,
    private val repaySourceMethod: MutableIntState,
    private val showRepayLoanModal: MutableState<Boolean>,
    private val recentRepaidLoanAmount: Double,
    private val enterAmount: MutableState<String>,
    private val confirmAmount: MutableState<String>,
    private val customRateInput: MutableState<String>,
    private val showRecordDepositDialog: MutableState<Boolean>,
    private val showNetBalanceBreakdownModal: MutableState<Boolean>,
    private val currentUser: UserAccount?,
    private val onRequestReopenTracker: (ContributionSheet, Customer, String) -> Unit,
    private val showTrackerSelectorMenu: MutableState<Boolean>,
    private val showCloseConfirmationDialog: MutableState<Boolean>,
    private val showReopenConfirmationDialog: MutableState<Boolean>,
    private val requestedReopenSheetIds: MutableState<Set<String>>,
    private val isAdmin: Boolean,
    private val showApplicationOptionsDialog: MutableState<Boolean>,
    private val deleteAmountInput: MutableState<String>,
    private val showDeleteContributionModal: MutableState<Boolean>
)
