/*
 * Shows an agent's collection total for today as a small block: a "Today" label with a
 * forward-arrow icon on one line, and the amount in naira below it. The class only holds the
 * Double it was built with. Its invoke operator emits the Compose layout, so a caller builds the
 * object and then calls it inside a composable scope. No other state is kept, so each instance
 * always shows the value it was built with.
 */
package com.dratabex.myapplication.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForwardIos
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.Locale

class AgentDetailTodayCollectionContent(
    private val todayCollection: Double
) {
    @Composable
    operator fun invoke() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.padding(8.dp)
        ) {
            // fillMaxWidth gives SpaceBetween room to push the label to the start edge and the
            // icon to the end edge.
            Row(
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(
                    text = "Today",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.outline,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // The icon has no click handler here. "View History" is its content description,
                // which accessibility services read out.
                Icon(
                    Icons.AutoMirrored.Filled.ArrowForwardIos,
                    "View History",
                    modifier = Modifier.size(11.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
            }
            Spacer(Modifier.height(4.dp))
            // Locale.US fixes comma grouping regardless of device locale, and "%,.0f" rounds away
            // decimals, e.g. 12345.6 becomes "₦12,346" and -500.0 becomes "₦-500".
            Text(
                text = "₦" + String.format(Locale.US, "%,.0f", todayCollection),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.ExtraBold,
                color = MaterialTheme.colorScheme.primary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
