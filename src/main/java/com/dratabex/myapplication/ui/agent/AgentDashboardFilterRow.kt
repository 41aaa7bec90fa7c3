/*
 * Draws one row of a filter list, with a checkbox and a one-line label, inside a Column. The
 * checkbox shows the isChecked value passed in. Toggling it reads the latest selected set, adds or
 * removes option, and passes the new set to agentViewModel.updateAdvancedFilters. The row only
 * redraws as checked once the caller builds it again with the new isChecked.
 */
package com.dratabex.myapplication.ui.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import kotlin.collections.minus
import kotlin.collections.plus

/**
 * isChecked is fixed when the row is built; only selectedAdvancedFilters is read live, inside the
 * click handler.
 */
internal class AgentDashboardFilterRow(
    private val isChecked: Boolean,
    private val selectedAdvancedFilters: State<Set<CustomerAdvancedFilter>>,
    private val option: CustomerAdvancedFilter,
    private val agentViewModel: AgentViewModel,
    private val label: String
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(
                checked = isChecked,
                onCheckedChange = { checked ->
                    // Add or remove this option from the current selection
                    val current = selectedAdvancedFilters.value
                    val updated = if (checked) current + option else current - option
                    agentViewModel.updateAdvancedFilters(updated)
                }
            )
            Spacer(modifier = Modifier.width(8.dp))
            // Long labels are cut to one line ending in an ellipsis.
            Text(
                label,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
