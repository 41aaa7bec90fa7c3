/*
 * Shows a summary row with a combined net balance on the left and a tinted badge counting customer
 * accounts on the right. The caller passes in the total already computed, and this code only
 * formats it. The count comes from the list's size, so the two values are independent of each
 * other. Both use the same green for the amount text, the badge text and the badge's translucent
 * background.
 */
package com.dratabex.myapplication.ui.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dratabex.myapplication.data.model.CustomerAccount
import java.util.Locale

/**
 * Holds no state of its own, so it redraws only when the caller passes a new total or a new list.
 */
@Composable
fun ContributionTotalsContent(
    grandTotalAllAccountsNetBal: Double,
    customerAccounts: List<CustomerAccount>
){
    Row(
        modifier = Modifier.padding(12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Total Display (Left Area)
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Total Across All Accounts",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall
            )
            Spacer(Modifier.height(2.dp))
            // Locale.US fixes comma grouping and a dot decimal whatever the device locale is, so
            // 1234567.5 shows as ₦1,234,567.50.
            Text(
                text = "\u20a6${String.format(Locale.US, "%,.2f", grandTotalAllAccountsNetBal)}",
                color = Color(0xFF2E7D32),
                fontWeight = FontWeight.ExtraBold,
                style = MaterialTheme.typography.titleMedium
            )
        }

        // Contribution Snapshot Card (Right Area - Summary/Snippet)

        Surface(
            shape = RoundedCornerShape(8.dp),
            color = Color(0xFF2E7D32).copy(alpha = 0.15f)
        ) {
            AccountCountLabel(customerAccounts)
        }

    }
}

@Composable
private fun AccountCountLabel(customerAccounts: List<CustomerAccount>) {
    // Only a size of exactly 1 drops the plural, so 0 gives "0 Accounts", 1 gives "1 Account" and
    // 3 gives "3 Accounts".
    Text(
        text = "${customerAccounts.size} Account${if (customerAccounts.size == 1) "" else "s"}",
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        color = Color(0xFF2E7D32),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelSmall
    )
}
