/*
 * Shows an agent's client loans in a list and lets the agent record a repayment against one of
 * them through a dialog. The screen loads data for the signed-in user's uid, observes the view
 * model's loan list and operation message, and relays each message to a snackbar. Each row is
 * drawn by AgentLoanItem, which receives a shared selected-loan holder; whenever that holder is
 * non-null the repayment dialog appears, and confirming it passes the amount to the view model.
 * LoanStatusBadge turns a loan status into a colored label.
 */
package com.dratabex.myapplication.ui.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dratabex.myapplication.data.model.Loan
import com.dratabex.myapplication.data.model.LoanStatus
import com.dratabex.myapplication.data.model.UserAccount
import java.util.Locale

/**
 * The uid of currentUser is used both to load the agent's data and to record any repayment.
 */
@Composable
fun AgentLoansScreen(
    agentViewModel: AgentViewModel,
    currentUser: UserAccount,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val loans by agentViewModel.loans.collectAsState()
    val operationMessage by agentViewModel.operationMessage.collectAsState()

    // Kept as a MutableState object rather than a delegated var, so the holder itself can be
    // handed to each AgentLoanItem and written from there.
    val selectedLoanForRepayment = remember { mutableStateOf<Loan?>(null) }
    // Raw text of the amount field, shared by every loan; it is cleared only after a successful
    // confirm, so Cancel or dismiss keeps the typed text.
    var repaymentAmount by remember { mutableStateOf("") }

    // Keyed on the uid, so data loads on first composition and again only if the user changes, not
    // on every recomposition.
    LaunchedEffect(currentUser.uid) {
        agentViewModel.loadAgentData(currentUser.uid)
    }

    val snackbarHostState = remember { SnackbarHostState() }
    var activeSnackbarMessage by remember { mutableStateOf<String?>(null) }

    // A null message is ignored. A non-null one is copied into local state before clearMessage is
    // called, so the snackbar no longer depends on the view-model value.
    LaunchedEffect(operationMessage) {
        if (operationMessage != null) {
            activeSnackbarMessage = operationMessage
            agentViewModel.clearMessage()
        }
    }

    // showSnackbar suspends until the snackbar goes away, then the message is reset to null. A new
    // message changes the key and cancels the running effect, which replaces the current snackbar.
    LaunchedEffect(activeSnackbarMessage) {
        if (activeSnackbarMessage != null) {
            snackbarHostState.showSnackbar(activeSnackbarMessage!!)
            activeSnackbarMessage = null
        }
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(horizontal = 16.dp)
        ) {

            // The first spacer takes the status-bar height, so the header starts below it; the
            // second adds fixed space on top of that.
            Spacer(modifier = Modifier.statusBarsPadding())
            Spacer(modifier = Modifier.height(24.dp))

            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
            Text(
                text = "Client Loan Records (${loans.size})",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )
            }
            Spacer(modifier = Modifier.height(12.dp))

            if (loans.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("No loan applications or active loans found.")
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Keying by loan id keeps each row's state tied to its loan when the list
                    // changes; LazyColumn rejects two loans with the same id.
                    items(loans, key = { it.id }) { loan ->
                        AgentLoanItem(
                            loan = loan,
                            agentViewModel = agentViewModel,
                            currentUser = currentUser,
                            context = context,
                            selectedLoanForRepayment = selectedLoanForRepayment
                        )
                    }
                }
            }
        }
    }

    // Drawn outside the Scaffold, and only while a loan is selected.
    selectedLoanForRepayment.value?.let { loan ->
        AlertDialog(
            onDismissRequest = { selectedLoanForRepayment.value = null },
            title = { Text("Record Loan Repayment") },
            text = {
                Column {
                    Text("Customer: ${loan.customerName}")
                    // The US locale with "%,.2f" gives the same output on every device, e.g.
                    // 12500.5 becomes "12,500.50".
                    Text("Remaining Balance: ₦${String.format(Locale.US, "%,.2f", loan.remainingBalance)}")
                    Spacer(modifier = Modifier.height(12.dp))
                    OutlinedTextField(
                        value = repaymentAmount,
                        onValueChange = { repaymentAmount = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Repayment Amount (₦)") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                    )
                }
            },
            confirmButton = {
                Button(onClick = {
                    val amt = repaymentAmount.toDoubleOrNull() ?: 0.0
                    if (amt > 0) {
                        // Reached only for a positive amount; text that fails to parse, such as
                        // "abc", becomes 0.0 and leaves the dialog open. The amount is not
                        // compared with the remaining balance here.
                        agentViewModel.recordLoanRepayment(loan, amt, currentUser.uid)
                        selectedLoanForRepayment.value = null
                        repaymentAmount = ""
                    }
                }) { Text("Confirm") }
            },
            dismissButton = {
                TextButton(onClick = { selectedLoanForRepayment.value = null }) { Text("Cancel") }
            }
        )
    }
}

@Composable
fun LoanStatusBadge(status: LoanStatus) {
    // Every LoanStatus value needs a branch for this when to compile. Each branch picks a
    // background and text color pair. REPAID uses a fixed green, with its background at 15% alpha,
    // instead of a theme color.
    val (bgColor, textColor) = when (status) {
        LoanStatus.PENDING -> MaterialTheme.colorScheme.tertiaryContainer to MaterialTheme.colorScheme.onTertiaryContainer
        LoanStatus.APPROVED -> MaterialTheme.colorScheme.primaryContainer to MaterialTheme.colorScheme.onPrimaryContainer
        LoanStatus.DISBURSED -> MaterialTheme.colorScheme.errorContainer to MaterialTheme.colorScheme.onErrorContainer
        LoanStatus.REPAID -> Color(0xFF2E7D32).copy(alpha = 0.15f) to Color(0xFF2E7D32)
        LoanStatus.REJECTED -> MaterialTheme.colorScheme.surfaceVariant to MaterialTheme.colorScheme.onSurfaceVariant
    }
    // DISBURSED loans read "PENDING" but keep the error-container colors, so they look different
    // from PENDING loans, which use tertiary colors.
    val displayLabel = if (status == LoanStatus.DISBURSED) "PENDING" else status.name

    Surface(shape = RoundedCornerShape(12.dp), color = bgColor) {
        Text(
            text = displayLabel,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            color = textColor,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
