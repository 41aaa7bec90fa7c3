/*
 * Wraps Compose state holders in one-line private functions, so each value is read or written
 * through a named call instead of `.value`, `.intValue` or `.longValue`. Holders typed as
 * read-only `State` (selected agent, the customer, loan, transaction and sheet lists, search query
 * and filters, scroll-to-top flag) get only a reader. Holders typed as `MutableState`,
 * `MutableIntState` or `MutableLongState` get a matching writer. No function keeps anything of its
 * own: the caller owns every holder and passes it in on each call, so a reader and its writer
 * share state only through that argument.
 */
package com.dratabex.myapplication.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.dratabex.myapplication.data.model.TransactionType
import com.dratabex.myapplication.ui.agent.AgentViewModel
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import com.dratabex.myapplication.data.model.ContributionSheet
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.data.model.Loan
import com.dratabex.myapplication.data.model.TransactionRecord
import com.dratabex.myapplication.data.model.UserAccount
import com.dratabex.myapplication.ui.agent.CustomerAdvancedFilter
import com.dratabex.myapplication.ui.agent.CustomerQuickFilter
import com.dratabex.myapplication.ui.agent.DateRangePreset
import com.dratabex.myapplication.ui.agent.filterAgentCustomers
import com.dratabex.myapplication.ui.agent.periodStart

// Read/write accessors for the state holders backing AgentDetailScreen.
private fun readSelectedAgent(selectedAgent: State<UserAccount?>): UserAccount? = selectedAgent.value

/**
 * The list readers hand back whatever list the holder currently holds, with no copying or
 * filtering, and an empty list comes back empty.
 */
private fun readAllCustomers(allCustomers: State<List<Customer>>): List<Customer> = allCustomers.value

private fun readAllLoans(allLoans: State<List<Loan>>): List<Loan> = allLoans.value

private fun readAllTransactions(allTransactions: State<List<TransactionRecord>>): List<TransactionRecord> = allTransactions.value

private fun readAllSheets(allSheets: State<List<ContributionSheet>>): List<ContributionSheet> = allSheets.value

/**
 * `MutableIntState` keeps the tab as a primitive `Int`; `writeSelectedTab` stores any `Int`,
 * negative or past the last tab, without a bounds check.
 */
private fun readSelectedTab(selectedTab: MutableIntState): Int = selectedTab.intValue

private fun writeSelectedTab(selectedTab: MutableIntState, value: Int) {
    selectedTab.intValue = value
}

/**
 * The title is nullable, and `writePeriodDialogTitle` passes null straight through to the holder.
 */
private fun readPeriodDialogTitle(state: MutableState<String?>): String? = state.value

