/*
 * Renders the platform owner's dashboard card. A header row holds a refresh button, and below it
 * the card shows either the financial totals and user-count badges or a loading row. The choice
 * depends only on whether the passed `State` of `PlatformOverviewStats` is null. The refresh
 * button only asks the view model to reload, and new figures appear only when that state's value
 * changes.
 */
package com.dratabex.myapplication.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.PhonelinkRing
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dratabex.myapplication.data.repository.PlatformOverviewStats
import java.util.Locale

@Composable
fun DashboardCardContent(model: PlatformOwnerViewModel, platformOverviewStats: State<PlatformOverviewStats?>) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Analytics, null, tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(8.dp))
                Text("Verified Financial Summaries", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            }
            // The click only calls `loadPlatformOverviewStats`, and the card shows the spinner
            // only while the value is null. So during a reload that keeps the old value, the
            // previous figures stay visible until replaced.
            IconButton(onClick = { model.loadPlatformOverviewStats() }, modifier = Modifier.size(28.dp)) {
                Icon(Icons.Default.Refresh, null, modifier = Modifier.size(16.dp))
            }
        }
        HorizontalDivider()
        // The `let` block ends with a `Row` call that returns `Unit`, which is non-null. So the
        // elvis branch runs only when the stats value itself is null, never as a fallback from
        // inside the block.
        platformOverviewStats.value?.let { pStats ->
            // Financial Stats Grid (2 Columns)
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.Top) {
                // Formatting with `Locale.US` and `%,.2f` fixes the separators regardless of the
                // device locale. For example, 1234567.5 renders as ₦1,234,567.50.
                FinancialStatCard("Collected Volume", "₦${String.format(Locale.US, "%,.2f", pStats.totalContributionVolume)}", MaterialTheme.colorScheme.primary, Modifier.weight(1f))
                FinancialStatCard("Payout Savings", "₦${String.format(Locale.US, "%,.2f", pStats.totalNetPayoutSavings)}", Color(0xFF2E7D32), Modifier.weight(1f))
            }
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.Top) {
                FinancialStatCard("Outstanding Loans", "₦${String.format(Locale.US, "%,.2f", pStats.totalOutstandingLoanDebt)}", MaterialTheme.colorScheme.error, Modifier.weight(1f))
                FinancialStatCard("Transaction Vol", "₦${String.format(Locale.US, "%,.2f", pStats.totalTransactionVolume)}", MaterialTheme.colorScheme.tertiary, Modifier.weight(1f))
            }

            // Sub-badges for user counts in a dense 4 column row
            HorizontalDivider()
            Text("Platform User Base Breakdown", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(6.dp), Alignment.Top) {
                // Counts use plain `toString`, so unlike the currency amounts they get no
                // thousands separators. The four badges share the row equally through
                // `weight(1f)`.
                UserBaseStatBadge("Admins", pStats.totalBusinessAdmins.toString(), Icons.Default.AdminPanelSettings, MaterialTheme.colorScheme.primary, Modifier.weight(1f))
                UserBaseStatBadge("Agents", pStats.totalFieldAgents.toString(), Icons.Default.Badge, MaterialTheme.colorScheme.secondary, Modifier.weight(1f))
                UserBaseStatBadge("Total Cust", pStats.totalCustomers.toString(), Icons.Default.Group, MaterialTheme.colorScheme.tertiary, Modifier.weight(1f))
                // Uses the same green as the Payout Savings card.
                UserBaseStatBadge("Active Logins", pStats.activatedCustomers.toString(), Icons.Default.PhonelinkRing, Color(0xFF2E7D32), Modifier.weight(1f))
            }
        } ?: Row(verticalAlignment = Alignment.CenterVertically) {
            // Shown only while the stats value is null.
            CircularProgressIndicator(modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(8.dp))
            Text("Loading real-time platform aggregates...", style = MaterialTheme.typography.bodySmall)
        }
    }
}
