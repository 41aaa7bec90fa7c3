/*
 * Builds the agent's Home tab as one LazyColumn: a header, collection totals, navigation buttons,
 * a search box with filter chips, and the filtered customer cards. It also hosts three dialogs,
 * for period history, advanced filters and printer choice. The customers, loans, sheets,
 * transactions and filter choices come as StateFlows from AgentViewModel. filterAgentCustomers
 * combines them into the visible list. Which dialog shows is held in local remembered state.
 * periodStart gives the midnight bounds used both by the history dialog and by the "paid today"
 * filter.
 */
package com.dratabex.myapplication.ui.agent

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dratabex.myapplication.data.model.ContributionSheet
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.data.model.Loan
import com.dratabex.myapplication.data.model.LoanStatus
import com.dratabex.myapplication.data.model.TransactionRecord
import com.dratabex.myapplication.data.model.UserAccount
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** The agent's Home tab: collections, the customer list with its filters, the printer choice. */
@Composable
fun AgentDashboardScreen(
    viewModel: AgentViewModel,
    currentUser: UserAccount,
    onNavigateToContribution: () -> Unit,
    onNavigateToCustomerRegistration: () -> Unit,
    onNavigateToAgentLoans: () -> Unit,
    onLogout: () -> Unit,
    onNavigateToCustomerList: (() -> Unit)? = null
) {
    // The context is needed to read the saved printer and to let a printer row save the chosen
    // device.
    val context = LocalContext.current
    val customers by viewModel.customers.collectAsState()
    val loans by viewModel.loans.collectAsState()
    // This is kept as a State object, not a delegated value, so that AgentDashboardCardContent can
    // receive the State itself. That class reads the sheets when it draws.
    val agentAllSheets = viewModel.agentAllSheets.collectAsState()
    val agentAllTransactions by viewModel.agentAllTransactions.collectAsState()
    // This is also kept as a State and handed to AgentDashboardTodayCollectionsContent, which
    // reads its value itself.
    val todayAgentCollections = viewModel.todayAgentCollections.collectAsState()
    val weekAgentCollections by viewModel.weekAgentCollections.collectAsState()
    val monthAgentCollections by viewModel.monthAgentCollections.collectAsState()
    val agentPayoutBalance by viewModel.agentPayoutBalance.collectAsState()
    val agentLoanBalance by viewModel.agentLoanBalance.collectAsState()
    val searchQuery by viewModel.searchQuery.collectAsState()
    val selectedQuickFilter by viewModel.selectedQuickFilter.collectAsState()
    // This is a State because AgentDashboardFilterRow receives it directly. Elsewhere the code
    // reads it through .value.
    val selectedAdvancedFilters = viewModel.selectedAdvancedFilters.collectAsState()

    // The effect is keyed on the uid. It loads once for each signed-in agent and runs again,
    // cancelling the earlier run, if the uid changes.
    LaunchedEffect(currentUser.uid) {
        viewModel.loadAgentData(currentUser.uid)
    }

    // The list is recomputed only when one of these six inputs changes. The time-based filters,
    // "paid today" and "new in 7/30 days", use the clock at the moment of that recomputation.
    val filteredCustomers = remember(customers, loans, agentAllSheets.value, searchQuery, selectedQuickFilter, selectedAdvancedFilters.value) {
        filterAgentCustomers(customers, loans, agentAllSheets.value, searchQuery, selectedQuickFilter, selectedAdvancedFilters.value)
    }

    // A null preset means the history dialog is hidden. Any preset both shows the dialog and
    // selects its period.
    val periodDialogPreset = remember { mutableStateOf<DateRangePreset?>(null) }
    val showAdvancedFilterModal = remember { mutableStateOf(false) }
    val showPrinterDialog = remember { mutableStateOf(false) }
    // The saved printer is read once, when the screen first composes. After that only the printer
    // rows change it.
    val selectedPrinter = remember { mutableStateOf(viewModel.getSavedPrinter(context)) }
    val customersListState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    // derivedStateOf makes this recompose only when the boolean flips, not on every scroll step.
    // Index 3 is the search row, so the button appears once the header, totals and buttons have
    // scrolled off.
    val showScrollToTop by remember { derivedStateOf { customersListState.firstVisibleItemIndex > 2 } }

    val cal = Calendar.getInstance()
    val year = cal.get(Calendar.YEAR)
    // Calendar.MONTH counts from 0, so adding 1 gives 1 to 12. For example, March gives 2 + 1 = 3.
    val month = cal.get(Calendar.MONTH) + 1

    Scaffold(
        floatingActionButton = {
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The scroll-to-top button fades in and out with showScrollToTop. It sits above
                // the register button in a right-aligned column.
                AnimatedVisibility(visible = showScrollToTop) {
                    ScrollToTopFab(coroutineScope, customersListState)(this)
                }
                ExtendedFloatingActionButton(onClick = onNavigateToCustomerRegistration) {
                    Text("Register Customer")
                }
            }
        }
    ) { paddingValues ->
        LazyColumn(
            state = customersListState,
            modifier = Modifier.fillMaxSize().padding(paddingValues).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The status-bar spacer lives inside the first item, so the header scrolls away with
            // the list.
            item {
                Spacer(modifier = Modifier.statusBarsPadding())
                // weight(1f) lets the title column take the width the two icon buttons leave.
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Agent Dashboard", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                        Text(currentUser.fullName, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline)
                    }
                    // This only opens the printer dialog. The paired devices are fetched when the
                    // dialog composes.
                    IconButton(onClick = { showPrinterDialog.value = true }) {
                        Icon(Icons.Filled.Print, contentDescription = "Receipt Printer")
                    }
                    IconButton(onClick = onLogout) {
                        Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = "Logout")
                    }
                }
            }

            item {
                // Three equal-width tiles (today, week, month) each open the history dialog at
                // their own period.
                Card(modifier = Modifier.fillMaxWidth()) {
                    Row(modifier = Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Surface(
                            onClick = { periodDialogPreset.value = DateRangePreset.TODAY },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(12.dp)
                        ) {
                            // The tile opens the TODAY preset. Its content receives the State for
                            // today's total.
                            AgentDashboardTodayCollectionsContent(todayAgentCollections)()
                        }
                        PeriodTotalTile("This Week", weekAgentCollections, Modifier.weight(1f)) {
                            periodDialogPreset.value = DateRangePreset.THIS_WEEK
                        }
                        PeriodTotalTile("This Month", monthAgentCollections, Modifier.weight(1f)) {
                            periodDialogPreset.value = DateRangePreset.THIS_MONTH
                        }
                    }
                    // Below the divider are the agent's overall balances, shown with two decimals.
                    HorizontalDivider()
                    Row(modifier = Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                        // Locale.US fixes a comma for grouping and a point for decimals whatever
                        // the device locale. For example, 1234.5 is shown as "1,234.50".
                        Text("Net Savings: ₦${String.format(Locale.US, "%,.2f", agentPayoutBalance)}", style = MaterialTheme.typography.bodySmall)
                        Text("Loans: ₦${String.format(Locale.US, "%,.2f", agentLoanBalance)}", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }

            // The two buttons share the row equally. If no customer-list callback is given, Client
            // Loans fills the whole width.
            item {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onNavigateToAgentLoans, modifier = Modifier.weight(1f)) { Text("Client Loans") }
                    if (onNavigateToCustomerList != null) {
                        OutlinedButton(onClick = onNavigateToCustomerList, modifier = Modifier.weight(1f)) { Text("All Customers") }
                    }
                }
            }

            // Each keystroke goes through the view model. The field shows searchQuery from its
            // flow, so the typed text appears only after the flow emits it.
            item {
                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = { viewModel.updateSearchQuery(it) },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Search name, phone or account") },
                    leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                    trailingIcon = {
                        if (searchQuery.isNotEmpty()) {
                            // The clear button appears only while the query has text.
                            IconButton(onClick = { viewModel.clearSearchQuery() }) {
                                Icon(Icons.Filled.Clear, contentDescription = "Clear Search")
                            }
                        }
                    },
                    singleLine = true
                )
                // The chips scroll sideways and take the width left by the filter icon and the
                // count badge.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // rememberScrollState keeps the chip row's scroll position across
                    // recompositions.
                    Row(
                        modifier = Modifier.weight(1f).horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // One chip is shown for each quick filter, labelled from its enum name.
                        // For example, UP_TO_DATE becomes "Up_to_date". Exactly one chip is
                        // selected at a time.
                        CustomerQuickFilter.entries.forEach { filter ->
                            FilterChip(
                                selected = selectedQuickFilter == filter,
                                onClick = { viewModel.updateQuickFilter(filter) },
                                label = { Text(filter.name.lowercase().replaceFirstChar { it.uppercase() }) }
                            )
                        }
                    }
                    // The icon turns the primary colour while any advanced filter is set, so
                    // hidden filters are still signalled.
                    IconButton(onClick = { showAdvancedFilterModal.value = true }) {
                        Icon(
                            Icons.Filled.Tune,
                            contentDescription = "Advanced Filters",
                            tint = if (selectedAdvancedFilters.value.isNotEmpty()) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
                        )
                    }
                    // The circle badge shows content built from the filtered list.
                    Surface(shape = CircleShape, color = MaterialTheme.colorScheme.primary, contentColor = MaterialTheme.colorScheme.onPrimary) {
                        AgentDashboardFilteredCountContent(filteredCustomers)()
                    }
                }
            }

            // The message tells apart an agent with no customers from a list emptied by the search
            // or filters.
            if (filteredCustomers.isEmpty()) {
                item {
                    Text(
                        if (customers.isEmpty()) "No customers yet." else "No customers match the filters.",
                        modifier = Modifier.padding(16.dp),
                        color = MaterialTheme.colorScheme.outline
                    )
                }
            }
            // Customer ids are used as item keys, so they must be unique within the list.
            // LazyColumn rejects duplicate keys.
            items(filteredCustomers, key = { it.id }) { customer ->
                Card(
                    onClick = SelectCustomerAction(viewModel, customer, year, month) { onNavigateToContribution() },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // The card content receives the sheets State, not a copied list.
                    with(AgentDashboardCardContent(customer, agentAllSheets)) { Content() }
                }
            }
            // The trailing space lets the last card scroll clear of the floating buttons.
            item { Spacer(modifier = Modifier.height(140.dp)) }
        }
    }

    // Choosing a chip swaps the preset while the dialog stays open. Dismissing clears it and hides
    // the dialog.
    periodDialogPreset.value?.let { preset ->
        PeriodHistoryDialog(
            preset = preset,
            transactions = agentAllTransactions,
            agentId = currentUser.uid,
            onPresetChange = { periodDialogPreset.value = it },
            onDismiss = { periodDialogPreset.value = null }
        )
    }

    // The dialog changes the view model's advanced filter set directly, so the list updates while
    // it is open.
    if (showAdvancedFilterModal.value) {
        AlertDialog(
            onDismissRequest = { showAdvancedFilterModal.value = false },
            title = { Text("Advanced Filters") },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    // The rows follow the order of advancedFilterLabels. Each row's checked state
                    // comes from the current set.
                    advancedFilterLabels.forEach { (option, label) ->
                        with(
                            AgentDashboardFilterRow(
                                isChecked = option in selectedAdvancedFilters.value,
                                selectedAdvancedFilters = selectedAdvancedFilters,
                                option = option,
                                agentViewModel = viewModel,
                                label = label
                            )
                        ) { invoke() }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { showAdvancedFilterModal.value = false }) { Text("Done") }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.updateAdvancedFilters(emptySet()) }) { Text("Clear") }
            }
        )
    }

    // The printer list is fetched in a remember block inside this branch. Closing the dialog drops
    // it, so each opening queries the paired devices again.
    if (showPrinterDialog.value) {
        val printers = remember { viewModel.getPairedPrinters() }
        AlertDialog(
            onDismissRequest = { showPrinterDialog.value = false },
            title = { Text("Receipt Printer") },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    // With no paired devices, only this hint shows and there are no rows.
                    if (printers.isEmpty()) {
                        Text("No paired Bluetooth printers. Pair the printer in the phone's Bluetooth settings first.")
                    }
                    // Devices are matched by address. A null selection marks no row. A device with
                    // a null name is labelled "Unknown Printer".
                    printers.forEach { printer ->
                        with(
                            AgentDashboardPrinterRowContent(
                                isSelectedDev = printer.address == selectedPrinter.value?.address,
                                printer = printer,
                                context = context,
                                selectedPrinter = selectedPrinter,
                                devName = printer.name ?: "Unknown Printer"
                            )
                        ) { Content() }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { showPrinterDialog.value = false }) { Text("Done") }
            }
        )
    }
}

