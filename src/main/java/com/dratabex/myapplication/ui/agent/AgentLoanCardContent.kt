/*
 * Renders one loan as a card for the agent screen: the customer name, principal and total
 * repayable amounts, a status badge, and then a section chosen by the loan's status. An approved
 * loan gets a button that asks the agent view model to disburse it under the current user's uid. A
 * disbursed loan shows repaid-versus-total progress and a button that writes the loan into the
 * caller-owned repayment state. Other statuses show only a read-only label.
 */
package com.dratabex.myapplication.ui.agent

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dratabex.myapplication.data.model.Loan
import com.dratabex.myapplication.data.model.LoanStatus
import com.dratabex.myapplication.data.model.UserAccount
import java.util.Locale

/**
 * Wraps the card body in a full-width card with rounded corners and passes every argument through
 * unchanged.
 */
@Composable
fun AgentLoanItem(
    loan: Loan,
    agentViewModel: AgentViewModel,
    currentUser: UserAccount,
    context: Context,
    selectedLoanForRepayment: MutableState<Loan?>
) {
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
        loan.AgentLoanCardContent(agentViewModel, currentUser, context, selectedLoanForRepayment)
    }
}

/**
 * Declared as an extension on Loan so the body reads the receiver. It is internal, so other files
 * in the module can reuse it without the card wrapper.
 */
@Composable
internal fun Loan.AgentLoanCardContent(            agentViewModel: AgentViewModel,
    currentUser: UserAccount,
    context: Context,
    selectedLoanForRepayment: MutableState<Loan?>
) {
    val loan = this
    Column(modifier = Modifier.padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                Text(loan.customerName, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                // Locale.US with "%,.2f" gives comma grouping and two decimals whatever the device
                // locale, so 1234567.5 shows as ₦1,234,567.50.
                Text("Principal: ₦${String.format(Locale.US, "%,.2f", loan.principalAmount)}", style = MaterialTheme.typography.bodySmall)
                Text("Total Repayable: ₦${String.format(Locale.US, "%,.2f", loan.totalRepayable)}", style = MaterialTheme.typography.bodySmall)
            }
            LoanStatusBadge(loan.status)
        }
        Spacer(Modifier.height(8.dp))
        when (loan.status) {
            LoanStatus.APPROVED -> {
                // The click lambda is remembered against the view model, loan, user and context,
                // so recompositions reuse it until one of those changes.
                Button(
                    onClick = remember(agentViewModel, loan, currentUser, context) {
            { agentViewModel.disburseLoan(loan, currentUser.uid, context) }
        },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Disburse Loan") }
            }
            LoanStatus.DISBURSED -> {
                Column {
                    Text(
                        "Repaid: ₦${String.format(Locale.US, "%,.2f", loan.amountRepaid)} / ₦${String.format(Locale.US, "%,.2f", loan.totalRepayable)}",
                        color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall
                    )
                    Spacer(Modifier.height(6.dp))
                    // This only sets the shared MutableState to this loan. Whatever reads that
                    // state decides what happens next.
                    OutlinedButton(
                        onClick = remember(loan) {
            { selectedLoanForRepayment.value = loan }
        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Record Repayment") }
                }
            }
            else -> {
                // PENDING gets the approval message. Any status other than APPROVED, DISBURSED or
                // PENDING falls through to "Completed".
                val statusLabel = if (loan.status == LoanStatus.PENDING) "Awaiting Office Admin Approval" else "Completed"
                Text(statusLabel, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
