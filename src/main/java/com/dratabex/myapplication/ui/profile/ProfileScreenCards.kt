/*
 * Builds the cards of the profile screen and the OK button of the password-success popup. State is
 * hoisted: the cards read and write MutableState holders owned by the caller, and the printer card
 * also collects AgentViewModel.operationMessage and asks the view model for a test print. Opening
 * the password dialog only resets the shared inputs and raises its flag; the password change
 * itself happens elsewhere. SummaryLine is the shared text row and hides any line whose value is
 * blank.
 */
package com.dratabex.myapplication.ui.profile

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.data.model.UserAccount
import com.dratabex.myapplication.data.service.PosPrinterService
import com.dratabex.myapplication.ui.agent.AgentViewModel

/**
 * Prefers the customer record's name, phone and email when they are non-blank and otherwise falls
 * back to the signed-in account, so users without a customer record still get a summary.
 */
@Composable
internal fun ProfileSummary(currentUser: UserAccount, customerProfile: Customer?) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Person, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(8.dp))
            // ifBlank { null } turns a blank name into null so the elvis operator can fall back.
            // For example, a fullName of "  " shows currentUser.fullName instead.
            Text(customerProfile?.fullName?.ifBlank { null } ?: currentUser.fullName, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        }
        // The enum constant's name has its underscores replaced by spaces, so a constant named A_B
        // appears as "A B".
        SummaryLine("Role", currentUser.role.name.replace('_', ' '))
        SummaryLine("Phone", customerProfile?.phone?.ifBlank { null } ?: currentUser.phone)
        SummaryLine("Email", customerProfile?.email?.ifBlank { null } ?: currentUser.email)
        // Branch appears only when there is no customer record. With a record, the
        // customer-specific lines replace it.
        if (customerProfile == null) {
            SummaryLine("Branch", currentUser.branch)
        } else {
            // Each of these goes through SummaryLine, so a blank account number, address, bank,
            // agent or rate simply drops out of the list.
            SummaryLine("Account No.", customerProfile.accountNumber)
            SummaryLine("Address", customerProfile.address)
            SummaryLine("Bank", customerProfile.formattedBankDetails)
            SummaryLine("Agent", customerProfile.agentName)
            SummaryLine("Daily Rate", customerProfile.dailyRatesDisplay)
        }
    }
}

@Composable
private fun SummaryLine(label: String, value: String) {
    // A blank value hides the whole row, label included, rather than showing "Label: " with
    // nothing after it.
    if (value.isNotBlank()) {
        Text("$label: $value", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * BluetoothDevice.name needs the Bluetooth connect permission on Android 12 and later. The
 * annotation silences the lint check, and the permission is requested only through launcher.
 */
@SuppressLint("MissingPermission")
@Composable
internal fun PrinterCard(
    selectedPrinterAddress: MutableState<String?>,
    isPrinterCardExpanded: MutableState<Boolean>,
    agentViewModel: AgentViewModel,
    currentUser: UserAccount,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    bluetoothPermissions: Array<String>,
    pairedPrintersList: MutableState<List<BluetoothDevice>>,
    context: Context
) {
    // The by delegate recomposes this card whenever the view model publishes a new message.
    val operationMessage by agentViewModel.operationMessage.collectAsState()
    // This is null when the saved address is not among the paired devices. For example, with an
    // empty list the header shows "No printer selected" and the test button stays disabled.
    val selectedDevice = pairedPrintersList.value.find { it.address == selectedPrinterAddress.value }
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Print, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(8.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text("Receipt Printer", fontWeight = FontWeight.Bold)
                // A device's name can be null, so the address is shown in its place.
                Text(
                    selectedDevice?.let { it.name ?: it.address } ?: "No printer selected",
                    color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Only the arrow is drawn here. Nothing in this card toggles isPrinterCardExpanded, so
            // the caller has to wire the expand click.
            Icon(if (isPrinterCardExpanded.value) Icons.Default.ExpandLess else Icons.Default.ExpandMore, contentDescription = null)
        }
        if (isPrinterCardExpanded.value) {
            // The launcher's result re-reads the paired printers.
            OutlinedButton(onClick = { launcher.launch(bluetoothPermissions) }, modifier = Modifier.fillMaxWidth()) {
                Text("Refresh Paired Printers")
            }
            if (pairedPrintersList.value.isEmpty()) {
                Text("No paired printers. Pair one in Bluetooth settings.", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
            }
            // Clicking a radio button updates the selection in memory and also persists the MAC
            // through PosPrinterService, so the choice survives leaving the screen.
            pairedPrintersList.value.forEach { printer ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(
                        selected = printer.address == selectedPrinterAddress.value,
                        onClick = {
                            selectedPrinterAddress.value = printer.address
                            PosPrinterService.saveSelectedPrinterMac(context, printer.address)
                        }
                    )
                    Column {
                        Text(printer.name ?: "Printer", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                        Text("MAC: ${printer.address}", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            // enabled and the let inside onClick both depend on selectedDevice, so a click can
            // only print to a device that is in the current list.
            Button(
                onClick = { selectedDevice?.let { agentViewModel.printTestReceipt(it, currentUser.fullName) } },
                enabled = selectedDevice != null,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Print Test Receipt")
            }
            operationMessage?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary) }
        }
    }
}

/**
 * Only opens the reset dialog. The dialog's confirm button performs the change.
 */
@Composable
internal fun PasswordCard(
    oldPasswordInput: MutableState<String>,
    newPasswordInput: MutableState<String>,
    confirmNewPasswordInput: MutableState<String>,
    passwordResetFeedback: MutableState<String?>,
    isPasswordResetError: MutableState<Boolean>,
    showResetPasswordOnlyDialog: MutableState<Boolean>
) {
    Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.Lock, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(8.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text("Account Password", fontWeight = FontWeight.Bold)
            Text("Change the password you sign in with.", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
        }
        Button(onClick = {
            // Every opening starts from empty inputs and no earlier feedback.
            oldPasswordInput.value = ""
            newPasswordInput.value = ""
            confirmNewPasswordInput.value = ""
            passwordResetFeedback.value = null
            isPasswordResetError.value = false
            showResetPasswordOnlyDialog.value = true
        }) {
            Text("Change")
        }
    }
}

@Composable
internal fun DebugCard() {
    val context = LocalContext.current
    // Any exception from the lookup becomes null, and so can a missing versionName; either way the
    // row shows "-".
    val versionName = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    } catch (e: Exception) {
        null
    }
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text("App Info", fontWeight = FontWeight.Bold)
        SummaryLine("Version", versionName ?: "-")
        // Renders something like "14 (API 34)", taken from the device's build constants.
        SummaryLine("Android", "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        SummaryLine("Device", "${Build.MANUFACTURER} ${Build.MODEL}")
    }
}

/**
 * Only hides the success popup. The inputs were already cleared when the reset succeeded.
 */
@Composable
internal fun PasswordSuccessConfirmButton(showPasswordResetSuccessPopup: MutableState<Boolean>) {
    TextButton(onClick = { showPasswordResetSuccessPopup.value = false }) {
        Text("OK")
    }
}