/**
 * This is a clickable tile showing a period label and its total rounded to whole naira.
 */
@Composable
private fun PeriodTotalTile(label: String, amount: Double, modifier: Modifier, onClick: () -> Unit) {
    Surface(onClick = onClick, modifier = modifier, shape = RoundedCornerShape(12.dp)) {
        Column(modifier = Modifier.padding(8.dp)) {
            Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline, maxLines = 1)
            Spacer(modifier = Modifier.height(4.dp))
            // "%,.0f" rounds and groups the amount. For example, 12345.6 is shown as "₦12,346".
            Text(
                "₦${String.format(Locale.US, "%,.0f", amount)}",
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 1
            )
        }
    }
}

/**
 * mapOf keeps insertion order, so the history chips always appear as Today, This Week, This Month,
 * All Time.
 */
private val periodTitles = mapOf(
    DateRangePreset.TODAY to "Today",
    DateRangePreset.THIS_WEEK to "This Week",
    DateRangePreset.THIS_MONTH to "This Month",
    DateRangePreset.ALL_TIME to "All Time"
)

/** The agent's cash collections in one period, with the total and the count of deposits. */
@Composable
private fun PeriodHistoryDialog(
    preset: DateRangePreset,
    transactions: List<TransactionRecord>,
    agentId: String,
    onPresetChange: (DateRangePreset) -> Unit,
    onDismiss: () -> Unit
) {
    // The filter has only a lower bound. Any timestamp from the start onward counts, including
    // ones dated later than now.
    val start = periodStart(preset)
    val filteredTransactions = transactions
        .filter { isCashCollected(it, agentId) && it.timestamp >= start }
        .sortedByDescending { it.timestamp }
    // The total is the sum of the same filtered list that the rows show, so the figure and the
    // rows always agree.
    val totalCollected = filteredTransactions.sumOf { it.amount }
    // The formatter is remembered so it is not rebuilt on every recomposition. It uses the device
    // locale for the date text.
    val dateFormat = remember { SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Collections History") },
        text = {
            Column {
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Each chip calls onPresetChange, which changes the preset that controls this
                    // dialog.
                    periodTitles.forEach { (p, title) ->
                        FilterChip(selected = p == preset, onClick = { onPresetChange(p) }, label = { Text(title) })
                    }
                }
                // The card receives both the total and the list.
                Card(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                    TotalCollectedCardContent(totalCollected, filteredTransactions)
                }
                // The height cap keeps a long history scrolling inside the dialog instead of
                // growing it.
                LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                    // Transaction ids are the keys here, so they must be unique in the filtered
                    // list.
                    items(filteredTransactions, key = { it.id }) { tx ->
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(tx.customerName, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                                Text(dateFormat.format(Date(tx.timestamp)), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline)
                            }
                            Spacer(modifier = Modifier.width(8.dp))
                            Text("₦${String.format(Locale.US, "%,.2f", tx.amount)}", fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } }
    )
}

/**
 * This order sets the row order in the advanced-filter dialog. NONE has no row.
 */
private val advancedFilterLabels = listOf(
    CustomerAdvancedFilter.OPEN to "Open tracker",
    CustomerAdvancedFilter.CLOSED to "All trackers closed",
    CustomerAdvancedFilter.OWING to "Owing a loan",
    CustomerAdvancedFilter.LOAN_CLEARED to "Loan cleared",
    CustomerAdvancedFilter.UNPAID to "Not paid today",
    CustomerAdvancedFilter.UP_TO_DATE to "Paid today",
    CustomerAdvancedFilter.ACTIVE to "Active",
    CustomerAdvancedFilter.INACTIVE to "Inactive",
    CustomerAdvancedFilter.NEW_7D to "Registered in the last 7 days",
    CustomerAdvancedFilter.NEW_30D to "Registered in the last 30 days"
)

/** Midnight starting the period in the device's time zone; ALL_TIME and CUSTOM start at 0. */
internal fun periodStart(preset: DateRangePreset): Long {
    // The time fields are zeroed before the date is changed, so the week and month starts also
    // fall at midnight.
    val cal = Calendar.getInstance()
    cal.set(Calendar.HOUR_OF_DAY, 0)
    cal.set(Calendar.MINUTE, 0)
    cal.set(Calendar.SECOND, 0)
    cal.set(Calendar.MILLISECOND, 0)
    when (preset) {
        DateRangePreset.TODAY -> Unit
        // The week starts on the default locale's first day. For example, with Sunday first,
        // Wednesday the 12th gives midnight on Sunday the 9th.
        DateRangePreset.THIS_WEEK -> cal.set(Calendar.DAY_OF_WEEK, cal.firstDayOfWeek)
        // Day 1 of the current month at midnight.
        DateRangePreset.THIS_MONTH -> cal.set(Calendar.DAY_OF_MONTH, 1)
        else -> return 0L
    }
    // This is milliseconds since the epoch in the device's default time zone.
    return cal.timeInMillis
}

/**
 * The agent's customers matching the search text (name, phone or account number), the quick
 * filter and every selected advanced filter. A quick filter means its advanced filter of the same
 * name (ALL is NONE).
 */
internal fun filterAgentCustomers(
    customers: List<Customer>,
    loans: List<Loan>,
    sheets: List<ContributionSheet>,
    query: String,
    quickFilter: CustomerQuickFilter,
    advancedFilters: Set<CustomerAdvancedFilter>
): List<Customer> {
    // Surrounding spaces are ignored. A query of only spaces matches every customer.
    val q = query.trim()
    // The name of each quick filter other than ALL must also be a CustomerAdvancedFilter name, or
    // valueOf throws IllegalArgumentException.
    val quick = if (quickFilter == CustomerQuickFilter.ALL) CustomerAdvancedFilter.NONE else CustomerAdvancedFilter.valueOf(quickFilter.name)
    // All customers in one call are measured against the same midnight and the same "now".
    val startOfToday = periodStart(DateRangePreset.TODAY)
    val now = System.currentTimeMillis()
    // 24 × 60 × 60 × 1000 = 86,400,000 ms, so the 7-day window is 604,800,000 ms back from now. It
    // is a rolling window, not calendar days.
    val dayMillis = 24L * 60 * 60 * 1000
    return customers.filter { customer ->
        val matchesQuery = q.isEmpty() || customer.fullName.contains(q, ignoreCase = true) ||
            customer.phone.contains(q) || customer.accountNumber.contains(q, ignoreCase = true)
        // The search runs before the sheet and loan lookups, so customers that don't match skip
        // that work. Phone matching is case-sensitive, while name and account number matching
        // ignore case.
        if (!matchesQuery) return@filter false
        // These lookups scan the whole sheet and loan lists for each customer.
        val customerSheets = sheets.filter { it.customerId == customer.id }
        // Withdrawals and reopen requests are left out, so only real loans decide owing and
        // cleared.
        val customerLoans = loans.filter { it.customerId == customer.id && !it.isWithdrawal && !it.isReopenRequest }
        // A customer is owing when the remaining balances of disbursed or approved loans add up to
        // more than zero. Repaid or pending loans never count.
        val owing = customerLoans
            .filter { it.status == LoanStatus.DISBURSED || it.status == LoanStatus.APPROVED }
            .sumOf { it.remainingBalance } > 0
        // A contribution at or after local midnight counts as paid today.
        val paidToday = customer.lastContributionTimestamp >= startOfToday
        (advancedFilters + quick).all { filter ->
            when (filter) {
                // The quick filter always joins the set, so the set is never empty. NONE passes
                // everyone, and a duplicate of an advanced filter changes nothing. Every filter
                // must hold, so choosing both UNPAID and UP_TO_DATE returns no one.
                CustomerAdvancedFilter.NONE -> true
                CustomerAdvancedFilter.OPEN -> customerSheets.any { it.isActive }
                // A customer with no sheets matches neither OPEN nor CLOSED.
                CustomerAdvancedFilter.CLOSED -> customerSheets.isNotEmpty() && customerSheets.none { it.isActive }
                CustomerAdvancedFilter.OWING -> owing
                // Cleared needs nothing owing and at least one repaid loan, so a customer who
                // never took a loan is not cleared.
                CustomerAdvancedFilter.LOAN_CLEARED -> !owing && customerLoans.any { it.status == LoanStatus.REPAID }
                CustomerAdvancedFilter.UNPAID -> !paidToday
                CustomerAdvancedFilter.UP_TO_DATE -> paidToday
                CustomerAdvancedFilter.ACTIVE -> customer.isActive
                CustomerAdvancedFilter.INACTIVE -> !customer.isActive
                CustomerAdvancedFilter.NEW_7D -> customer.registrationDate >= now - 7 * dayMillis
                CustomerAdvancedFilter.NEW_30D -> customer.registrationDate >= now - 30 * dayMillis
            }
        }
    }
}
