/*
 * Renders a two-option choice held in a caller-owned MutableIntState: 0 deducts automatically,
 * oldest tracker first, across all trackers, and 1 deducts from one selected tracker. Tapping
 * anywhere on a row or on its radio button writes that row's value, and Compose recomposes both
 * buttons from the new value. Only the automatic option shows a figure, the overall net balance
 * passed in at construction.
 */
package com.dratabex.myapplication.ui.agent

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * Disbursement method card content.
 * Lets the agent choose automatic FIFO, or a specific tracker.
 */
class DisbursementMethodCardContent(
    private val disbursementMethod: MutableIntState,
    private val overallNetBalance: Double
) {
    /**
     * This is a member extension, so the caller needs a DisbursementMethodCardContent instance in
     * scope and a ColumnScope receiver, for example with(card) { Content() } inside a Column.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The row's click and the radio button's onClick both write 0, so either target
            // selects this option.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { disbursementMethod.intValue = 0 }
                    .padding(8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A button is selected only on an exact match, so a value other than 0 or 1 leaves
                // neither button selected.
                RadioButton(selected = disbursementMethod.intValue == 0, onClick = { disbursementMethod.intValue = 0 })
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text("\uD83D\uDD04 Automatic (Oldest Tracker First - FIFO)", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                    // Locale.US keeps comma grouping and a dot decimal whatever the device locale,
                    // so 1234567.5 shows as ₦1,234,567.50.
                    Text(
                        "Deducts automatically across all open/closed trackers (Total Available: ₦${String.format(Locale.US, "%,.2f", overallNetBalance)})",
                        color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            HorizontalDivider()
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { disbursementMethod.intValue = 1 }
                    .padding(8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Value 1 only records this mode; this card never picks which tracker.
                RadioButton(selected = disbursementMethod.intValue == 1, onClick = { disbursementMethod.intValue = 1 })
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text("\uD83C\uDFAF Specific Contribution Tracker", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                    Text("Deducts savings strictly from a selected tracker", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
