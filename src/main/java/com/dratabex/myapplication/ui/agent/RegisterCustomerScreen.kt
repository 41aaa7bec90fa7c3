/*
 * Collects a new customer's details in local Compose state, checks that name and phone are
 * present, and passes the trimmed values to the view model's registerNewCustomer along with the
 * signed-in agent's uid and name. The outcome comes back through two view-model flows.
 * newlyRegisteredCustomer ends the submission and forwards the customer to onRegistered.
 * operationMessage ends it and shows a snackbar when the text starts with "Registration failed".
 * isSubmitting links the two halves: it disables the button while a request is outstanding, and
 * only those two effects reset it.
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.data.model.UserAccount

/** The form an agent fills to register a new customer under their own name. */
@Composable
fun RegisterCustomerScreen(
    viewModel: AgentViewModel,
    currentUser: UserAccount,
    onRegistered: (Customer) -> Unit,
    onBack: () -> Unit
) {
    // Read here during composition because a CompositionLocal can only be read inside a
    // composable; the click handler then passes this captured value to registerNewCustomer.
    val context = LocalContext.current
    // Both flows are collected as state, so each new value recomposes the screen and restarts the
    // LaunchedEffect keyed on it.
    val newlyRegisteredCustomer by viewModel.newlyRegisteredCustomer.collectAsState()
    val operationMessage by viewModel.operationMessage.collectAsState()

    // Held with remember rather than rememberSaveable, so typed values are lost if the activity is
    // recreated or the screen leaves composition.
    var fullName by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    var bankName by remember { mutableStateOf("") }
    var bankAccountNumber by remember { mutableStateOf("") }
    var bankAccountName by remember { mutableStateOf("") }
    var dailyRate by remember { mutableStateOf("") }
    // Holds only the local validation message; view-model failures go to the snackbar instead.
    var formError by remember { mutableStateOf<String?>(null) }
    // Starts false and is set only by the button; it stays true until one of the two effects below
    // resets it.
    var isSubmitting by remember { mutableStateOf(false) }
    // Remembered so the effect below and the Scaffold's SnackbarHost share the same host across
    // recompositions.
    val snackbarHostState = remember { SnackbarHostState() }

    // The new customer is handed on once, then cleared so a later visit starts empty.
    LaunchedEffect(newlyRegisteredCustomer) {
        // A null value, such as the one after clearing, reruns this effect but skips the let body.
        newlyRegisteredCustomer?.let { customer ->
            viewModel.clearNewlyRegisteredCustomer()
            isSubmitting = false
            onRegistered(customer)
        }
    }

    // A failed registration leaves the form filled and shows why.
    LaunchedEffect(operationMessage) {
        // Copied to a local val because a delegated property cannot be smart cast to non-null.
        val message = operationMessage
        // The isSubmitting check limits this to a submission made from this screen; messages
        // without the "Registration failed" prefix are left in the view model.
        if (isSubmitting && message != null && message.startsWith("Registration failed")) {
            // Reset before the snackbar so the button is enabled again while the message is
            // showing.
            isSubmitting = false
            viewModel.clearMessage()
            snackbarHostState.showSnackbar(message)
        }
    }

    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Its height equals the status bar inset, which pushes the header below the status
            // bar.
            Spacer(modifier = Modifier.statusBarsPadding())
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
                Text("Register New Customer", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            }
            // Full name and phone are the only fields checked before submit; the rest may be sent
            // blank.
            OutlinedTextField(fullName, { fullName = it }, Modifier.fillMaxWidth(), label = { Text("Full Name") }, singleLine = true)
            OutlinedTextField(
                phone, { phone = it }, Modifier.fillMaxWidth(), label = { Text("Phone Number") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
            )
            // Not singleLine, so the address can wrap over several lines.
            OutlinedTextField(address, { address = it }, Modifier.fillMaxWidth(), label = { Text("Address") })
            OutlinedTextField(bankName, { bankName = it }, Modifier.fillMaxWidth(), label = { Text("Bank Name") }, singleLine = true)
            OutlinedTextField(
                bankAccountNumber, { bankAccountNumber = it }, Modifier.fillMaxWidth(), label = { Text("Account Number") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
            OutlinedTextField(bankAccountName, { bankAccountName = it }, Modifier.fillMaxWidth(), label = { Text("Account Name") }, singleLine = true)
            // The number keyboard only affects the on-screen keys; any text can still end up here,
            // so the rate is parsed on submit.
            OutlinedTextField(
                dailyRate, { dailyRate = it }, Modifier.fillMaxWidth(), label = { Text("Daily Rate (₦)") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
            formError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            Spacer(modifier = Modifier.height(8.dp))
            // The checks use isBlank, so whitespace-only input fails, while the values sent are
            // trimmed. An unparseable rate becomes 0.0: "1,500" or an empty field gives 0.0, while
            // "1500" gives 1500.0.
            Button(
                onClick = {
                    if (fullName.isBlank() || phone.isBlank()) {
                        formError = "Full name and phone number are required."
                        return@Button
                    }
                    formError = null
                    isSubmitting = true
                    viewModel.registerNewCustomer(
                        agentId = currentUser.uid,
                        agentName = currentUser.fullName,
                        fullName = fullName.trim(),
                        phone = phone.trim(),
                        address = address.trim(),
                        bankName = bankName.trim(),
                        bankAccountNumber = bankAccountNumber.trim(),
                        bankAccountName = bankAccountName.trim(),
                        dailyRate = dailyRate.toDoubleOrNull() ?: 0.0,
                        context = context
                    )
                },
                enabled = !isSubmitting,
                modifier = Modifier.fillMaxWidth()
            ) {
                // The label follows the same flag that disables the button.
                Text(if (isSubmitting) "Registering..." else "Register Customer")
            }
            // Leaves room below the button when the form is scrolled to its end.
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}
