/*
 * Draws one loan request card inside a SwipeToDismissBox, used as a swipe gesture to approve or
 * reject. Swipes and buttons go through the same approve and reject lambdas, and each one reports
 * the new status through onQuickStatusChange before calling its matching accept callback.
 * confirmValueChange always returns false, so the box never stays dismissed and the card remains
 * in the list; any change to it comes from the caller's data. The body shows the name, a contact
 * line and LoanRequestDetails, then either admin buttons or repayment progress.
 */
package com.dratabex.myapplication.ui.loans

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.data.model.Loan
import com.dratabex.myapplication.data.model.LoanStatus
import com.dratabex.myapplication.ui.agent.LoanStatusBadge
import com.dratabex.myapplication.ui.applications.LoanRequestDetails
import java.util.Locale

/**
 * One application card. An admin swipes a pending request right to approve or left to reject (or
 * uses the buttons); the card springs back and the caller decides what happens. A long press, or a
 * tap on the name, opens the customer.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun SwipeableLoanCard(
    loan: Loan,
    customerProfile: Customer?,
    isAdmin: Boolean,
    onLongClick: () -> Unit,
    onQuickStatusChange: (LoanStatus) -> Unit,
    onAcceptDeclined: () -> Unit,
    onAcceptApproved: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Both swipe directions and the button row depend on this flag, so non-admins and non-pending
    // loans get a plain, still card.
    val canChangeStatus = isAdmin && loan.status == LoanStatus.PENDING
    // The swipe state keeps the confirmValueChange lambda from its first composition. Reading
    // approve and reject through rememberUpdatedState makes a swipe still call the latest
    // callbacks after recomposition.
    val approve by rememberUpdatedState {
        // The status change is reported before the accept callback runs.
        onQuickStatusChange(LoanStatus.APPROVED)
        onAcceptApproved()
    }
    val reject by rememberUpdatedState {
        onQuickStatusChange(LoanStatus.REJECTED)
        onAcceptDeclined()
    }
    // Returning false vetoes every change of value, so a finished swipe triggers the action and
    // the card slides back to Settled.
    val dismissState = rememberSwipeToDismissBoxState(
        confirmValueChange = { value ->
            when (value) {
                SwipeToDismissBoxValue.StartToEnd -> approve()
                SwipeToDismissBoxValue.EndToStart -> reject()
                SwipeToDismissBoxValue.Settled -> {}
            }
            false
        }
    )

    // With canChangeStatus false, both directions are off and the card cannot be dragged.
    SwipeToDismissBox(
        state = dismissState,
        modifier = modifier,
        enableDismissFromStartToEnd = canChangeStatus,
        enableDismissFromEndToStart = canChangeStatus,
        backgroundContent = {
            val toApprove = dismissState.dismissDirection == SwipeToDismissBoxValue.StartToEnd
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (toApprove) Color(0xFF2E7D32) else MaterialTheme.colorScheme.error)
                    .padding(horizontal = 20.dp),
                contentAlignment = if (toApprove) Alignment.CenterStart else Alignment.CenterEnd
            ) {
                // Any direction other than StartToEnd, including no drag at all, draws the red
                // Reject look. The background is only uncovered while the card is moved.
                Text(if (toApprove) "Approve" else "Reject", color = Color.White, fontWeight = FontWeight.Bold)
            }
        }
    ) {
        // combinedClickable requires an onClick, so a no-op is passed here. Only the long press
        // does anything.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(onClick = {}, onLongClick = onLongClick),
            shape = RoundedCornerShape(12.dp)
        ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The name row is tappable only when customerProfile is non-null. The card-wide long
            // press calls onLongClick whether or not a profile is loaded.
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
                        .clickable(enabled = customerProfile != null) { onLongClick() },
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // ifBlank also treats a whitespace-only loan name as missing, falling back to
                    // the customer's full name, then to the literal "Customer".
                    val displayName = loan.customerName.ifBlank { customerProfile?.fullName ?: "Customer" }
                    Text(
                        text = displayName,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        color = MaterialTheme.colorScheme.primary
                    )
                    Spacer(Modifier.width(4.dp))
                    // The icon marks the name as a link to the customer view, and it has a content
                    // description for accessibility services.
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
            val phoneStr = customerProfile?.phone?.ifBlank { null } ?: "N/A"
            // ifBlank { null } turns blank values into null so the elvis applies. A missing
            // profile and a blank field therefore both show "N/A".
            val agentName = customerProfile?.agentName?.ifBlank { null } ?: "N/A"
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
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.15f))
            ) {
                // LoanRequestDetails(loan) returns a composable lambda, and the trailing ()
                // invokes it right here inside the Surface.
                LoanRequestDetails(loan)()
            }

            // Admins only act on PENDING loans. Repayment progress shows only for DISBURSED loans
            // that are neither withdrawals nor reopen requests.
            if (canChangeStatus) {
                // Two-column equal-width layout: each button gets an equal share of the row.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The button shares approve() with the swipe, so both paths run the same two
                    // callbacks in the same order.
                    Button(
                        onClick = { approve() },
                        modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(horizontal = 6.dp, vertical = 6.dp)
                    ) {
                        Text(
                            when {
                                // Reopen is tested before withdrawal, so a request flagged as both
                                // reads "Approve Reopen".
                                loan.isReopenRequest -> "Approve Reopen"
                                loan.isWithdrawal -> "Approve Payout"
                                else -> "Approve Loan"
                            }
                        )
                    }
                    // The error-coloured outlined style sets Reject apart from the filled approve
                    // button.
                    OutlinedButton(
                        onClick = { reject() },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = MaterialTheme.colorScheme.error
                        )
                    ) {
                        Text("Reject")
                    }
                }
            } else if (!isAdmin && loan.status == LoanStatus.DISBURSED && !loan.isWithdrawal && !loan.isReopenRequest) {
                // Locale.US fixes comma grouping and a dot decimal whatever the device locale, so
                // 1234567.5 always shows as "1,234,567.50".
                val paid = String.format(Locale.US, "%,.2f", loan.amountRepaid)
                // For example, amountRepaid 25000 and totalRepayable 110000 show as "Repaid:
                // ₦25,000.00 / ₦110,000.00".
                val total = String.format(Locale.US, "%,.2f", loan.totalRepayable)
                // An admin looking at a loan that is not pending sees neither the buttons nor this
                // line.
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
}
