/*
 * Renders one repayment entry as a padded column: a tinted chip holding the means title, then the
 * repaid amount, the loan balance left afterwards, and the transaction date. All values arrive
 * through the constructor, so the class holds no state of its own beyond what the caller passes
 * in. The caller must call Content from inside a Column's scope with an instance in reach, for
 * example with(card) { Content() }.
 */
package com.dratabex.myapplication.ui.agent

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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
import com.dratabex.myapplication.data.model.TransactionRecord
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ContributionCardContent(
    private val meansColor: Color,
    private val dateFormat: SimpleDateFormat,
    private val tx: TransactionRecord,
    private val meansTitle: String,
    private val remainingAfter: Double
) {
    /**
     * As an extension on ColumnScope, this can only be called where a Column scope is the
     * receiver.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The chip's fill is the means color at 12% alpha and its border is the same color at
            // 30% alpha, so the chip follows whatever color the caller supplies.
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = meansColor.copy(alpha = 0.12f),
                border = BorderStroke(1.dp, meansColor.copy(alpha = 0.3f)),
            ) {
                // A MeansTitleTextContent is built from the same title and color, then invoked
                // straight away inside the chip.
                MeansTitleTextContent(meansTitle, meansColor)()
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Repaid Amount:", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
                // Locale.US with "%,.2f" fixes the separators no matter the device locale, so
                // 1234567.5 shows as ₦1,234,567.50.
                Text("₦${String.format(Locale.US, "%,.2f", tx.amount)}", color = Color(0xFF2E7D32), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Loan Balance After:", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
                // Only an exact 0.0 gets the "Fully Repaid" label and green. Any other value, even
                // 0.004, is formatted as ₦0.00 in the error color.
                Text(
                    if (remainingAfter == 0.0) "₦0.00 (Fully Repaid)"
                    else "₦${String.format(Locale.US, "%,.2f", remainingAfter)}",
                    color = if (remainingAfter == 0.0) Color(0xFF2E7D32) else MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium
                )
            }
            // tx.timestamp is read as epoch milliseconds. The pattern and time zone come from the
            // injected dateFormat.
            Text("Date: ${dateFormat.format(Date(tx.timestamp))}", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
        }
    }
}
