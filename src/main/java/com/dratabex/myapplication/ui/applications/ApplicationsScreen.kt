/*
 * Shows a list of loan applications that depends on the user's role, with filter tabs and swipe
 * actions for changing a loan's status. ApplicationsScreen picks the loan, customer and sheet
 * lists from the admin, agent or customer view model according to that role, loads data once per
 * user, and filters the loans by the chosen tab and by a local set of already processed ids. Each
 * row is drawn by LoanApplicationItem, which finds the loan's customer and contribution sheet,
 * computes metrics, and lets an admin change the status only when the approval rule allows it.
 * View-model messages reach a snackbar through a local state slot.
 */
package com.dratabex.myapplication.ui.applications

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState
import com.dratabex.myapplication.data.model.ContributionSheet
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.data.model.Loan
import com.dratabex.myapplication.data.model.LoanStatus
import com.dratabex.myapplication.data.model.UserAccount
import com.dratabex.myapplication.data.model.UserRole
import com.dratabex.myapplication.ui.admin.AdminViewModel
import com.dratabex.myapplication.ui.agent.AgentViewModel
import com.dratabex.myapplication.ui.customer.CustomerViewModel
import java.util.Calendar

/**
 * Entry composable. The role flags come from currentUser and decide which view model feeds every
 * list below. ADMIN and BUSINESS_ADMIN count as admin. Every other non-customer role is treated as
 * an agent.
 */
