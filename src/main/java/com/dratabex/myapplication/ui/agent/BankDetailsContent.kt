/*
 * Renders a customer's bank information as a row with a bank icon beside a column. The column
 * holds a bold heading, a combined bank line and an optional account-name line. The bank line is
 * built from the customer's bank name and account number, or from the free-form details text when
 * both are blank. It is left out when the result is blank.
 */
package com.dratabex.myapplication.ui.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dratabex.myapplication.data.model.Customer

@Composable
internal fun BankDetailsContent(customer: Customer) {
    Row(modifier = Modifier.padding(10.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.AccountBalance, contentDescription = null, modifier = Modifier.size(22.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(10.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("BANK DETAILS", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
            // Falls back to the free-form bank details when both name and account number are blank
            val bankStr = if (customer.bankName.isBlank() && customer.bankAccountNumber.isBlank()) {
                customer.bankDetails
            } else {
                "${customer.bankName} • ${customer.bankAccountNumber}".trim(' ', '•')
            }
            // Trimming spaces and bullets from both ends drops the separator when one part is
            // blank: name "Acme" with a blank number gives "Acme • ", which trims to "Acme", and a
            // blank name with number "123" gives "123". This check also hides the line when the
            // free-form fallback is blank.
            if (bankStr.isNotBlank()) {
                Text(
                    text = bankStr,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            // The account-name line is shown or hidden independently of the bank line, so it can
            // appear under the heading alone.
            if (customer.bankAccountName.isNotBlank()) {
                Text(
                    text = "Account Name: ${customer.bankAccountName}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
