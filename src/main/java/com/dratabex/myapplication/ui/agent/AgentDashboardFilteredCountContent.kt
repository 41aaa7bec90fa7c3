/*
 * Shows how many customers are in the list given at construction as a small bold label. The invoke
 * operator must be called from a composable scope, and it reads only the list's size.
 */
package com.dratabex.myapplication.ui.agent

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dratabex.myapplication.data.model.Customer

internal class AgentDashboardFilteredCountContent(
    private val filteredCustomers: List<Customer>,
) {

    @Composable
    operator fun invoke() {
    // The explicit fontSize takes precedence over the size in labelSmall. An empty list shows "0".
    Text(
        text = "${filteredCustomers.size}",
        fontSize = 11.sp,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
    )
    }
}
