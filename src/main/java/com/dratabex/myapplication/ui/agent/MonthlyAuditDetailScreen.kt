/*
 * Builds a transaction audit for one contribution tracker. auditTypeCode sorts each
 * TransactionRecord into a numbered group from its type and note text, inAuditDateRange applies a
 * numbered date filter, and MonthlyAuditDetailScreen uses both to filter its transactions and
 * total the groups into a net balance equation. AuditScreenFrame draws the header, filter menus,
 * summary slot and list, and owns the date menu and range picker, while the filter values stay
 * with the caller. The caller and the frame must agree on the custom range code: choosing it opens
 * the picker, and only Apply stores the range and switches the filter.
 */
package com.dratabex.myapplication.ui.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dratabex.myapplication.data.model.ContributionSheet
import com.dratabex.myapplication.data.model.TransactionRecord
import com.dratabex.myapplication.data.model.TransactionType
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Type filter codes of both audit menus (0 = all), grouped as the monthly equation rows group them. */
internal val auditTypeLabels = mapOf(
    0 to "All", 1 to "Contributions", 2 to "Quick Save", 3 to "Loan Auto-Deduction",
    4 to "Net Balance Loan Repayment", 5 to "Direct Cash Loan Repayment", 6 to "Savings Withdrawal",
    7 to "Tracker Closure", 8 to "Charges"
)

/** The type filter code a transaction falls under; 0 when only "All" shows it. */
internal fun auditTypeCode(tx: TransactionRecord): Int = when (tx.type) {
    // Notes are matched as case-insensitive substrings; a contribution noted "quick save top-up"
    // becomes code 2, any other contribution code 1.
    TransactionType.CONTRIBUTION -> if (tx.note.contains("Quick Save", ignoreCase = true)) 2 else 1
    // Checks run in order, so a note containing both "net balance" and "with contribution" becomes
    // 4; a note with neither becomes 5.
    TransactionType.LOAN_REPAYMENT -> when {
        tx.note.contains("net balance", ignoreCase = true) -> 4
        tx.note.contains("with contribution", ignoreCase = true) -> 3
        else -> 5
    }
    // Any withdrawal whose note mentions "Closure" counts as a tracker closure (7); all others are
    // savings withdrawals (6).
    TransactionType.WITHDRAWAL -> if (tx.note.contains("Closure", ignoreCase = true)) 7 else 6
    // Deductions and refunds share code 8; callers that need the difference must split them by
    // type.
    TransactionType.CHARGES_DEDUCTION, TransactionType.CHARGES_REFUND -> 8
    // Code 0 keeps disbursements out of every equation group, so only the "All" type filter lists
    // them. With no else branch, adding a TransactionType constant will not compile until it is
    // handled here.
    TransactionType.LOAN_DISBURSEMENT -> 0
}

/**
 * Whether a timestamp passes a date filter: 1 today, 2 this week, [monthCode] this month,
 * [customCode] the custom range (picker dates, UTC midnight), anything else all dates.
 */
internal fun inAuditDateRange(timestamp: Long, code: Int, monthCode: Int, customCode: Int, customStart: Long, customEnd: Long): Boolean {
    // Today at local midnight, the base for the today, week and month cutoffs below.
    val cal = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }
    return when (code) {
        // Only a lower bound is applied, so a timestamp later than now also passes.
        1 -> timestamp >= cal.timeInMillis
        // Moves back to the locale's first day of this week; in a Sunday-first locale on a
        // Wednesday, the cutoff is the preceding Sunday at midnight.
        2 -> timestamp >= cal.apply { set(Calendar.DAY_OF_WEEK, firstDayOfWeek) }.timeInMillis
        // Branches are tried in order, so a monthCode of 1 or 2 would be shadowed by the branches
        // above.
        monthCode -> timestamp >= cal.apply { set(Calendar.DAY_OF_MONTH, 1) }.timeInMillis
        customCode -> {
            // No start date means no custom range was picked, so every timestamp passes.
            if (customStart <= 0L) return true
            // A picker range with only a start is treated as that single day.
            val end = if (customEnd > 0L) customEnd else customStart
            // The range is half-open: picking 5 to 7 March keeps timestamps from local 5 March
            // 00:00 up to but not including local 8 March 00:00.
            timestamp >= utcDateToLocalStart(customStart) && timestamp < utcDateToLocalStart(end) + 86_400_000L
        }
        else -> true
    }
}

/**
 * The picker reports midnight UTC of the chosen date; reading that date in UTC and rebuilding it
 * at local midnight keeps the same calendar day in any time zone.
 */
