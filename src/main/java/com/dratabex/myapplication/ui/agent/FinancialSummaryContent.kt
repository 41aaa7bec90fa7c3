/*
 * Shows a savings summary card with a bold title, a divider, and two labelled amounts: the net
 * savings balance and the outstanding loan balance. Both amounts are formatted the same way, and
 * only the loan amount changes colour with its value.
 */
package com.dratabex.myapplication.ui.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * Declared as a ColumnScope extension, so it can only be called from inside a Column's content.
 */
@Composable
fun ColumnScope.FinancialSummaryContent(
    overallNetBalance: Double,
    loanBalance: Double
) {
    // Sets 14dp of padding around the card and 10dp of spacing between the title, the divider and
    // the two balance blocks.
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            text = "💰 Financial Savings Portfolio",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.Bold
        )

        HorizontalDivider()

        // Net savings balance
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = "Available Net Savings Balance:",
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.bodySmall
            )
            // Adds a small fixed gap between each label and its amount.
            Spacer(Modifier.height(2.dp))
            // Locale.US fixes comma grouping and a period decimal on every device, so 1234567.5
            // shows as "₦1,234,567.50" and -1234 as "₦-1,234.00". This amount is always green,
            // whatever its sign.
            Text(
                text = "₦${String.format(Locale.US, "%,.2f", overallNetBalance)}",
                color = Color(0xFF2E7D32),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.ExtraBold
            )
        }

        // Loan balance
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = "Outstanding Loan Balance:",
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(2.dp))
            // Uses the error colour only when the loan is strictly above zero, so 0.001 shows
            // "₦0.00" in red while zero or negative amounts use the outline colour.
            Text(
                text = "₦${String.format(Locale.US, "%,.2f", loanBalance)}",
                color = if (loanBalance > 0.0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.ExtraBold
            )
        }
    }
}
