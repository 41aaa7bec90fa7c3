/*
 * Draws one customer card row inside a Compose column. A weighted left column shows the customer's
 * name and last deposit time. An end-aligned right column shows the daily rate, which comes from
 * the customer model and the current list of active-month contribution sheets. Because that list
 * is passed as a State, the card redraws when it changes.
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
 * Content of a customer card: name and last deposit on the left,
 * daily rate on the right.
 */
@Composable
internal fun ColumnScope.CustomerListCardContent(
    customer: Customer,
    activeMonthSheets: State<List<ContributionSheet>>,
) {
    Row(
        modifier = Modifier.padding(16.dp).fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // weight(1f) gives this column all the width the rate column leaves free, so a long name
        // cannot push the rate off the card.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = customer.fullName,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            // Only a positive timestamp counts as a deposit: 0 or a negative value shows "Never".
            // Date reads the value as epoch milliseconds.
            val lastDepStr = if (customer.lastContributionTimestamp > 0) {
                // Builds a new formatter on each composition, using the device's default locale
                // and time zone.
                SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(
                    Date(customer.lastContributionTimestamp)
                )
            } else {
                "Never"
            }
            // The colour uses the same positive-timestamp test: primary for a real date, outline
            // for "Never".
            Text(
                text = "Last Deposit: ${lastDepStr}",
                color = if (customer.lastContributionTimestamp > 0) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.outline
                },
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(
                text = "Daily Rate",
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.labelSmall,
            )
            // Reading .value here during composition makes this text recompose whenever the sheets
            // list changes.
            Text(
                text = customer.getLastTransactionAccountRatesDisplay(
                    activeMonthSheets.value
                ),
                color = MaterialTheme.colorScheme.secondary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
