/*
 * Renders a loan summary as a padded column of three rows: the principal with a status badge,
 * repaid and remaining amounts side by side, and an application date only when a request time is
 * set. Money is formatted in US number style with the naira sign, and the date uses whatever
 * pattern and time zone the caller's formatter carries.
 */
package com.dratabex.myapplication.ui.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dratabex.myapplication.data.model.Loan
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Card body showing a loan's principal, status, repayment progress and request date. */
class LoanSummaryCardContent(
    private val loan: Loan,
    private val dateFormat: SimpleDateFormat
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        // The 12 dp padding applies inside whatever card body hosts this column.
        Column(modifier = Modifier
            .padding(12.dp)) {
            Row(
                Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Locale.US fixes commas for grouping and a dot for decimals whatever the device
                // locale, so 1234567.5 shows as ₦1,234,567.50.
                Text(
                    "Loan Principal: ₦${String.format(Locale.US, "%,.2f", loan.principalAmount)}",
                    fontWeight = FontWeight.Bold
                )
                // SpaceBetween across the full width pushes the badge to the row's right edge,
                // vertically centred against the principal text.
                LoanStatusBadge(loan.status)
            }
            Spacer(Modifier.height(4.dp))
            Row(
                Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Repaid uses a fixed green while remaining uses the theme's error colour, so the
                // two balances read apart at a glance.
                Text(
                    "Repaid: ₦${String.format(Locale.US, "%,.2f", loan.amountRepaid)}",
                    color = Color(0xFF2E7D32),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    "Remaining: ₦${String.format(Locale.US, "%,.2f", loan.remainingBalance)}",
                    color = MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Zero or negative timestamps count as unset and hide this line; any positive value is
            // read as epoch milliseconds.
            if (loan.requestTimestamp > 0L) {
                Text(
                    "Applied: ${dateFormat.format(Date(loan.requestTimestamp))}",
                    color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
