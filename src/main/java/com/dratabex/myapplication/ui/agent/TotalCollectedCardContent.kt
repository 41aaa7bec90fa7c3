/*
 * Lays out one padded row in which a left-aligned column shows a label above the total amount, and
 * a badge on the right shows how many transactions were passed in; because it extends ColumnScope,
 * it can only be called from inside a Column's content.
 */
package com.dratabex.myapplication.ui.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Badge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dratabex.myapplication.data.model.TransactionRecord
import java.util.Locale

// Card body of the period history dialog: the collected total on the left, the deposit count badge on the right.
@Suppress("UNUSED")
@Composable
internal fun ColumnScope.TotalCollectedCardContent(
    totalCollected: Double,
    filteredTransactions: List<TransactionRecord>
) {
    // Padding comes before fillMaxWidth, so the 14dp inset sits outside the filled width, and
    // SpaceBetween pushes the text column to the start and the badge to the end.
    Row(
        modifier = Modifier
            .padding(14.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = "Total Collected in Range",
                style = MaterialTheme.typography.labelSmall,
                color = Color(0xFF2E7D32)
            )
            // Locale.US fixes comma grouping and a dot decimal whatever the device locale, so
            // 1234567.5 renders as "₦1,234,567.50" and 0.0 as "₦0.00".
            Text(
                text = "₦${String.format(Locale.US, "%,.2f", totalCollected)}",
                style = MaterialTheme.typography.titleLarge,
                color = Color(0xFF2E7D32),
                fontWeight = FontWeight.ExtraBold
            )
        }

        // The count is the list size, not derived from the total, so an empty list shows "0
        // Deposit(s)"; the "(s)" suffix is never adjusted for one item.
        Badge(
            containerColor = Color(0xFF2E7D32),
            contentColor = Color.White,
            content = {
                Text(
                    text = "${filteredTransactions.size} Deposit(s)",
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                )
            }
        )
    }
}
