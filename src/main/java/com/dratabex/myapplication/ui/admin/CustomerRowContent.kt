/*
 * Renders one customer's row in an admin list, showing the name, last deposit time, agent and
 * daily rate, plus a checkbox while selection mode is on. Selection state lives in MutableState
 * objects owned by the caller. Toggling a checkbox writes a new ID set, and unchecking the last
 * selected customer switches selection mode off. The deposit time and the rate text both come from
 * the shared sheet list in allSheets.
 */
package com.dratabex.myapplication.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dratabex.myapplication.data.model.ContributionSheet
import com.dratabex.myapplication.data.model.Customer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The ColumnScope receiver means callers must invoke this from inside a Column.
 */
@Composable
fun ColumnScope.CustomerRowContent(
    customer: Customer,
    isCustomerSelectionMode: MutableState<Boolean>,
    selectedCustomerIds: MutableState<Set<String>>,
    isSelected: Boolean,
    allSheets: State<List<ContributionSheet>>
) {
    Row(
        modifier = Modifier.padding(16.dp).fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (isCustomerSelectionMode.value) {
            // Keyed on customer so the lambda is rebuilt only when the customer changes; it reads
            // selectedCustomerIds.value at click time, so it always works on the current set.
            val onCheckedChange: (Boolean) -> Unit = remember(customer) {
                { checked ->
                    selectedCustomerIds.value = if (checked) {
                        // Adding to a Set ignores duplicates, so {"a"} + "a" stays {"a"}.
                        selectedCustomerIds.value + customer.id
                    } else {
                        selectedCustomerIds.value - customer.id
                    }
                    // Turning the mode off hides every row's checkbox, because the block above is
                    // gated on this flag.
                    if (selectedCustomerIds.value.isEmpty()) isCustomerSelectionMode.value = false
                }
            }
            // The checked state comes from the isSelected parameter, so the caller must derive it
            // from selectedCustomerIds for the tick to update.
            Checkbox(checked = isSelected, onCheckedChange = onCheckedChange)
            Spacer(Modifier.width(8.dp))
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(customer.fullName, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)

            val sheets = allSheets.value
            
            // Without a stored timestamp, fall back to the newest sheet of this customer that holds any payment.
            val effectiveLastDepTime = remember(customer, sheets) {
                // A stored timestamp of zero or below counts as absent.
                if (customer.lastContributionTimestamp > 0) {
                    customer.lastContributionTimestamp
                } else {
                    sheets.filter { 
                        // A sheet whose daysPaid values are all 0.0 and whose pastSavings is 0.0
                        // is skipped; if none match, maxOfOrNull gives null and the result becomes
                        // 0L.
                        it.customerId == customer.id && (it.daysPaid.values.sum() > 0.0 || it.pastSavings > 0.0)
                    }.maxOfOrNull { it.lastUpdated } ?: 0L
                }
            }
            
            val lastDepStr = if (effectiveLastDepTime > 0) {
                // The value is treated as epoch milliseconds and printed with a 24-hour clock in
                // the device's default locale and time zone.
                val formatter = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
                formatter.format(Date(effectiveLastDepTime))
            } else "Never"
            
            // Primary colour marks a known deposit; outline colour marks "Never".
            Text("Last Deposit: $lastDepStr", color = if (effectiveLastDepTime > 0) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
            // ifBlank also replaces names that are only whitespace.
            Text("Agent: ${customer.agentName.ifBlank { "Unassigned" }}", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text("Daily Rate", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
            Text(customer.getLastTransactionAccountRatesDisplay(allSheets.value), color = MaterialTheme.colorScheme.secondary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
        }
    }
}
