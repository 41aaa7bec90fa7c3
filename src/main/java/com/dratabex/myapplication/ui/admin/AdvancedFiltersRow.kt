/*
 * Draws a compact indicator for the advanced customer filters: a tune icon that switches to the
 * primary colour while any filter is selected, then a circular badge showing how many customers
 * are in the filteredCustomers list. The selected set is read through a State, so the row
 * recomposes when that set changes. The list is only counted here, never filtered, and its count
 * is drawn by CustomerCountLabel inside the badge.
 */
package com.dratabex.myapplication.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.ui.agent.CustomerAdvancedFilter

// ─────────────────────────────────────────────────────────────────────────────
// ADVANCED FILTERS ROW
// ─────────────────────────────────────────────────────────────────────────────
@Composable
fun AdvancedFiltersRow(
    selectedAdvancedFilters: State<Set<CustomerAdvancedFilter>>,
    filteredCustomers: List<Customer>
) {
    Row(
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The tint follows the same check as the badge below, so the icon and the badge change
        // together: an empty set gives onSurface, and one or more filters give primary.
        Icon(
            Icons.Filled.Tune, contentDescription = "Advanced Filters", modifier = Modifier.size(16.dp),
            tint = if (selectedAdvancedFilters.value.isNotEmpty()) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
        )
        // With no filter selected the badge is left out entirely, even when the list holds
        // customers, so no count appears.
        if (selectedAdvancedFilters.value.isNotEmpty()) {
            Spacer(Modifier.width(4.dp))
            // contentColor becomes the content colour for the Text inside, which sets no colour of
            // its own, so the count shows onPrimary on the primary circle.
            Surface(shape = CircleShape, color = MaterialTheme.colorScheme.primary, contentColor = MaterialTheme.colorScheme.onPrimary) {
                CustomerCountLabel(filteredCustomers = filteredCustomers)
            }
        }
    }
}
