/*
 * Builds an account-switcher panel: a grand-total header, one selectable card per customer
 * account, and a button for starting a new account. Each card's balance is recomputed on every
 * recomposition by summing the payout savings of the sheets that belong to that account. The two
 * MutableState flags are owned by the caller, so writing them here closes the menu or opens the
 * creation dialog in the caller's UI.
 */
package com.dratabex.myapplication.ui.agent

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale

import com.dratabex.myapplication.data.model.ContributionSheet
import com.dratabex.myapplication.data.model.CustomerAccount

@Composable
internal fun ContributionSpreadsheetAccountContent(
    customerAccounts: List<CustomerAccount>,
    grandTotalAllAccountsNetBal: Double,
    activeAcc: CustomerAccount,
    allTimeCustomerSheets: List<ContributionSheet>,
    onSelectAccount: (CustomerAccount) -> Unit,
    showAccountSwitcherMenu: MutableState<Boolean>,
    showCreateNewAccountDialog: MutableState<Boolean>,
) {
    // heightIn comes before verticalScroll so the scroll viewport is capped at 400dp, and longer
    // lists scroll inside that limit rather than growing the panel.
    Column(modifier = Modifier.fillMaxWidth().heightIn(max = 400.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        // Grand Total Summary Header
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.5f),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.3f))
        ) {
            ContributionTotalsContent(grandTotalAllAccountsNetBal, customerAccounts)
        }

        Text(
            "Select active account to view dashboard:", color = MaterialTheme.colorScheme.outline, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall
        )

        // Selection compares ids rather than object identity, so a freshly loaded copy of the
        // active account still shows as selected.
        customerAccounts.forEach { acc ->
            val isSelectedAcc = acc.id == activeAcc.id


            // Calculate this subaccount's individual net position for details display
            val accSheets = allTimeCustomerSheets.filter { it.belongsToAccount(acc) }
            // An account with no matching sheets keeps 0.0, and its card shows ₦0.00.
            var accNetBal = 0.0
            // Results are summed with sign, so sheets giving 1500.0 and -200.0 produce 1300.0.
            accSheets.forEach { sheet -> accNetBal += sheet.calculateMonthlyPayoutSavings() }

            // The account is passed to onSelectAccount before the menu flag is cleared, so the
            // caller receives the choice before the menu closes.
            Surface(
                onClick = {
                    onSelectAccount(acc)
                    showAccountSwitcherMenu.value = false
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = if (isSelectedAcc) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.7f) else MaterialTheme.colorScheme.surfaceVariant,
                border = BorderStroke(
                    width = if (isSelectedAcc) 1.5.dp else 1.dp,
                    color = if (isSelectedAcc) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline.copy(alpha = 0.2f)
                )
            ) {
                AccountCardContents(isSelectedAcc, acc, accNetBal)
            }
        }

        Spacer(modifier = Modifier.height(4.dp))
        // Option to create a new account
        Button(
            onClick = {
                showAccountSwitcherMenu.value = false
                showCreateNewAccountDialog.value = true
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp)
        ) { CreateNewAccountLabel() }
    }
}

/**
 * The selected account's title is bold, with its daily amount under the title and its net balance
 * on the right.
 */
@Composable
private fun AccountCardContents(isSelectedAcc: Boolean, acc: CustomerAccount, accNetBal: Double) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column {
            Text(acc.accountTitle, fontWeight = if (isSelectedAcc) FontWeight.Bold else FontWeight.Normal)
            // Locale.US keeps a comma as the thousands separator and a dot as the decimal point on
            // every device, so 12345.6 renders as "Daily: ₦12,345.60".
            Text(
                "Daily: ₦${String.format(Locale.US, "%,.2f", acc.dailyAmount)}",
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // A negative balance keeps its sign after the currency symbol, so -1300.0 shows as
        // "₦-1,300.00".
        Text("₦${String.format(Locale.US, "%,.2f", accNetBal)}", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
    }
}

@Composable
private fun CreateNewAccountLabel() {
    Text("Create New Account")
}