private fun utcDateToLocalStart(utcMillis: Long): Long {
    // Reading the date in UTC matters because west of UTC the same instant falls on the previous
    // local evening.
    val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = utcMillis }
    // clear() zeroes every field, so only year, month and day are set and the hour is local
    // midnight.
    return Calendar.getInstance().apply {
        clear()
        set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH))
    }.timeInMillis
}

/**
 * Breakdown of one tracker's balance: the net balance equation over the tracker's transactions,
 * filtered by date (1 Today, 2 This Week, 3 Custom) and by type.
 */
@Composable
fun MonthlyAuditDetailScreen(
    sheet: ContributionSheet,
    monthlyTransactions: List<TransactionRecord>,
    onBack: () -> Unit
) {
    // 0 means all dates; this screen's own date codes are 0 to 3.
    val selectedDateFilter = remember { mutableIntStateOf(0) }
    // 0 means all types.
    val selectedTypeFilter = remember { mutableIntStateOf(0) }
    // 0L means no custom start, which inAuditDateRange treats as all dates.
    val customStartDateMillis = remember { mutableLongStateOf(0L) }
    // 0L end means the range is just the start date.
    val customEndDateMillis = remember { mutableLongStateOf(0L) }
    // Held here rather than in the frame so TypeFilterMenuContent can close the menu itself.
    val showTypeDropdownMenu = remember { mutableStateOf(false) }

    // monthCode is passed as -1, a code none of this screen's date options use, and 3 is the
    // custom range code.
    val shown = monthlyTransactions.filter {
        inAuditDateRange(it.timestamp, selectedDateFilter.intValue, -1, 3, customStartDateMillis.longValue, customEndDateMillis.longValue) &&
            (selectedTypeFilter.intValue == 0 || auditTypeCode(it) == selectedTypeFilter.intValue)
    }
    // Sums over the already filtered list, so choosing type 6 leaves only withdrawals and every
    // other group totals zero.
    fun sumOf(vararg codes: Int) = shown.filter { auditTypeCode(it) in codes }.sumOf { it.amount }
    // Gross takes contributions and quick saves together (codes 1 and 2).
    val gross = sumOf(1, 2)
    // Refunds offset deductions: 500 deducted and 200 refunded gives charges of 300.
    val charges = shown.filter { it.type == TransactionType.CHARGES_DEDUCTION }.sumOf { it.amount } -
        shown.filter { it.type == TransactionType.CHARGES_REFUND }.sumOf { it.amount }
    // Only repayments taken from contributions or the net balance reduce the balance; direct cash
    // repayments (code 5) are passed separately as sumOf(5) and kept out of the result.
    val loanSettled = sumOf(3, 4)
    // Savings withdrawals and tracker closures both count as withdrawals.
    val withdrawals = sumOf(6, 7)

    // The type menu receives the unfiltered monthlyTransactions, while the list and totals use
    // shown.
    AuditScreenFrame("${sheet.title} Balance Audit", onBack, shown,
        dateOptions = listOf(0 to "All Dates", 1 to "Today", 2 to "This Week", 3 to "Custom Range"), customCode = 3,
        selectedDateFilter = selectedDateFilter, customStartDateMillis = customStartDateMillis, customEndDateMillis = customEndDateMillis,
        showTypeDropdownMenu = showTypeDropdownMenu,
        dateButtonContent = { with(DateRangeButtonContent(selectedDateFilter, customStartDateMillis, customEndDateMillis)) { invoke() } },
        typeMenuContent = { with(TypeFilterMenuContent(monthlyTransactions, selectedTypeFilter, showTypeDropdownMenu)) { invoke() } }
    ) {
        // The summary card fills the frame's summary slot.
        Card(modifier = Modifier.fillMaxWidth()) {
            // The last argument is the net result; for example 10,000 gross minus 300 charges,
            // 2,000 loan settled and 1,500 withdrawn gives 6,200.
            MonthlyAuditSummaryContent(
                selectedDateFilter, selectedTypeFilter, gross, sumOf(5), charges, loanSettled, withdrawals,
                gross - charges - loanSettled - withdrawals
            )(this)
        }
    }
}

