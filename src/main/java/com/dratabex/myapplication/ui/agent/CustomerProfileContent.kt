/*
 * Shows a customer's full profile as a composable function object: the class holds the viewer's
 * account, the customer, the state holders for the profile modal and the edit dialog, a formatted
 * registration date and two balances, and its invoke lays out a header, a scrollable stack of
 * cards and footer actions. The back icon and the Close button both write false to
 * showCustomerFullProfileModal, leaving the hiding to whoever reads it. The edit icon copies the
 * customer's fields into the edit state holders and then raises showEditCustomerDialog. Viewers
 * whose role is not CUSTOMER also get a button that asks AuthViewModel for a code and shows the
 * reply in an alert dialog.
 */
package com.dratabex.myapplication.ui.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.data.model.UserAccount
import com.dratabex.myapplication.data.model.UserRole
import com.dratabex.myapplication.ui.auth.AuthViewModel

internal class CustomerProfileContent(
    private val account: UserAccount,
    private val customer: Customer,
    private val showCustomerFullProfileModal: MutableState<Boolean>,
    private val editFullName: MutableState<String>,
    private val editPhone: MutableState<String>,
    private val editAddress: MutableState<String>,
    private val editBankName: MutableState<String>,
    private val editBankAccountNumber: MutableState<String>,
    private val editBankAccountName: MutableState<String>,
    private val editPassword: MutableState<String>,
    private val showEditCustomerDialog: MutableState<Boolean>,
    private val regDateStr: String,
    private val overallNetBalance: Double,
    private val loanBalance: Double
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp)
        ) {
            // --- Header ---
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Only clears the flag; the profile disappears once the caller stops composing
                    // it because of that value.
                    IconButton(onClick = { showCustomerFullProfileModal.value = false }) {
                        CloseProfileIcon()
                    }
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(
                        text = "Customer Profile",
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold
                    )
                }
                // Customers viewing their own profile get no edit icon; every other role does.
                if (account.role != UserRole.CUSTOMER) {
                    // All seven edit fields, password included, are overwritten from the customer
                    // before the dialog flag is set, so the dialog opens with this customer's
                    // current values instead of text left over from an earlier edit.
                    IconButton(onClick = {
                        editFullName.value = customer.fullName
                        editPhone.value = customer.phone
                        editAddress.value = customer.address
                        editBankName.value = customer.bankName
                        editBankAccountNumber.value = customer.bankAccountNumber
                        editBankAccountName.value = customer.bankAccountName
                        editPassword.value = customer.password
                        showEditCustomerDialog.value = true
                    }) {
                        EditCustomerIcon()
                    }
                }
            }

            // Gap between the fixed header row and the scrollable cards.
            Spacer(modifier = Modifier.height(12.dp))

            // --- Scrollable content ---
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // Customer header
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
                ) {
                    // Name and account number on the primary-coloured card.
                    CustomerHeaderContent(customer)
                }

                // Details
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
                ) {
                    // regDateStr is passed through as given; a blank value simply drops the
                    // Registered row.
                    CustomerDetailsContent(customer, regDateStr)
                }

                // Summary (Net Balance, Loan Balance)
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
                ) {
                    // Balances are shown exactly as received; this class does no arithmetic on
                    // them.
                    FinancialSummaryContent(overallNetBalance, loanBalance)
                }

                // Bank Info
                if (customer.bankName.isNotBlank() || customer.bankAccountNumber.isNotBlank() || 
                    customer.bankAccountName.isNotBlank() || customer.bankDetails.isNotBlank()) {
                    // The bank card appears when any one of the four bank fields is non-blank,
                    // bankDetails included, and is skipped entirely when all are blank.
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.5f))
                    ) {
                        BankDetailsContent(customer)
                    }
                }
            }

            // Staff hand the customer a code for activation or a password reset
            if (account.role != UserRole.CUSTOMER) {
                // viewModel() returns the AuthViewModel scoped to the nearest ViewModelStoreOwner,
                // so recompositions reuse one instance rather than creating a new one.
                val authViewModel: AuthViewModel = viewModel()
                // Holds the text for the code dialog; null means no dialog. It lives only while
                // this non-customer branch stays in composition.
                val codeMessage = remember { mutableStateOf<String?>(null) }
                Spacer(modifier = Modifier.height(10.dp))
                // The callback prefers the code, shown as "Code for <name>: <code>"; when code is
                // null the error is shown instead, and if both are null the message stays null so
                // no dialog appears.
                OutlinedButton(
                    onClick = {
                        authViewModel.generateActivationCode(customer.id) { code, error ->
                            codeMessage.value = code?.let { "Code for ${customer.fullName}: $it" } ?: error
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Activation / Reset Code") }
                // The dialog shows whenever a message is set; both OK and dismissing clear it,
                // which hides the dialog again.
                codeMessage.value?.let { message ->
                    AlertDialog(
                        onDismissRequest = { codeMessage.value = null },
                        confirmButton = { TextButton(onClick = { codeMessage.value = null }) { Text("OK") } },
                        title = { Text("Activation / Reset Code") },
                        text = { Text(message) }
                    )
                }
            }

            // Spacing between the code section, or the cards when that section is absent, and the
            // Close button.
            Spacer(modifier = Modifier.height(10.dp))
            // A second way out besides the back icon, with the same effect on
            // showCustomerFullProfileModal.
            Button(
                onClick = { showCustomerFullProfileModal.value = false },
                modifier = Modifier.fillMaxWidth()
            ) { CloseButtonLabel() }
        }
    }
}

/**
 * Back-arrow icon used for the header's close button.
 */
@Composable
private fun CloseProfileIcon() {
    // The content description is what accessibility services read for this icon.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Close profile")
}

/**
 * Pencil icon for the staff-only edit button.
 */
@Composable
private fun EditCustomerIcon() {
    // Uses the default Edit icon, described for accessibility as editing the customer.
    Icon(Icons.Default.Edit, contentDescription = "Edit customer")
}

/**
 * Label for the footer Close button.
 */
@Composable
private fun CloseButtonLabel() {
    // Plain text with no extra styling.
    Text("Close")
}

/**
 * Top card contents: the customer's name and account number.
 */
@Composable
private fun CustomerHeaderContent(customer: Customer) {
    // Padding inside the primary-container card.
    Column(modifier = Modifier.padding(16.dp)) {
        // Name in the large title style, bold.
        Text(customer.fullName, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        // The account number is shown even when blank, unlike the detail rows below.
        Text("Account No: ${customer.accountNumber}", style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Detail card contents; any row whose value is blank is left out.
 */
@Composable
private fun CustomerDetailsContent(customer: Customer, regDateStr: String) {
    // 4dp between the detail rows.
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Blank values are filtered out before rendering; for example, a customer with no email
        // gets no "Email:" line, and the remaining rows keep this order.
        listOf(
            "Phone" to customer.phone, "Email" to customer.email, "Address" to customer.address,
            "Agent" to customer.agentName, "Registered" to regDateStr, "Daily Rates" to customer.dailyRatesDisplay
        ).filter { it.second.isNotBlank() }.forEach { (label, value) ->
            Text("$label: $value", style = MaterialTheme.typography.bodyMedium)
        }
    }
}
