/*
 * Renders a summary block for one Loan in Jetpack Compose. The class implements the composable
 * function type, so an instance can be passed wherever a composable lambda is expected and called
 * to draw its column. The column first labels the request kind. It then shows amounts chosen by
 * two flags: a reopen request shows only its label, a withdrawal adds the payout, and a plain loan
 * adds both the principal and the total repayable.
 */
package com.dratabex.myapplication.ui.applications

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dratabex.myapplication.data.model.Loan

class LoanRequestDetails(private val loan: Loan) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
          // The reopen flag is checked first, so a loan with both flags set is labelled as a
          // reopen.
          val requestType = when {
              loan.isReopenRequest -> "Request Type: Reopen Closed Contribution"
              loan.isWithdrawal -> "Request Type: Savings Payout Disbursement"
              else -> "Request Type: Loan Application"
          }
          // The colour checks withdrawal before reopen, so a loan with both flags set gets the
          // primary colour.
          Text(text = requestType,
              color = if (loan.isWithdrawal) MaterialTheme.colorScheme.primary else if (loan.isReopenRequest) MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.secondary,
              fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
      if (!loan.isReopenRequest) {
          Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
              Text(text = if (loan.isWithdrawal) "Requested Payout:" else "Requested Loan Principal:", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
              // Locale.US fixes comma grouping and a dot decimal on any device, so 1234567.5 shows
              // as ₦1,234,567.50.
              Text(text = "₦" + String.format(java.util.Locale.US, "%,.2f", loan.principalAmount), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleMedium)
          }
      }
                    
                    // Only plain loan applications reach this row, since both other kinds are
                    // excluded.
                    if (!loan.isReopenRequest && !loan.isWithdrawal) {
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                            Text(text = "Total Repayable:", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
                            Text(text = "₦" + String.format(java.util.Locale.US, "%,.2f", loan.totalRepayable), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
                        }
                    }
        }
    }
}
