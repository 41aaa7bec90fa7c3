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
    // "Deselect All" only while every shown customer is selected; with no customers it reads "Select All".
    Text(
        if (filteredCustomers.isNotEmpty() && selectedCustomerIds.value.containsAll(filteredCustomers.map { it.id })) "Deselect All" else "Select All",
        color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.Bold
    )
}
