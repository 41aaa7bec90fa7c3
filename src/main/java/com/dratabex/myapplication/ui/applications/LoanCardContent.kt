package com.dratabex.myapplication.ui.applications

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.data.model.Loan
import com.dratabex.myapplication.data.model.LoanStatus
import com.dratabex.myapplication.data.model.UserAccount
import com.dratabex.myapplication.ui.admin.AdminViewModel
import com.dratabex.myapplication.ui.agent.AgentViewModel
import com.dratabex.myapplication.ui.agent.LoanStatusBadge
import java.util.Locale

/**
 * Holds everything one loan card needs; processedLoanIds is one shared state object handed to both
 * the approve and reject handlers, so they read and write the same set.
 */
internal class LoanCardContent(
    private val phoneStr: String,
    private val agentName: String,
    private val isAdmin: Boolean,
    private val loan: Loan,
    private val agentViewModel: AgentViewModel,
    private val currentUser: UserAccount,
    private val context: Context,
    private val customer: Customer?,
    private val year: Int,
    private val month: Int,
    private val onSelectCustomer: (Customer) -> Unit,
    private val customerNetBalance: Double,
    private val adminViewModel: AdminViewModel,
    private val processedLoanIds: MutableState<Set<String>>,
) {

    /**
     * Declared on ColumnScope, so it can only be called from inside a Column.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the name only the space the status badge leaves, so a long name
                // ellipsizes instead of pushing the badge off the row.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .clickable(enabled = customer != null) {
                            // The click is disabled when customer is null, so this handler only
                            // runs with a customer present.
                            openCustomerDashboard(customer, agentViewModel, year, month, onSelectCustomer)
                        },
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // ifBlank also treats a whitespace-only loan name as missing, falling back to
                    // the customer's full name, then to the literal "Customer".
                    val displayName = loan.customerName.ifBlank { customer?.fullName ?: "Customer" }
                    Text(
                        text = displayName,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        color = MaterialTheme.colorScheme.primary
                    )
                    Spacer(Modifier.width(4.dp))
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.OpenInNew,
                        contentDescription = "Open Customer Dashboard",
                        modifier = Modifier.size(16.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
                LoanStatusBadge(loan.status)
            }
            // Held to one line so a long phone or agent name cannot change the card height.
            Text(
                text = "Phone: $phoneStr • Agent: $agentName",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.outline,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = MaterialTheme.colorScheme.primaryContainer,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.2f))
            ) {
                // Shows the customer's overall net balance passed in by the caller, not a figure
                // derived from this loan.
                BalanceSummary(netBalance = customerNetBalance)
            }

            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.15f))
            ) {
                LoanDetailsContent(loan = loan)
            }

            // The three branches are exclusive and everything else shows no action row. Admins
            // only act on PENDING loans. Agents see Disburse only for APPROVED loans that are not
            // reopen requests. Repayment progress shows only for DISBURSED loans that are neither
            // withdrawals nor reopen requests.
            if (isAdmin && loan.status == LoanStatus.PENDING) {
                // Two-column equal-width layout: each button gets an equal share of the row.
                // weight(1f) keeps them identical regardless of label length.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Button(
                        onClick = { approveLoan(loan, adminViewModel, currentUser, processedLoanIds) },
                        modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(horizontal = 6.dp, vertical = 6.dp)
                    ) {
                        ApproveButtonLabel(loan)
                    }
                    OutlinedButton(
                        onClick = { rejectLoan(loan, adminViewModel, currentUser, processedLoanIds) },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = MaterialTheme.colorScheme.error
                        )
                    ) {
                        RejectButtonLabel()
                    }
                }
            } else if (!isAdmin && loan.status == LoanStatus.APPROVED && !loan.isReopenRequest) {
                // Full width because it is the only action an agent gets on an approved loan.
                Button(
                    onClick = { disburseLoan(agentViewModel, loan, currentUser, context) },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    DisburseButtonLabel()
                }
            } else if (!isAdmin && loan.status == LoanStatus.DISBURSED && !loan.isWithdrawal && !loan.isReopenRequest) {
                // Locale.US fixes comma grouping and a dot decimal whatever the device locale, so
                // 1234567.5 always shows as "1,234,567.50".
                val paid = String.format(Locale.US, "%,.2f", loan.amountRepaid)
                val total = String.format(Locale.US, "%,.2f", loan.totalRepayable)
                Text(
                    text = "Repaid: ₦$paid / ₦$total",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.secondary,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
