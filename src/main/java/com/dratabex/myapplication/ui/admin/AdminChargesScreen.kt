package com.dratabex.myapplication.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dratabex.myapplication.data.model.ContributionSheet
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.ui.agent.AgentViewModel
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The business's contribution-sheet charges, newest first, each with a refund button; tapping a row
 * opens that customer's sheet for the row's month.
 */
@Composable
fun AdminChargesScreen(
    viewModel: AdminViewModel,
    agentViewModel: AgentViewModel,
    onCustomerSelected: (Customer) -> Unit
) {
    val allSheets by viewModel.allSheets.collectAsState()
    val allCustomers by viewModel.allCustomers.collectAsState()
    val snackbarHostState = rememberOperationSnackbarHostState(viewModel.operationMessage, viewModel::clearMessage)
    val selectedSheetForRefund = remember { mutableStateOf<ContributionSheet?>(null) }
    val dateFormat = remember { SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()) }
    val chargedSheets = remember(allSheets) { allSheets.filter { it.chargesDeducted > 0 }.sortedByDescending { it.lastUpdated } }

    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text("Contribution Charges", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    Text("Total Charged: ${formatNaira(chargedSheets.sumOf { it.effectiveChargeDeducted() })}", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
                    Text("Refunded: ${formatNaira(chargedSheets.filter { it.isChargeRefunded }.sumOf { it.chargesDeducted })}", color = MaterialTheme.colorScheme.outline)
                }
            }
            if (chargedSheets.isEmpty()) item { Text("No charges recorded.", modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.outline) }
            items(chargedSheets, key = { it.id }) { sheet ->
                val customer = allCustomers.find { it.id == sheet.customerId }
                Card(
                    onClick = {
                        if (customer != null) {
                            agentViewModel.selectCustomerAndLoadSheet(customer, sheet.year, sheet.month)
                            onCustomerSelected(customer)
                        }
                    },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
                ) {
                    AgentDetailSheetContent(sheet, customer?.fullName ?: "Customer", dateFormat, selectedSheetForRefund)
                }
            }
        }
    }
    ChargeRefundDialog(viewModel, selectedSheetForRefund, allCustomers)
}

/** Confirms the refund of the sheet held in [selectedSheetForRefund]; closing clears it. */
@Composable
internal fun ChargeRefundDialog(viewModel: AdminViewModel, selectedSheetForRefund: MutableState<ContributionSheet?>, customers: List<Customer>) {
    val sheet = selectedSheetForRefund.value ?: return
    val clientName = customers.find { it.id == sheet.customerId }?.fullName ?: "Customer"
    AlertDialog(
        onDismissRequest = { selectedSheetForRefund.value = null },
        title = { Text("Refund Charge") },
        text = { Text("Refund ${formatNaira(sheet.chargesDeducted)} charged on ${sheet.title} back to $clientName's savings?") },
        confirmButton = {
            Button(onClick = {
                viewModel.refundContributionCharge(sheet)
                selectedSheetForRefund.value = null
            }) { Text("Confirm Refund") }
        },
        dismissButton = { TextButton(onClick = { selectedSheetForRefund.value = null }) { Text("Cancel") } }
    )
}
