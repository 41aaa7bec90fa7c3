/*
 * Renders one customer's row on an agent dashboard card, with the name and last deposit time on
 * the left and the daily rate on the right. The class holds the customer and a Compose State of
 * the agent's contribution sheets. Content is an extension on ColumnScope, so it must be called
 * inside a Column. It reads agentAllSheets.value during composition, so the row recomposes when
 * the sheet list changes.
 */
package com.dratabex.myapplication.ui.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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

class AgentDashboardCardContent(
    private val customer: Customer,
    private val agentAllSheets: State<List<ContributionSheet>>
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier
                .padding(16.dp)
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // weight(1f) gives the left column all leftover width, so the rate column stays at its
            // natural width at the end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = customer.fullName,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
                // Display Last Deposit Time
                val sheets = agentAllSheets.value
                // Keyed on customer and sheets, so the fallback search reruns only when one of
                // them changes. A positive stored timestamp always takes precedence over the
                // sheets.
                val effectiveLastDepTime = remember(customer, sheets) {
                    if (customer.lastContributionTimestamp > 0) customer.lastContributionTimestamp
                    else {
                        // A sheet counts only if its daysPaid values sum above zero or it has
                        // pastSavings, so empty sheets cannot supply a deposit time.
                        val depositSheets = sheets.filter { it.customerId == customer.id && (it.daysPaid.values.sum() > 0.0 || it.pastSavings > 0.0) }
                        // No matching sheets yields 0L, which later displays "Never".
                        depositSheets.maxOfOrNull { it.lastUpdated } ?: 0L
                    }
                }

                val lastDepStr = if (effectiveLastDepTime > 0)
                    SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(effectiveLastDepTime))
                else "Never"

                Text(
                    text = "Last Deposit: $lastDepStr",
                    style = MaterialTheme.typography.bodySmall,
                    color = if (effectiveLastDepTime > 0) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    text = "Daily Rate",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.outline
                )
                // This is not remembered, so it is recomputed from the full sheet list on every
                // recomposition.
                Text(
                    text = customer.getLastTransactionAccountRatesDisplay(agentAllSheets.value),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.secondary,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