/** Header, date and type filter buttons, a summary and the list of the transactions shown. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AuditScreenFrame(
    title: String,
    onBack: () -> Unit,
    shown: List<TransactionRecord>,
    dateOptions: List<Pair<Int, String>>,
    customCode: Int,
    selectedDateFilter: MutableIntState,
    customStartDateMillis: MutableLongState,
    customEndDateMillis: MutableLongState,
    showTypeDropdownMenu: MutableState<Boolean>,
    dateButtonContent: @Composable RowScope.() -> Unit,
    typeMenuContent: @Composable ColumnScope.() -> Unit,
    summary: @Composable ColumnScope.() -> Unit
) {
    // Whether the date dropdown is open is owned by the frame, not the caller.
    val showDateMenu = remember { mutableStateOf(false) }
    // Set when the custom option is picked; drives the picker dialog below.
    val showRangePicker = remember { mutableStateOf(false) }
    // Remembered so the formatter is created once, using the device's default locale.
    val dateFormat = remember { SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()) }
    // onBack goes both to FullScreenModal and to the header's back icon.
    FullScreenModal(onBack) {
        // Header, filters, summary and list stacked with 8dp gaps.
        Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Back arrow next to the title.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Tapping the arrow calls onBack directly.
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                // Title is supplied by the caller.
                Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            }
            // Date and type buttons side by side, each in a Box so its menu anchors to it.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Anchor for the date menu.
                Box {
                    // The button's label comes from the caller, so it can show the current filter
                    // or range.
                    OutlinedButton(onClick = { showDateMenu.value = true }, content = dateButtonContent)
                    // Closed by picking an item or by tapping outside.
                    DropdownMenu(expanded = showDateMenu.value, onDismissRequest = { showDateMenu.value = false }) {
                        // The custom code only opens the picker and leaves the filter unchanged
                        // until Apply; every other option sets the filter at once.
                        dateOptions.forEach { (code, label) ->
                            DropdownMenuItem(text = { Text(label) }, onClick = {
                                showDateMenu.value = false
                                if (code == customCode) showRangePicker.value = true else selectedDateFilter.intValue = code
                            })
                        }
                    }
                }
                // Anchor for the type menu.
                Box {
                    // The label always reads "Type" whatever filter is selected.
                    OutlinedButton(onClick = { showTypeDropdownMenu.value = true }) { Text("Type") }
                    // Menu items come from the caller, which also owns the open flag.
                    DropdownMenu(
                        expanded = showTypeDropdownMenu.value,
                        onDismissRequest = { showTypeDropdownMenu.value = false },
                        content = typeMenuContent
                    )
                }
            }
            // The caller's summary card goes between the filter row and the list.
            summary()
            // Counts the filtered transactions only.
            Text("${shown.size} transaction(s)", style = MaterialTheme.typography.labelMedium)
            // Fills the remaining space below the count.
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Newest first; keys are transaction ids, which must be unique or the LazyColumn
                // throws.
                items(shown.sortedByDescending { it.timestamp }, key = { it.id }) { tx ->
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Row(modifier = Modifier.fillMaxWidth().padding(10.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                            Column(modifier = Modifier.weight(1f)) {
                                // Code 0 would read "All", so it falls back to the enum name
                                // instead; a disbursement shows as LOAN_DISBURSEMENT.
                                Text(auditTypeLabels.getValue(auditTypeCode(tx)).takeIf { auditTypeCode(tx) != 0 } ?: tx.type.name,
                                    fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                                // Notes are shown only when non-blank.
                                if (tx.note.isNotBlank()) Text(tx.note, style = MaterialTheme.typography.bodySmall)
                                // Timestamp in local time as day/month/year hours:minutes.
                                Text(dateFormat.format(Date(tx.timestamp)), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline)
                            }
                            // US number format with grouping and two decimals, so 12345.5 shows as
                            // ₦12,345.50 whatever the device locale.
                            Text("₦${String.format(Locale.US, "%,.2f", tx.amount)}", fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }
    // The dialog sits outside FullScreenModal and is composed only while the flag is set.
    if (showRangePicker.value) {
        // Remembered inside the if, so the state is discarded when the dialog closes and each
        // opening starts with no selection.
        val pickerState = rememberDateRangePickerState()
        // Apply with nothing selected stores 0L, which inAuditDateRange treats as all dates
        // although the custom filter is active; Cancel changes nothing.
        DatePickerDialog(
            onDismissRequest = { showRangePicker.value = false },
            confirmButton = {
                TextButton(onClick = {
                    showRangePicker.value = false
                    customStartDateMillis.longValue = pickerState.selectedStartDateMillis ?: 0L
                    customEndDateMillis.longValue = pickerState.selectedEndDateMillis ?: 0L
                    selectedDateFilter.intValue = customCode
                }) { Text("Apply") }
            },
            dismissButton = { TextButton(onClick = { showRangePicker.value = false }) { Text("Cancel") } }
        ) {
            // weight(1f) lets the picker take the dialog's free space, leaving room for the
            // buttons.
            DateRangePicker(state = pickerState, modifier = Modifier.weight(1f))
        }
    }
}