@Composable
fun ApplicationsScreen(
    currentUser: UserAccount,
    adminViewModel: AdminViewModel,
    agentViewModel: AgentViewModel,
    onSelectCustomer: (Customer) -> Unit = {},
    customerViewModel: CustomerViewModel = viewModel()
) {
    val context = LocalContext.current
    val isAdmin = currentUser.role == UserRole.ADMIN || currentUser.role == UserRole.BUSINESS_ADMIN
    val isCustomer = currentUser.role == UserRole.CUSTOMER

    // All three loan flows are collected whatever the role, so each stays subscribed, and only the
    // selection below decides which one is shown.
    val customerLoans by customerViewModel.loans.collectAsState()
    val adminLoans by adminViewModel.allLoans.collectAsState()
    val agentLoans by agentViewModel.loans.collectAsState()
    val baseLoansList = if (isAdmin) adminLoans else agentLoans
    // A customer sees customerViewModel's loans. Otherwise admin or agent loans are used. Keying
    // on all three inputs rebuilds the list when any of them changes.
    val loansList = remember(baseLoansList, customerLoans, isCustomer) {
        if (isCustomer) customerLoans else baseLoansList
    }
    
    val allCustomersAdmin by adminViewModel.allCustomers.collectAsState()
    val allCustomersAgent by agentViewModel.customers.collectAsState()
    // Customers and sheets have no customer branch, so a customer user gets the agent view model's
    // lists here.
    val allCustomers = if (isAdmin) allCustomersAdmin else allCustomersAgent

    val allSheetsAdmin by adminViewModel.allSheets.collectAsState()
    val allSheetsAgent by agentViewModel.activeMonthSheets.collectAsState()
    val allSheets = if (isAdmin) allSheetsAdmin else allSheetsAgent

    val operationMessageAdmin by adminViewModel.operationMessage.collectAsState()
    val operationMessageAgent by agentViewModel.operationMessage.collectAsState()

    var filterTab by remember { mutableIntStateOf(0) } // 0: Pending, 1: Approved/Disbursed, 2: All
    
    // Ids of loans that an admin has just acted on. They are hidden at once, before the loan flow
    // reflects the new status, and the set lives only while this screen stays composed.
    var processedLoanIds by remember { mutableStateOf(emptySet<String>()) }
    
    val snackbarHostState = remember { SnackbarHostState() }
    val cal = Calendar.getInstance()
    val year = cal.get(Calendar.YEAR)
    // Calendar.MONTH is zero-based, so January yields 1. Both values are read again on each
    // recomposition and passed to the metrics calculation.
    val month = cal.get(Calendar.MONTH) + 1

    // Runs again only when currentUser changes, so the data load for a user happens once. The role
    // picks the loader: admins by businessId, customers and agents by uid.
    LaunchedEffect(currentUser) {
        if (isAdmin) {
            adminViewModel.loadAdminData(currentUser.businessId)
        } else if (isCustomer) {
            customerViewModel.loadCustomerDataForUser(currentUser.uid)
        } else {
            agentViewModel.loadAgentData(currentUser.uid)
        }
    }

    var activeSnackbarMessage by remember { mutableStateOf<String?>(null) }
    // Copies a new view-model message into local state and then clears it in the view model, so
    // that a later identical message sets the flow again and is shown again.
    LaunchedEffect(operationMessageAdmin, operationMessageAgent) {
        val msg = if (isAdmin) operationMessageAdmin else operationMessageAgent
        if (msg != null) {
            activeSnackbarMessage = msg
            if (isAdmin) adminViewModel.clearMessage() else agentViewModel.clearMessage()
        }
    }
    
    // showSnackbar suspends until the snackbar is dismissed, and only then is the slot reset. If
    // another message arrives first, the key change cancels this coroutine and shows the new
    // message instead.
    LaunchedEffect(activeSnackbarMessage) {
        val msg = activeSnackbarMessage
        if (msg != null) {
            snackbarHostState.showSnackbar(msg)
            activeSnackbarMessage = null
        }
    }

    // Processed ids are removed first, then the tab filter is applied. Example: loans A PENDING, B
    // APPROVED, C DECLINED with A processed give tab 0 an empty list, tab 1 [B], and tab 2 [B, C].
    val filteredLoans = remember(loansList, filterTab, processedLoanIds) {
        val baseList = loansList.filter { it.id !in processedLoanIds }
        when (filterTab) {
            0 -> baseList.filter { it.status == LoanStatus.PENDING }
            1 -> baseList.filter { it.status == LoanStatus.APPROVED || it.status == LoanStatus.DISBURSED }
            else -> baseList
        }
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            Spacer(modifier = Modifier.statusBarsPadding())
            Spacer(modifier = Modifier.height(24.dp))

            Surface(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                shape = RoundedCornerShape(24.dp),
                color = MaterialTheme.colorScheme.surfaceVariant,
                tonalElevation = 2.dp
            ) {
                // The tabs get the unfiltered loansList, so their counts still include loans
                // hidden as processed.
                ApplicationsFilterTabs(loansList, filterTab, onFilterTabChange = { filterTab = it })
            }

            Spacer(modifier = Modifier.height(14.dp))

            Box(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp), contentAlignment = Alignment.TopStart) {
                // The empty text depends only on the tab. It does not show whether loans were
                // hidden by the processed set.
                if (filteredLoans.isEmpty()) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(
                            text = if (filterTab == 0) "No pending applications requiring attention." else "No application records found.",
                            color = MaterialTheme.colorScheme.outline
                        )
                    }
                } else {
                    LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Keying rows by loan id keeps each row's state tied to its loan when a
                        // processed loan drops out of the list.
                        items(filteredLoans, key = { it.id }) { loan ->
                            LoanApplicationItem(
                                loan = loan,
                                loansList = loansList,
                                allCustomers = allCustomers,
                                allSheets = allSheets,
                                agentViewModel = agentViewModel,
                                year = year,
                                month = month,
                                onSelectCustomer = onSelectCustomer,
                                isAdmin = isAdmin,
                                adminViewModel = adminViewModel,
                                currentUser = currentUser,
                                context = context,
                                onLoanProcessed = { processedLoanIds = processedLoanIds + it }
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ApplicationsFilterTabs(
    loans: List<Loan>,
    filterTab: Int,
    onFilterTabChange: (Int) -> Unit
) {
    // Indicator and divider are empty, so the selected tab is marked only by the clip and
    // background set on each Tab.
    ScrollableTabRow(
        selectedTabIndex = filterTab,
        modifier = Modifier.fillMaxWidth(),
        containerColor = Color.Transparent,
        contentColor = MaterialTheme.colorScheme.primary,
        edgePadding = 24.dp,
        indicator = {},
        divider = {}
    ) {
        val tabs = listOf("Pending Approval", "Approved & Disbursed", "All Loans")
        tabs.forEachIndexed { index, title ->
            val selected = filterTab == index
            // Counts use the same status rules as the filter in ApplicationsScreen, so a badge
            // matches its tab except for processed loans. "All Loans" counts every loan.
            val badgeCount = when (index) {
                0 -> loans.count { it.status == LoanStatus.PENDING }
                1 -> loans.count { it.status == LoanStatus.APPROVED || it.status == LoanStatus.DISBURSED }
                else -> loans.size
            }
            Tab(
                selected = selected,
                onClick = { onFilterTabChange(index) },
                modifier = Modifier
                    .padding(horizontal = 3.dp, vertical = 3.dp)
                    .clip(if (selected) RoundedCornerShape(16.dp) else RoundedCornerShape(50))
                    .background(if (selected) MaterialTheme.colorScheme.primary else Color.Transparent)
                    .heightIn(min = 36.dp),
                text = {
                    Text(
                        text = "$title ($badgeCount)",
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                        color = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelMedium
                    )
                },
                selectedContentColor = MaterialTheme.colorScheme.onPrimary,
                unselectedContentColor = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * One row. It resolves the loan's customer and sheet from the shared lists, then passes a
 * status-change callback that applies the admin approval rule.
 */
@Composable
private fun LoanApplicationItem(
    loan: Loan,
    loansList: List<Loan>,
    allCustomers: List<Customer>,
    allSheets: List<ContributionSheet>,
    agentViewModel: AgentViewModel,
    year: Int,
    month: Int,
    onSelectCustomer: (Customer) -> Unit,
    isAdmin: Boolean,
    adminViewModel: AdminViewModel,
    currentUser: UserAccount,
    context: Context,
    onLoanProcessed: (String) -> Unit
) {
    // Null when no customer in the list has the loan's customerId. The card then gets a null
    // profile and metrics stay null.
    val customer = remember(allCustomers, loan.customerId) {
        allCustomers.find { it.id == loan.customerId }
    }
    // Keyed on the customer's id rather than the loan, so the sheet lookup runs again once the
    // customer appears in the list.
    val sheet = remember(allSheets, customer?.id) {
        allSheets.find { it.customerId == customer?.id }
    }
    // The limit and other metrics count all of the customer's loans, whichever tab is shown, and
    // follow changes to the customer and the sheet. The result is null when either the sheet or the
    // customer is missing.
    val metrics = remember(customer, sheet, year, month, loansList) {
        // Either early return yields null, which the approval check below treats as a loan limit
        // of 0.
        val validSheet = sheet ?: return@remember null
        val validCustomer = customer ?: return@remember null
        agentViewModel.calculateCustomerMetrics(
            customer = validCustomer,
            sheet = validSheet,
            activeYearContext = year,
            rollingMonthsContext = month,
            loans = loansList
        )
    }

    // The long-click action gets the possibly null customer together with the period values used
    // for metrics.
    com.dratabex.myapplication.ui.loans.SwipeableLoanCard(
        loan = loan,
        customerProfile = customer,
        isAdmin = isAdmin,
        onLongClick = SelectCustomerAction(customer, agentViewModel, year, month, onSelectCustomer),
        onQuickStatusChange = { newStatus ->
            if (isAdmin) {
                // Only approval is gated: any other new status goes through. Example: metrics null
                // or loanLimit 0 with APPROVED shows the toast and leaves the loan visible, while
                // a loanLimit of 5000 lets it pass. For non-admins the callback does nothing.
                if (newStatus != LoanStatus.APPROVED || (metrics?.loanLimit ?: 0L) > 0L) {
                    adminViewModel.updateLoanStatus(loan, newStatus)
                    // Marking the loan processed removes its card from every tab at once, without
                    // waiting for the update to come back through the loan flow.
                    onLoanProcessed(loan.id)
                } else {
                    Toast.makeText(context, "Cannot approve: Customer has insufficient savings to cover interest.", Toast.LENGTH_SHORT).show()
                }
            }
        },
        onAcceptDeclined = {},
        onAcceptApproved = {},
        modifier = Modifier.fillMaxWidth()
    )
}
