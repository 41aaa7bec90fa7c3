/*
 * Renders the signed-in customer's own view: a header, savings and loan totals, and lists of
 * contribution sheets, loans and transactions. On entry it asks CustomerViewModel to load data for
 * the account's uid, phone and email, then recomposes from the view model's flows as they fill.
 * The totals are worked out again from the current lists on each recomposition, and the lists are
 * sorted before display. BalanceTile, SectionTitle and DashboardCard are private helpers that keep
 * the repeated card styling in one place.
 */
package com.dratabex.myapplication.ui.customer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dratabex.myapplication.data.model.ContributionSheet
import com.dratabex.myapplication.data.model.LoanStatus
import com.dratabex.myapplication.data.model.UserAccount
import com.dratabex.myapplication.ui.agent.AgentViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun CustomerDashboardScreen(
    currentUser: UserAccount,
    viewModel: CustomerViewModel,
    agentViewModel: AgentViewModel,
    onLogout: () -> Unit
) {
    // All five values are collected from the view model, so any update there recomposes the whole
    // list.
    val customerProfile by viewModel.customerProfile.collectAsState()
    val sheets by viewModel.sheets.collectAsState()
    val loans by viewModel.loans.collectAsState()
    val transactions by viewModel.transactions.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()

    // Links the signed-in account to its customer record, by authUid or else by phone/email.
    LaunchedEffect(currentUser.uid) {
        // Keyed on uid alone, so the load reruns only when a different account is shown, not when
        // phone or email change or on recomposition.
        viewModel.loadCustomerDataForUser(currentUser.uid, currentUser.phone, currentUser.email)
    }

    // The sum runs over every sheet, active or closed. An empty list gives 0.0.
    val netSavings = sheets.sumOf { it.calculateMonthlyPayoutSavings() }
    // Same rule as the agent's balances: approved or disbursed loans, without withdrawals and reopen requests.
    val loanBalance = loans
        .filter { (it.status == LoanStatus.DISBURSED || it.status == LoanStatus.APPROVED) && !it.isWithdrawal && !it.isReopenRequest }
        .sumOf { it.remainingBalance }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            // The first item carries the status bar inset, so the header sits below the status bar
            // while the list still scrolls under it.
            Spacer(modifier = Modifier.statusBarsPadding())
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    // The linked record's name wins; until it loads, the account's own fullName is
                    // shown.
                    Text("Welcome, ${customerProfile?.fullName ?: currentUser.fullName}", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    customerProfile?.let { cust ->
                        Text("Account: ${cust.accountNumber.ifBlank { cust.id }} • ${cust.phone}", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
                        if (cust.agentName.isNotBlank()) {
                            Text("Agent: ${cust.agentName}", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                IconButton(onClick = onLogout) {
                    Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = "Logout")
                }
            }
        }
        // The spinner shows while loading. The no-record notice appears only after loading ends.
        // The tiles and lists below render either way from whatever the lists hold.
        if (isLoading) {
            item { CircularProgressIndicator(modifier = Modifier.padding(16.dp)) }
        } else if (customerProfile == null) {
            item { Text("No customer record is linked to this account yet.", color = MaterialTheme.colorScheme.outline) }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // weight(1f) on each tile gives the two tiles equal halves of the row.
                BalanceTile("Net Savings", netSavings, Color(0xFF2E7D32), Modifier.weight(1f))
                BalanceTile("Loan Balance", loanBalance, MaterialTheme.colorScheme.error, Modifier.weight(1f))
            }
        }

        item { SectionTitle("Contribution Trackers (${sheets.size})") }
        // year * 100 + month folds the period into one number, so month 3 of 2024 gives 202403 and
        // sorts above month 12 of 2023, which gives 202312. Sheets of the same month go by
        // ascending sheetIndex.
        items(sheets.sortedWith(compareByDescending<ContributionSheet> { it.year * 100 + it.month }.thenBy { it.sheetIndex })) { sheet ->
            DashboardCard {
                Text("${sheet.title} • ${sheet.month}/${sheet.year}", fontWeight = FontWeight.Bold)
                // Locale.US with "%,.2f" fixes the grouping and the decimal point on every device,
                // so a daily rate of 1500 shows as "1,500.00".
                Text(
                    "Daily ₦${String.format(Locale.US, "%,.2f", sheet.dailyRate)} • ${sheet.daysCollectedCount()} days • Collected ₦${String.format(Locale.US, "%,.2f", sheet.calculateMonthlyTotal())}",
                    style = MaterialTheme.typography.bodySmall
                )
                // The status word and colour both come from isActive: green for active, the error
                // colour for closed.
                Text(
                    "Savings ₦${String.format(Locale.US, "%,.2f", sheet.calculateMonthlyPayoutSavings())} • " + if (sheet.isActive) "Active" else "Closed",
                    color = if (sheet.isActive) Color(0xFF2E7D32) else MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        item { SectionTitle("Loans & Requests (${loans.size})") }
        items(loans.sortedByDescending { it.requestTimestamp }) { loan ->
            DashboardCard {
                // Withdrawal is tested before reopen, so a request flagged as both is labelled
                // "Savings Withdrawal".
                val kind = when {
                    loan.isWithdrawal -> "Savings Withdrawal"
                    loan.isReopenRequest -> "Tracker Reopen"
                    else -> "Loan"
                }
                Text("$kind • ${loan.status.name}", fontWeight = FontWeight.Bold)
                Text(
                    "Principal ₦${String.format(Locale.US, "%,.2f", loan.principalAmount)} • Balance ₦${String.format(Locale.US, "%,.2f", loan.remainingBalance)}",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        item { SectionTitle("Transactions (${transactions.size})") }
        // Newest transactions come first. Ties keep their incoming order, because
        // sortedByDescending is stable.
        items(transactions.sortedByDescending { it.timestamp }) { tx ->
            DashboardCard {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    // The enum name is shown with underscores turned into spaces, so a name
                    // written A_B displays as "A B".
                    Text(tx.type.name.replace('_', ' '), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                    Text("₦${String.format(Locale.US, "%,.2f", tx.amount)}", fontWeight = FontWeight.Bold)
                }
                if (tx.note.isNotBlank()) Text(tx.note, style = MaterialTheme.typography.bodySmall)
                Text(
                    SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US).format(Date(tx.timestamp)),
                    color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
        // A trailing spacer leaves room below the last card.
        item { Spacer(modifier = Modifier.padding(bottom = 24.dp)) }
    }
}

/**
 * The caller passes the colour, which is how savings and loan balances differ. The amount uses the
 * same Locale.US "%,.2f" pattern as the list rows.
 */
@Composable
private fun BalanceTile(label: String, amount: Double, color: Color, modifier: Modifier) {
    Card(modifier = modifier, colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(label, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelMedium)
            Text("₦${String.format(Locale.US, "%,.2f", amount)}", color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        }
    }
}

@Composable
private fun SectionTitle(title: String) {
    Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
}

/**
 * A shared full-width card frame. Its content is stacked in a Column with 2dp gaps.
 */
@Composable
private fun DashboardCard(content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) { content() }
    }
}
