package com.dratabex.myapplication.ui.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.dratabex.myapplication.data.model.Customer

@Composable
fun RowScope.SelectAllLabel(selectedCustomerIds: MutableState<Set<String>>, filteredCustomers: List<Customer>) {
    Text(
        if (allShownSelected(selectedCustomerIds.value, filteredCustomers)) "Deselect All" else "Select All",
        color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.Bold
    )
}

/** True while every shown customer is selected; with no customers shown it is false. The label and its toggle both read it. */
internal fun allShownSelected(selectedIds: Set<String>, shown: List<Customer>): Boolean =
    shown.isNotEmpty() && selectedIds.containsAll(shown.map { it.id })
