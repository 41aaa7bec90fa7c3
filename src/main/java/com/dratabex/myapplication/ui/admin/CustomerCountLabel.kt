/*
 * Shows the size of the given list as a small bold number in a padded Text whose colour comes from
 * the surrounding content colour.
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

@Composable
fun CustomerCountLabel(filteredCustomers: List<Customer>) {
    Text(
        filteredCustomers.size.toString(),
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold
    )
}
