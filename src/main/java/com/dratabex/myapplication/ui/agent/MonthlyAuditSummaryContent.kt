/*
 * Renders a read-only money summary as an add-and-subtract list of five amounts above a net total,
 * each shown in Naira with two decimals. The amounts are fixed constructor values, while the two
 * filter selections are MutableIntState objects owned by the caller. Reading their intValue during
 * composition subscribes this content to them, so a filter change in the caller recomposes the
 * card. The type filter picks which row, if any, is tinted and emphasised, and both filters
 * together pick the header. The net figure is displayed as supplied, not computed here.
 */
package com.dratabex.myapplication.ui.agent

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale

// Card content of MonthlyAuditDetailScreen: the net balance equation, highlighting the row that matches the type filter.
internal class MonthlyAuditSummaryContent(
    private val selectedDateFilter: MutableIntState,
    private val selectedTypeFilter: MutableIntState,
    private val dynamicGrossContributions: Double,
    private val dynamicCashRepaid: Double,
    private val dynamicChargesDeducted: Double,
    private val dynamicLoanSettled: Double,
    private val dynamicWithdrawals: Double,
    private val dynamicNetBalance: Double
) {
    /**
     * Declared as operator invoke so an instance is called like a composable function, for example
     * summary(this) from inside a caller's Column.
     */
    @Composable
    operator fun invoke(
        column: ColumnScope
    ) {
        // Inner column with its own 12dp padding; the 6dp spacing separates the header, the five
        // equation rows and the divider.
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The monthly header appears only when both filters are 0. Any other value in either
            // one, such as date 0 with type 5, switches to the filtered wording.
            val summaryHeader = if (selectedDateFilter.intValue == 0 && selectedTypeFilter.intValue == 0) "Monthly Net Balance Summary:" else "Filtered Net Balance Equation Summary:"
            Text(
                text = summaryHeader,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall
            )

            // Type values 1 and 2 both map to this row. A type filter outside 1 to 8, including 0,
            // leaves every row untinted, so at most one row is highlighted at a time.
            val isGrossActive = selectedTypeFilter.intValue == 1 || selectedTypeFilter.intValue == 2
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        if (isGrossActive) Color(0xFF2E7D32).copy(alpha = 0.12f) else Color.Transparent,
                        RoundedCornerShape(4.dp)
                    )
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only the label changes with the filter: it turns green and bold when active and
                // stays onSurfaceVariant otherwise.
                Text(
                    "➕ Total Gross Contributions:",
                    color = if (isGrossActive) Color(0xFF2E7D32) else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = if (isGrossActive) FontWeight.Bold else FontWeight.Normal,
                    style = MaterialTheme.typography.bodySmall
                )
                // Locale.US keeps comma grouping and a dot decimal whatever the device locale, so
                // 1234567.5 renders as ₦1,234,567.50. The amount keeps its green colour whether or
                // not the row is active.
                Text(
                    "₦" + String.format(Locale.US, "%,.2f", dynamicGrossContributions),
                    color = Color(0xFF2E7D32),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // Only type value 5 selects the cash repayment row; it uses the same green tint as the
            // gross row because it is also an addition.
            val isCashRepaidActive = (selectedTypeFilter.intValue == 5)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        if (isCashRepaidActive) Color(0xFF2E7D32).copy(alpha = 0.12f) else Color.Transparent,
                        RoundedCornerShape(4.dp)
                    )
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "💵 Direct Cash Loan Repayment:",
                    color = if (isCashRepaidActive) Color(0xFF2E7D32) else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = if (isCashRepaidActive) FontWeight.Bold else FontWeight.Normal,
                    style = MaterialTheme.typography.bodySmall
                )
                // The explicit plus sign marks this amount as added to the balance, unlike the
                // plain-prefixed gross total above it.
                Text(
                    "+₦" + String.format(Locale.US, "%,.2f", dynamicCashRepaid),
                    color = Color(0xFF2E7D32),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // Value 8 selects the charges row, which is drawn more strongly than the other
            // deduction rows: 0.18 background alpha instead of 0.12, and an ExtraBold label.
            val isChargesActive = (selectedTypeFilter.intValue == 8)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        if (isChargesActive) MaterialTheme.colorScheme.error.copy(alpha = 0.18f) else Color.Transparent,
                        RoundedCornerShape(4.dp)
                    )
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "\uD83C\uDFF7\uFE0F Charges Deduction:",
                    color = if (isChargesActive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = if (isChargesActive) FontWeight.ExtraBold else FontWeight.Normal,
                    style = MaterialTheme.typography.bodySmall
                )
                // The minus sign is literal text and the value is formatted as given, so the
                // caller passes charges as a positive magnitude to read as a deduction.
                Text(
                    "-₦" + String.format(Locale.US, "%,.2f", dynamicChargesDeducted),
                    color = MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // Values 3 and 4 both select the loan deduction row, tinted with the theme error
            // colour like the other subtraction rows.
            val isLoanActive = selectedTypeFilter.intValue == 3 || selectedTypeFilter.intValue == 4
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        if (isLoanActive) MaterialTheme.colorScheme.error.copy(alpha = 0.12f) else Color.Transparent,
                        RoundedCornerShape(4.dp)
                    )
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "➖ Loan Auto-Deduction:",
                    color = if (isLoanActive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = if (isLoanActive) FontWeight.Bold else FontWeight.Normal,
                    style = MaterialTheme.typography.bodySmall
                )
                // Displayed in the error colour at all times; only the background and the label
                // react to the filter.
                Text(
                    "-₦" + String.format(Locale.US, "%,.2f", dynamicLoanSettled),
                    color = MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // Values 6 and 7 both select the withdrawal row.
            val isWithdrawalActive = (selectedTypeFilter.intValue == 6 || selectedTypeFilter.intValue == 7)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        if (isWithdrawalActive) MaterialTheme.colorScheme.error.copy(alpha = 0.12f) else Color.Transparent,
                        RoundedCornerShape(4.dp)
                    )
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "➖ Savings Withdrawn:",
                    color = if (isWithdrawalActive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = if (isWithdrawalActive) FontWeight.Bold else FontWeight.Normal,
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    "-₦" + String.format(Locale.US, "%,.2f", dynamicWithdrawals),
                    color = MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // The divider separates the equation terms from the result, which is never highlighted
            // by the type filter.
            HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
            // Top alignment keeps the label and the larger titleSmall amount aligned at their tops
            // instead of centring them against each other.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text("\uD83D\uDFF0 Net Savings Result:", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                // Uses the primary colour and a larger style than the term rows, and has no sign
                // prefix, so the net balance is shown as supplied.
                Text("₦" + String.format(Locale.US, "%,.2f", dynamicNetBalance), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleSmall)
            }
        }
    }
}