private fun writePeriodDialogTitle(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * This preset holder is nullable, unlike the charges preset further down, so a reader must handle
 * null here.
 */
private fun readPeriodDialogPreset(state: MutableState<DateRangePreset?>): DateRangePreset? = state.value

private fun writePeriodDialogPreset(state: MutableState<DateRangePreset?>, value: DateRangePreset?) {
    state.value = value
}

/**
 * Each Boolean writer assigns unconditionally, so writing the value already held is allowed and
 * needs no prior read.
 */
private fun readShowAgentChargesFullPage(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowAgentChargesFullPage(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The search, quick-filter and advanced-filter readers take plain `State`, so nothing in this file
 * can change them.
 */
private fun readSearchQuery(state: State<String>): String = state.value

private fun readSelectedQuickFilter(state: State<CustomerQuickFilter>): CustomerQuickFilter = state.value

/**
 * The set is returned as held, and an empty set comes back as empty.
 */
private fun readSelectedAdvancedFilters(state: State<Set<CustomerAdvancedFilter>>): Set<CustomerAdvancedFilter> = state.value

private fun readShowAdvancedFilterModal(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowAdvancedFilterModal(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Only a reader exists for the scroll-to-top flag, because its holder is typed as read-only
 * `State`.
 */
private fun readShowScrollToTop(state: State<Boolean>): Boolean = state.value

private fun readShowAgentFullProfileModal(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowAgentFullProfileModal(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowAdminAgentSettingsModal(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowAdminAgentSettingsModal(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The charges preset holder is non-null, so `readSelectedChargesDatePreset` always yields a
 * `DateRangePreset`.
 */
private fun readSelectedChargesDatePreset(state: MutableState<DateRangePreset>): DateRangePreset = state.value

private fun writeSelectedChargesDatePreset(state: MutableState<DateRangePreset>, value: DateRangePreset) {
    state.value = value
}

private fun readShowChargesDateFilterModal(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowChargesDateFilterModal(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The custom start is a `Long` millis value; its writer is independent of the end writer, so
 * nothing here keeps start at or before end.
 */
private fun readChargesCustomStartDateMillis(state: MutableLongState): Long = state.longValue

private fun writeChargesCustomStartDateMillis(state: MutableLongState, value: Long) {
    state.longValue = value
}

/**
 * A start of 2000 and an end of 1000 would both be stored unchanged, because these functions do no
 * ordering.
 */
private fun readChargesCustomEndDateMillis(state: MutableLongState): Long = state.longValue

private fun writeChargesCustomEndDateMillis(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun readShowChargesCustomDateRangePickerDialog(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowChargesCustomDateRangePickerDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The refund sheet is nullable, and writing null stores null in place of any sheet held before.
 */
private fun readSelectedSheetForRefund(state: MutableState<ContributionSheet?>): ContributionSheet? = state.value

private fun writeSelectedSheetForRefund(state: MutableState<ContributionSheet?>, value: ContributionSheet?) {
    state.value = value
}

private fun readShowPayoutBreakdownModal(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowPayoutBreakdownModal(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowLoanBreakdownModal(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowLoanBreakdownModal(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The progress flag and the success-popup flag are separate holders, and these functions never tie
 * one to the other.
 */
private fun readIsResettingAgentPassProgress(state: MutableState<Boolean>): Boolean = state.value

private fun writeIsResettingAgentPassProgress(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowAgentPassResetSuccessPopup(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowAgentPassResetSuccessPopup(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The reset target name is nullable, unlike the edit inputs below, which are non-null strings.
 */
private fun readResetAgentTargetName(state: MutableState<String?>): String? = state.value

private fun writeResetAgentTargetName(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * The edit-input writers store any string as given, including an empty one, with no trimming or
 * validation.
 */
private fun readEditAgentNameInput(state: MutableState<String>): String = state.value

private fun writeEditAgentNameInput(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readEditAgentPhoneInput(state: MutableState<String>): String = state.value

private fun writeEditAgentPhoneInput(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readEditAgentBranchInput(state: MutableState<String>): String = state.value

private fun writeEditAgentBranchInput(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * The new password and its confirmation live in separate holders, and nothing here compares them.
 */
private fun readNewAgentPassInput(state: MutableState<String>): String = state.value

private fun writeNewAgentPassInput(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readShowConfirmDeleteAgentDialog(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowConfirmDeleteAgentDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The current and new password visibility flags are independent, so toggling one leaves the other
 * unchanged.
 */
private fun readIsCurrentPassVisible(state: MutableState<Boolean>): Boolean = state.value

private fun writeIsCurrentPassVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readIsNewPassVisible(state: MutableState<Boolean>): Boolean = state.value

private fun writeIsNewPassVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * `writeConfirmAgentPassInput` stores the confirmation text as given, the same as the other input
 * writers.
 */
private fun readConfirmAgentPassInput(state: MutableState<String>): String = state.value

private fun writeConfirmAgentPassInput(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * One field agent's page for the admin: the agent's customers and collections, the period history,
 * payout and loan breakdowns, the charges page with refunds, and the agent settings (status,
 * profile, password reset, delete). The agent shown is the one chosen with selectAgentForAudit,
 * refreshed from the live agent list so a status change shows at once.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgentDetailScreen(
    viewModel: AdminViewModel,
    agentViewModel: AgentViewModel,
    onNavigateToContribution: (Customer) -> Unit,
    onBack: () -> Unit
) {
    val selectedAgent = viewModel.selectedAgentForAudit.collectAsState()
    val agents by viewModel.agents.collectAsState()
    val allCustomers = viewModel.allCustomers.collectAsState()
    val allLoans = viewModel.allLoans.collectAsState()
    val allTransactions = viewModel.allTransactions.collectAsState()
    val allSheets = viewModel.allSheets.collectAsState()
    val agentTodayCollectionMap by viewModel.agentTodayCollectionMap.collectAsState()
    val searchQuery = viewModel.agentDetailSearchQuery.collectAsState()
    val selectedQuickFilter = viewModel.agentDetailQuickFilter.collectAsState()
    val selectedAdvancedFilters = viewModel.agentDetailAdvancedFilters.collectAsState()
    val snackbarHostState = rememberOperationSnackbarHostState(viewModel.operationMessage, viewModel::clearMessage)

    val selectedTab = remember { mutableIntStateOf(0) } // 0: Customers, 1: Collections
    val periodDialogTitle = remember { mutableStateOf<String?>(null) }
    val periodDialogPreset = remember { mutableStateOf<DateRangePreset?>(null) }
    val showAgentChargesFullPage = remember { mutableStateOf(false) }
    val showAdvancedFilterModal = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val showScrollToTop = remember { derivedStateOf { listState.firstVisibleItemIndex > 2 } }
    val showAgentFullProfileModal = remember { mutableStateOf(false) }
    val showAdminAgentSettingsModal = remember { mutableStateOf(false) }
    val selectedChargesDatePreset = remember { mutableStateOf(DateRangePreset.ALL_TIME) }
    val showChargesDateFilterModal = remember { mutableStateOf(false) }
    val chargesCustomStartDateMillis = remember { mutableLongStateOf(periodStart(DateRangePreset.THIS_MONTH)) }
    val chargesCustomEndDateMillis = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val showChargesCustomDateRangePickerDialog = remember { mutableStateOf(false) }
    val selectedSheetForRefund = remember { mutableStateOf<ContributionSheet?>(null) }
    val showPayoutBreakdownModal = remember { mutableStateOf(false) }
    val showLoanBreakdownModal = remember { mutableStateOf(false) }
    val isResettingAgentPassProgress = remember { mutableStateOf(false) }
    val showAgentPassResetSuccessPopup = remember { mutableStateOf(false) }
    val resetAgentTargetName = remember { mutableStateOf<String?>(null) }
    val showConfirmDeleteAgentDialog = remember { mutableStateOf(false) }
    val isCurrentPassVisible = remember { mutableStateOf(false) }
    val isNewPassVisible = remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()

    val agent = readSelectedAgent(selectedAgent)?.let { chosen -> agents.find { it.uid == chosen.uid } ?: chosen }
    if (agent == null) {
        Column(modifier = Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Text("No agent selected.")
            TextButton(onClick = onBack) { Text("Back") }
        }
        return
    }
    val editAgentNameInput = remember(agent.uid) { mutableStateOf(agent.fullName) }
    val editAgentPhoneInput = remember(agent.uid) { mutableStateOf(agent.phone) }
    val editAgentBranchInput = remember(agent.uid) { mutableStateOf(agent.branch) }
    val newAgentPassInput = remember(agent.uid) { mutableStateOf("") }
    val confirmAgentPassInput = remember(agent.uid) { mutableStateOf("") }

    val customers = readAllCustomers(allCustomers)
    val sheets = readAllSheets(allSheets)
    val agentCustomers = customers.filter { it.agentId == agent.uid }
    val agentSheets = sheets.filter { it.agentId == agent.uid }
    val agentOwingLoans = readAllLoans(allLoans).filter { it.agentId == agent.uid && it.isOwing() }
    val agentTransactions = readAllTransactions(allTransactions).filter { it.agentId == agent.uid }
    val agentPayoutBalance = agentSheets.sumOf { it.calculateMonthlyPayoutSavings() }
    val agentLoanBalance = agentOwingLoans.sumOf { it.remainingBalance }
    val filteredCustomers = filterAgentCustomers(
        agentCustomers, readAllLoans(allLoans), sheets, readSearchQuery(searchQuery),
        readSelectedQuickFilter(selectedQuickFilter), readSelectedAdvancedFilters(selectedAdvancedFilters)
    )
    val dateFormat = remember { SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()) }
    val cal = Calendar.getInstance()
    val year = cal.get(Calendar.YEAR)
    val month = cal.get(Calendar.MONTH) + 1

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            if (readShowScrollToTop(showScrollToTop) && !readShowAgentChargesFullPage(showAgentChargesFullPage)) {
                FloatingActionButton(onClick = { coroutineScope.launch { listState.animateScrollToItem(0) } }) {
                    Icon(Icons.Filled.KeyboardArrowUp, contentDescription = "Scroll to Top")
                }
            }
        }
    ) { padding ->
        if (readShowAgentChargesFullPage(showAgentChargesFullPage)) {
            val preset = readSelectedChargesDatePreset(selectedChargesDatePreset)
            val start = if (preset == DateRangePreset.CUSTOM) readChargesCustomStartDateMillis(chargesCustomStartDateMillis) else periodStart(preset)
            val end = if (preset == DateRangePreset.CUSTOM) readChargesCustomEndDateMillis(chargesCustomEndDateMillis) + 24L * 60L * 60L * 1000L - 1 else Long.MAX_VALUE
            val chargedSheets = agentSheets.filter { it.chargesDeducted > 0 && it.lastUpdated in start..end }.sortedByDescending { it.lastUpdated }
            LazyColumn(modifier = Modifier.fillMaxSize().padding(padding), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                item {
                    Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = { writeShowAgentChargesFullPage(showAgentChargesFullPage, false) }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Close Charges")
                        }
                        Text("${agent.fullName}'s Charges", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        OutlinedButton(onClick = { writeShowChargesDateFilterModal(showChargesDateFilterModal, true) }) { Text(filterLabel(preset.name)) }
                    }
                    Text(
                        "Total Charges: ${formatNaira(chargedSheets.sumOf { it.effectiveChargeDeducted() })} (${chargedSheets.size} trackers)",
                        modifier = Modifier.padding(horizontal = 16.dp), fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary
                    )
                }
                if (chargedSheets.isEmpty()) item { Text("No charges in this period.", modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.outline) }
                items(chargedSheets, key = { it.id }) { sheet ->
                    Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                        AgentDetailSheetContent(sheet, customers.find { it.id == sheet.customerId }?.fullName ?: "Customer", dateFormat, selectedSheetForRefund)
                    }
                }
            }
        } else {
            LazyColumn(state = listState, modifier = Modifier.fillMaxSize().padding(padding), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                item {
                    Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                        Text("Agent Audit", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        IconButton(onClick = { writeShowAdminAgentSettingsModal(showAdminAgentSettingsModal, true) }) {
                            Icon(Icons.Filled.Settings, contentDescription = "Agent Settings")
                        }
                    }
                }
                item {
                    Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                        AgentDetailCardContent(
                            showAgentFullProfileModal, agent, showAgentChargesFullPage, showPayoutBreakdownModal, agentPayoutBalance,
                            showLoanBreakdownModal, agentLoanBalance, periodDialogTitle, periodDialogPreset, agentTodayCollectionMap[agent.uid] ?: 0.0
                        )
                    }
                }
                item {
                    TabRow(selectedTabIndex = readSelectedTab(selectedTab)) {
                        Tab(selected = readSelectedTab(selectedTab) == 0, onClick = { writeSelectedTab(selectedTab, 0) }, text = { Text("Customers (${agentCustomers.size})") })
                        Tab(selected = readSelectedTab(selectedTab) == 1, onClick = { writeSelectedTab(selectedTab, 1) }, text = { Text("Collections") })
                    }
                }
                if (readSelectedTab(selectedTab) == 0) {
                    item {
                        Column(modifier = Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            CustomerSearchField(readSearchQuery(searchQuery), viewModel::updateAgentDetailSearchQuery, viewModel::clearAgentDetailSearchQuery)
                            Row(modifier = Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                                Surface(onClick = { writeShowAdvancedFilterModal(showAdvancedFilterModal, true) }, color = MaterialTheme.colorScheme.surfaceVariant, shape = MaterialTheme.shapes.small) {
                                    Row(modifier = Modifier.padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
                                        Icon(Icons.Filled.Tune, contentDescription = "Agent Customer Filters")
                                        AgentDetailCustomerCountLabel(filteredCustomers)()
                                    }
                                }
                                CustomerQuickFilter.entries.forEach { filter ->
                                    FilterChip(
                                        selected = readSelectedQuickFilter(selectedQuickFilter) == filter,
                                        onClick = { viewModel.updateAgentDetailQuickFilter(filter) },
                                        label = { Text(filterLabel(filter.name)) }
                                    )
                                }
                            }
                        }
                    }
                    if (filteredCustomers.isEmpty()) item { Text("No customers found.", modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.outline) }
                    items(filteredCustomers, key = { it.id }) { customer ->
                        val notSelecting = remember { mutableStateOf(false) }
                        val noSelection = remember { mutableStateOf(emptySet<String>()) }
                        Card(
                            onClick = {
                                agentViewModel.selectCustomerAndLoadSheet(customer, year, month)
                                onNavigateToContribution(customer)
                            },
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
                        ) {
                            CustomerRowContent(customer, notSelecting, noSelection, false, allSheets)
                        }
                    }
                } else {
                    if (agentTransactions.isEmpty()) item { Text("No collections recorded.", modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.outline) }
                    items(agentTransactions, key = { it.id }) { tx -> AdminTransactionRow(tx, dateFormat) }
                }
            }
        }
    }

    // Period history: the agent's cash collections within the chosen preset.
    val periodTitle = readPeriodDialogTitle(periodDialogTitle)
    if (periodTitle != null) {
        val preset = readPeriodDialogPreset(periodDialogPreset) ?: DateRangePreset.TODAY
        val from = periodStart(preset)
        val periodTxs = agentTransactions.filter {
            (it.type == TransactionType.CONTRIBUTION || it.type == TransactionType.LOAN_REPAYMENT) && it.timestamp >= from
        }
        val closePeriodDialog = { writePeriodDialogTitle(periodDialogTitle, null); writePeriodDialogPreset(periodDialogPreset, null) }
        AlertDialog(
            onDismissRequest = closePeriodDialog,
            title = { Text(periodTitle) },
            text = {
                Column {
                    Row(modifier = Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        listOf(DateRangePreset.TODAY, DateRangePreset.THIS_WEEK, DateRangePreset.THIS_MONTH, DateRangePreset.ALL_TIME).forEach { p ->
                            FilterChip(selected = p == preset, onClick = {
                                writePeriodDialogPreset(periodDialogPreset, p)
                                writePeriodDialogTitle(periodDialogTitle, "${agent.fullName}'s Contribution ${filterLabel(p.name)} History")
                            }, label = { Text(filterLabel(p.name)) })
                        }
                    }
                    Text("Total Collected: ${formatNaira(periodTxs.sumOf { it.amount })}", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(vertical = 8.dp))
                    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                        if (periodTxs.isEmpty()) Text("No collections in this period.", color = MaterialTheme.colorScheme.outline)
                        periodTxs.forEach { AdminTransactionRow(it, dateFormat) }
                    }
                }
            },
            confirmButton = { TextButton(onClick = closePeriodDialog) { Text("Close") } }
        )
    }

    if (readShowPayoutBreakdownModal(showPayoutBreakdownModal)) {
        val payouts = agentSheets.groupBy { it.customerId }.mapValues { (_, s) -> s.sumOf { it.calculateMonthlyPayoutSavings() } }.filterValues { it > 0.0 }
        AdminBreakdownDialog(
            "Payout Balance Breakdown",
            payouts.map { (custId, amount) -> (customers.find { it.id == custId }?.fullName ?: "Customer") to amount },
            agentPayoutBalance
        ) { writeShowPayoutBreakdownModal(showPayoutBreakdownModal, false) }
    }
    if (readShowLoanBreakdownModal(showLoanBreakdownModal)) {
        AdminBreakdownDialog("Loan Balance Breakdown", agentOwingLoans.map { it.customerName to it.remainingBalance }, agentLoanBalance) {
            writeShowLoanBreakdownModal(showLoanBreakdownModal, false)
        }
    }

    if (readShowAgentFullProfileModal(showAgentFullProfileModal)) {
        AlertDialog(
            onDismissRequest = { writeShowAgentFullProfileModal(showAgentFullProfileModal, false) },
            text = {
                Column {
                    AgentDetailAccountContent(agent)
                    Text("Phone: ${agent.phone}")
                    Text("Email: ${agent.email}")
                    Text("Customers: ${agentCustomers.size}")
                    Text("Today's Collection: ${formatNaira(agentTodayCollectionMap[agent.uid] ?: 0.0)}")
                }
            },
            confirmButton = { TextButton(onClick = { writeShowAgentFullProfileModal(showAgentFullProfileModal, false) }) { Text("Close") } }
        )
    }

    if (readShowAdvancedFilterModal(showAdvancedFilterModal)) {
        AlertDialog(
            onDismissRequest = { writeShowAdvancedFilterModal(showAdvancedFilterModal, false) },
            title = { Text("Advanced Filters") },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    CustomerAdvancedFilter.entries.filter { it != CustomerAdvancedFilter.NONE }.forEach { option ->
                        with(AdvancedFilterRowContent(option in readSelectedAdvancedFilters(selectedAdvancedFilters), selectedAdvancedFilters, option, viewModel, filterLabel(option.name))) { Content() }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { writeShowAdvancedFilterModal(showAdvancedFilterModal, false) }) { Text("Done") } },
            dismissButton = { TextButton(onClick = { viewModel.updateAgentDetailAdvancedFilters(emptySet()) }) { Text("Clear") } }
        )
    }

    if (readShowChargesDateFilterModal(showChargesDateFilterModal)) {
        AlertDialog(
            onDismissRequest = { writeShowChargesDateFilterModal(showChargesDateFilterModal, false) },
            title = { Text("Charges Period") },
            text = {
                Column {
                    DateRangePreset.entries.forEach { p ->
                        TextButton(onClick = {
                            writeSelectedChargesDatePreset(selectedChargesDatePreset, p)
                            writeShowChargesDateFilterModal(showChargesDateFilterModal, false)
                            if (p == DateRangePreset.CUSTOM) writeShowChargesCustomDateRangePickerDialog(showChargesCustomDateRangePickerDialog, true)
                        }) { Text(filterLabel(p.name)) }
                    }
                }
            },
            confirmButton = {}
        )
    }

    if (readShowChargesCustomDateRangePickerDialog(showChargesCustomDateRangePickerDialog)) {
        val pickerState = rememberDateRangePickerState(
            initialSelectedStartDateMillis = readChargesCustomStartDateMillis(chargesCustomStartDateMillis),
            initialSelectedEndDateMillis = readChargesCustomEndDateMillis(chargesCustomEndDateMillis)
        )
        DatePickerDialog(
            onDismissRequest = { writeShowChargesCustomDateRangePickerDialog(showChargesCustomDateRangePickerDialog, false) },
            confirmButton = {
                TextButton(onClick = {
                    pickerState.selectedStartDateMillis?.let { writeChargesCustomStartDateMillis(chargesCustomStartDateMillis, it) }
                    writeChargesCustomEndDateMillis(chargesCustomEndDateMillis, pickerState.selectedEndDateMillis ?: readChargesCustomStartDateMillis(chargesCustomStartDateMillis))
                    writeShowChargesCustomDateRangePickerDialog(showChargesCustomDateRangePickerDialog, false)
                }) { Text("Apply") }
            }
        ) { DateRangePicker(state = pickerState, modifier = Modifier.height(480.dp)) }
    }

    ChargeRefundDialog(viewModel, selectedSheetForRefund, customers)

    if (readShowAdminAgentSettingsModal(showAdminAgentSettingsModal)) {
        val newPass = readNewAgentPassInput(newAgentPassInput).trim()
        val passError = when {
            newPass.isEmpty() -> null
            newPass.length < 6 -> "Password must be at least 6 characters."
            newPass != readConfirmAgentPassInput(confirmAgentPassInput).trim() -> "Passwords do not match."
            else -> null
        }
        AlertDialog(
            onDismissRequest = { writeShowAdminAgentSettingsModal(showAdminAgentSettingsModal, false) },
            title = { Text("Agent Settings") },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    AgentStatusContent(viewModel, agent, showAdminAgentSettingsModal)
                    HorizontalDivider()
                    Text("Edit Profile", fontWeight = FontWeight.Bold)
                    OutlinedTextField(readEditAgentNameInput(editAgentNameInput), { writeEditAgentNameInput(editAgentNameInput, it) }, label = { Text("Full Name") }, singleLine = true)
                    OutlinedTextField(readEditAgentPhoneInput(editAgentPhoneInput), { writeEditAgentPhoneInput(editAgentPhoneInput, it) }, label = { Text("Phone") }, singleLine = true)
                    OutlinedTextField(readEditAgentBranchInput(editAgentBranchInput), { writeEditAgentBranchInput(editAgentBranchInput, it) }, label = { Text("Branch") }, singleLine = true)
                    Button(
                        enabled = readEditAgentNameInput(editAgentNameInput).isNotBlank(),
                        onClick = {
                            viewModel.adminUpdateAgentProfile(
                                agent.copy(
                                    fullName = readEditAgentNameInput(editAgentNameInput).trim(),
                                    phone = readEditAgentPhoneInput(editAgentPhoneInput).trim(),
                                    branch = readEditAgentBranchInput(editAgentBranchInput).trim()
                                )
                            )
                            writeShowAdminAgentSettingsModal(showAdminAgentSettingsModal, false)
                        }
                    ) { Text("Save Profile") }
                    HorizontalDivider()
                    Text("Password", fontWeight = FontWeight.Bold)
                    if (agent.password.isNotBlank()) {
                        OutlinedTextField(
                            agent.password, {}, readOnly = true, label = { Text("Current Password") }, singleLine = true,
                            visualTransformation = if (readIsCurrentPassVisible(isCurrentPassVisible)) VisualTransformation.None else PasswordVisualTransformation(),
                            trailingIcon = { PasswordVisibilityToggle(isCurrentPassVisible) }
                        )
                    }
                    val newPassTransformation = if (readIsNewPassVisible(isNewPassVisible)) VisualTransformation.None else PasswordVisualTransformation()
                    OutlinedTextField(
                        readNewAgentPassInput(newAgentPassInput), { writeNewAgentPassInput(newAgentPassInput, it) }, label = { Text("New Password") }, singleLine = true,
                        visualTransformation = newPassTransformation, trailingIcon = { PasswordVisibilityToggle(isNewPassVisible) }
                    )
                    OutlinedTextField(
                        readConfirmAgentPassInput(confirmAgentPassInput), { writeConfirmAgentPassInput(confirmAgentPassInput, it) }, label = { Text("Confirm Password") }, singleLine = true,
                        visualTransformation = newPassTransformation, isError = passError != null,
                        supportingText = if (passError != null) { { Text(passError) } } else null
                    )
                    Button(
                        enabled = newPass.isNotEmpty() && passError == null,
                        onClick = {
                            writeResetAgentTargetName(resetAgentTargetName, agent.fullName)
                            writeIsResettingAgentPassProgress(isResettingAgentPassProgress, true)
                            writeShowAdminAgentSettingsModal(showAdminAgentSettingsModal, false)
                            viewModel.adminResetAgentPassword(agent.uid, newPass) { ok, _ ->
                                writeIsResettingAgentPassProgress(isResettingAgentPassProgress, false)
                                if (ok) writeShowAgentPassResetSuccessPopup(showAgentPassResetSuccessPopup, true)
                            }
                            writeNewAgentPassInput(newAgentPassInput, "")
                            writeConfirmAgentPassInput(confirmAgentPassInput, "")
                        }
                    ) { Text("Reset Password") }
                    HorizontalDivider()
                    Button(
                        onClick = { writeShowConfirmDeleteAgentDialog(showConfirmDeleteAgentDialog, true) },
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                    ) { Text("Delete Agent") }
                }
            },
            confirmButton = { TextButton(onClick = { writeShowAdminAgentSettingsModal(showAdminAgentSettingsModal, false) }) { Text("Close") } }
        )
    }

    if (readIsResettingAgentPassProgress(isResettingAgentPassProgress)) {
        AlertDialog(
            onDismissRequest = {},
            text = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator()
                    Spacer(Modifier.padding(8.dp))
                    Text("Resetting password for ${readResetAgentTargetName(resetAgentTargetName) ?: "agent"}...")
                }
            },
            confirmButton = {}
        )
    }
    if (readShowAgentPassResetSuccessPopup(showAgentPassResetSuccessPopup)) {
        AlertDialog(
            onDismissRequest = { writeShowAgentPassResetSuccessPopup(showAgentPassResetSuccessPopup, false) },
            title = { Text("Password Reset") },
            text = { Text("The password for ${readResetAgentTargetName(resetAgentTargetName) ?: "the agent"} was reset successfully.") },
            confirmButton = { TextButton(onClick = { writeShowAgentPassResetSuccessPopup(showAgentPassResetSuccessPopup, false) }) { Text("OK") } }
        )
    }

    if (readShowConfirmDeleteAgentDialog(showConfirmDeleteAgentDialog)) {
        AlertDialog(
            onDismissRequest = { writeShowConfirmDeleteAgentDialog(showConfirmDeleteAgentDialog, false) },
            title = { Text("Delete ${agent.fullName}?") },
            text = { Text("The agent's account is deleted and all of their ${agentCustomers.size} customers become unassigned.") },
            confirmButton = {
                Button(
                    onClick = {
                        writeShowConfirmDeleteAgentDialog(showConfirmDeleteAgentDialog, false)
                        writeShowAdminAgentSettingsModal(showAdminAgentSettingsModal, false)
                        viewModel.adminDeleteAgentAccount(agent)
                        onBack()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                ) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { writeShowConfirmDeleteAgentDialog(showConfirmDeleteAgentDialog, false) }) { Text("Cancel") } }
        )
    }
}

@Composable
internal fun AdminTransactionRow(tx: TransactionRecord, dateFormat: SimpleDateFormat) {
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(tx.customerName.ifBlank { "Customer" }, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
            Text("${filterLabel(tx.type.name)} • ${dateFormat.format(Date(tx.timestamp))}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline)
        }
        Text(formatNaira(tx.amount), fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
    }
}

@Composable
private fun AdminBreakdownDialog(title: String, rows: List<Pair<String, Double>>, total: Double, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                if (rows.isEmpty()) Text("Nothing outstanding.", color = MaterialTheme.colorScheme.outline)
                rows.forEach { (name, amount) ->
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                        Text(name)
                        Text(formatNaira(amount), fontWeight = FontWeight.Bold)
                    }
                }
                HorizontalDivider()
                Text("Total: ${formatNaira(total)}", fontWeight = FontWeight.ExtraBold, color = MaterialTheme.colorScheme.primary)
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } }
    )
}
