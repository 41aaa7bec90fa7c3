/*
 * Renders a two-option radio selector for how a loan repayment is funded, writing the chosen
 * option as an integer into a MutableIntState that the caller supplies and can read back. Each
 * option row and its radio button set the same value, so a tap anywhere on a row selects it, and
 * recomposition reads intValue to mark the selected radio. The second option shows the net balance
 * given at construction, formatted in naira. Content is an extension on ColumnScope, so it can
 * only be called from inside a Column's content lambda.
 */
package com.dratabex.myapplication.ui.agent

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale

// Repay source: 0 = direct cash collection, 1 = customer's available net balance
internal class RepaySourceCardContent(
    private val repaySourceState: MutableIntState,
    private val overallNetBalance: Double
) {
    /**
     * A state value other than 0 or 1 leaves both radio buttons unselected until the user taps a
     * row.
     */
    @Composable
    fun ColumnScope.Content() {
        Column {
            // The clickable modifier comes before padding, so the 8 dp padding lies inside the
            // touch area and the whole padded row responds to taps.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { repaySourceState.intValue = 0 }
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The radio's own onClick writes the same value as the row's click, so either tap
                // target gives the same result.
                RadioButton(
                    selected = repaySourceState.intValue == 0,
                    onClick = { repaySourceState.intValue = 0 }
                )
                Column {
                    Text(
                        text = "💵 Direct Cash Collection",
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "Collect cash directly from customer to repay loan",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.outline
                    )
                }
            }

            HorizontalDivider()

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { repaySourceState.intValue = 1 }
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                RadioButton(
                    selected = repaySourceState.intValue == 1,
                    onClick = { repaySourceState.intValue = 1 }
                )
                Column {
                    Text(
                        text = "💳 Customer Available Net Balance",
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Bold
                    )
                    // Locale.US with "%,.2f" always uses comma grouping and two decimals, whatever
                    // the device locale; for example, 1234567.5 shows as ₦1,234,567.50.
                    Text(
                        text = "Transfer from customer's available net balance (₦${String.format(Locale.US, "%,.2f", overallNetBalance)})",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.outline
                    )
                }
            }
        }
    }
}
