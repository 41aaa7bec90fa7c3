/*
 * Shows how many customers are in the list it was built with, as a small bold number. The invoke
 * operator emits a single Text, so the label is called like a function inside a composable.
 */
package com.dratabex.myapplication.ui.admin

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dratabex.myapplication.data.model.Customer

class AgentDetailCustomerCountLabel(
    private val filteredCustomers: List<Customer>
) {
    @Composable
    operator fun invoke() {
        // Only the list size is shown, so an empty list shows "0". The explicit 11.sp overrides
        // the font size from labelSmall and keeps its other traits.
        Text(
            text = filteredCustomers.size.toString(),
            style = MaterialTheme.typography.labelSmall,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(
                horizontal = 6.dp,
                vertical = 2.dp
            ),
        )
    }
}
