/*
 * Lists one customer's transactions for a net balance audit, narrowed by a date filter and a type
 * filter. The filter states are created once here and handed to the date button and type menu
 * builders, which read or write the same state objects. Each write triggers recomposition, which
 * recomputes the shown list. The card then shows the caller's overall balance beside the total of
 * the shown rows.
 */
package com.dratabex.myapplication.ui.agent

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.data.model.TransactionRecord
import java.util.Locale

/**
 * All-time audit of a customer's transactions behind the net balance, filtered by date
 * (1 Today, 2 This Week, 3 This Month, 4 Custom) and by type.
 */
@Composable
fun NetBalanceAuditDetailScreen(
    customer: Customer,
    customerTransactions: List<TransactionRecord>,
    overallNetBalance: Double,
    onBack: () -> Unit
) {
    // Code 0 means no filter on either axis. The remembered state objects are shared by reference,
    // so a menu click here changes what this screen filters.
    val selectedDateFilter = remember { mutableIntStateOf(0) }
    val selectedTypeFilter = remember { mutableIntStateOf(0) }
    // 0L marks an unset custom bound.
    val customStartDateMillis = remember { mutableLongStateOf(0L) }
    val customEndDateMillis = remember { mutableLongStateOf(0L) }
    val showTypeDropdownMenu = remember { mutableStateOf(false) }

    // A transaction is shown only when both the date test and the type test pass.
    val shown = customerTransactions.filter {
        // The 3 and 4 passed here match the This Month and Custom codes in dateOptions, so
        // renumbering those options means changing these arguments too.
        inAuditDateRange(it.timestamp, selectedDateFilter.intValue, 3, 4, customStartDateMillis.longValue, customEndDateMillis.longValue) &&
            (selectedTypeFilter.intValue == 0 || auditTypeCode(it) == selectedTypeFilter.intValue)
    }

    AuditScreenFrame("${customer.fullName} Net Balance Audit", onBack, shown,
        dateOptions = listOf(0 to "All Dates", 1 to "Today", 2 to "This Week", 3 to "This Month", 4 to "Custom Range"), customCode = 4,
        selectedDateFilter = selectedDateFilter, customStartDateMillis = customStartDateMillis, customEndDateMillis = customEndDateMillis,
        showTypeDropdownMenu = showTypeDropdownMenu,
        dateButtonContent = { NetBalanceDateRangeButtonContent(selectedDateFilter, customStartDateMillis, customEndDateMillis)(this) },
        typeMenuContent = { NetBalanceTypeFilterMenuContent(customerTransactions, selectedTypeFilter, showTypeDropdownMenu)(this) }
    ) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(12.dp)) {
                Text("Net Balance (all trackers)", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
                Text("₦${String.format(Locale.US, "%,.2f", overallNetBalance)}", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.ExtraBold)
                // getValue throws for a code with no label, so every code the type menu writes
                // must exist in auditTypeLabels.
                val label = auditTypeLabels.getValue(selectedTypeFilter.intValue)
                // Amounts are summed as stored, so 500 and 1500 shown give ₦2,000.00 whatever the
                // overall balance above.
                Text("$label shown: ₦${String.format(Locale.US, "%,.2f", shown.sumOf { it.amount })}", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
