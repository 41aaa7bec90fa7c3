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
    // Compares counts only, not which ids are selected. With no customers and nothing selected,
    // both are 0 and the label reads "Deselect All".
    Text(
        if (selectedCustomerIds.value.size == filteredCustomers.size) "Deselect All" else "Select All",
        color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.Bold
    )
}
