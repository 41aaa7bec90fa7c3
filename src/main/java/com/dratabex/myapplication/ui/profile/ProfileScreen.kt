/*
 * Builds the profile settings screen for a signed-in account as one scrolling column of cards: a
 * summary, a Bluetooth printer picker for non-customer roles, a password card, a debug card and a
 * logout button. Customer profile data arrives through CustomerViewModel's customerProfile flow,
 * which is loaded once per uid. Printer data comes from AgentViewModel and is re-read after the
 * Bluetooth permission request returns. Every dialog is driven by a MutableState flag held here.
 * Child composables get the same MutableState holders, so what they write is read back by the
 * dialogs and validity checks in this function.
 */
package com.dratabex.myapplication.ui.profile

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.data.model.UserAccount
import com.dratabex.myapplication.data.model.UserRole
import com.dratabex.myapplication.data.service.PosPrinterService
import com.dratabex.myapplication.ui.agent.AgentViewModel
import com.dratabex.myapplication.ui.customer.CustomerViewModel

/**
 * The customerViewModel default comes from viewModel(), so unless a caller passes one, it is the
 * instance scoped to the nearest ViewModelStoreOwner.
 */
@Composable
fun ProfileScreen(
    currentUser: UserAccount,
    agentViewModel: AgentViewModel,
    onLogout: () -> Unit,
    customerViewModel: CustomerViewModel = viewModel()
) {
    val context = LocalContext.current
    // The paired printer list is read once and kept across recompositions. Only the permission
    // launcher's result callback replaces it, which also re-keys the selected printer address
    // further down.
    val pairedPrintersList = remember { mutableStateOf(agentViewModel.getPairedPrinters()) }
    // Holds null until loadCustomerDataForUser has produced a profile. The edit dialog and
    // ProfileSummary both read this value.
    val customerProfile by customerViewModel.customerProfile.collectAsState()

    // The edit form's fields are hoisted here rather than into the dialog so that the edit
    // button's onClick can prefill them before the dialog is composed.
    val showCustomerEditDialog = remember { mutableStateOf(false) }
    val editFullName = remember { mutableStateOf("") }
    val editPhone = remember { mutableStateOf("") }
    val editAddress = remember { mutableStateOf("") }
    val editBankName = remember { mutableStateOf("") }
    val editBankAccountNumber = remember { mutableStateOf("") }
    val editBankAccountName = remember { mutableStateOf("") }
    val editPassword = remember { mutableStateOf("") }
    // Handed to CustomerEditSaveButton; nothing else in this function reads it.
    val isSaving = remember { mutableStateOf(false) }
    val feedbackMessage = remember { mutableStateOf<String?>(null) }

    // Change password dialog state
    val showResetPasswordOnlyDialog = remember { mutableStateOf(false) }

    // Gates the progress dialog at the bottom. In this function it is only handed to
    // PasswordResetConfirmButton, which is where it can be changed.
    val isUpdatingPasswordProgress = remember { mutableStateOf(false) }
    val showPasswordResetSuccessPopup = remember { mutableStateOf(false) }

    // oldPasswordInput goes to PasswordCard and PasswordResetConfirmButton but not to
    // ProfilePasswordContent, so the reset dialog shows only the new and confirm fields.
    val oldPasswordInput = remember { mutableStateOf("") }
    val newPasswordInput = remember { mutableStateOf("") }
    val confirmNewPasswordInput = remember { mutableStateOf("") }
    val isOldPasswordVisible = remember { mutableStateOf(false) }
    val isNewPasswordVisible = remember { mutableStateOf(false) }
    val passwordResetFeedback = remember { mutableStateOf<String?>(null) }
    val isPasswordResetError = remember { mutableStateOf(false) }

    // Keyed on uid, so the effect runs again if a different account is passed in. Only CUSTOMER
    // accounts trigger a profile load; other roles keep customerProfile as whatever the view model
    // already holds.
    LaunchedEffect(currentUser.uid) {
        if (currentUser.role == UserRole.CUSTOMER) {
            customerViewModel.loadCustomerDataForUser(currentUser.uid)
        }
    }

    // From Android 12 (API 31, VERSION_CODES.S) onward, Bluetooth connect and scan are runtime
    // permissions. Older versions use the legacy BLUETOOTH and BLUETOOTH_ADMIN pair instead.
    val bluetoothPermissions =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        } else {
            arrayOf(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)
        }

    // The result map is ignored. The paired list is re-read whether the user granted or denied, so
    // a denial simply yields whatever getPairedPrinters returns without permission.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
        onResult = { _ ->
            pairedPrintersList.value = agentViewModel.getPairedPrinters()
        }
    )

    Scaffold {
        // Scaffold's content padding is applied before verticalScroll so the scroll area sits
        // inside the insets. The horizontal 16dp is applied inside the scroll.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(it)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // A zero-height Spacer with statusBarsPadding takes the status bar's height, pushing
            // the header below it; the next Spacer adds a fixed 16dp.
            Spacer(modifier = Modifier.statusBarsPadding())
            Spacer(modifier = Modifier.height(16.dp))

            // The edit button falls back to a Customer built from the account when no profile is
            // loaded, and uses ifBlank so an empty profile name or phone shows the account's
            // value. For example, fullName "" becomes currentUser.fullName. The password and
            // feedback are reset on each open so earlier input is not carried over.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "My Profile Settings",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold
                )

                // Opens the profile edit dialog prefilled from the loaded customer profile
                IconButton(
                    onClick = {
                        val cust = customerProfile ?: Customer(authUid = currentUser.uid, fullName = currentUser.fullName, phone = currentUser.phone)
                        editFullName.value = cust.fullName.ifBlank { currentUser.fullName }
                        editPhone.value = cust.phone.ifBlank { currentUser.phone }
                        editAddress.value = cust.address
                        editBankName.value = cust.bankName
                        editBankAccountNumber.value = cust.bankAccountNumber
                        editBankAccountName.value = cust.bankAccountName
                        editPassword.value = ""
                        feedbackMessage.value = null
                        showCustomerEditDialog.value = true
                    },
                    modifier = Modifier.size(38.dp),
                    colors = IconButtonDefaults.iconButtonColors(
                        containerColor = MaterialTheme.colorScheme.primaryContainer,
                        contentColor = MaterialTheme.colorScheme.primary
                    )
                ) {
                    Icon(Icons.Default.Edit, contentDescription = "Edit Profile", modifier = Modifier.size(20.dp))
                }
            }


            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            ) {
                // Receives the possibly null profile, so the summary must handle accounts with no
                // loaded customer data.
                ProfileSummary(currentUser, customerProfile)
            }
            // Customers never see the printer card, and its remembered state exists only while
            // this branch is composed.
            if(currentUser.role != UserRole.CUSTOMER) {
                // Expandable Printer Connect Card
                val isPrinterCardExpanded = remember { mutableStateOf(false) }
                val selectedPrinterAddress =
                    remember(pairedPrintersList.value) {
                        // Keyed on the paired list, so a refreshed list rebuilds the selection.
                        // The MAC saved by PosPrinterService wins; otherwise the first paired
                        // printer's address is used, and null when nothing is paired.
                        mutableStateOf(PosPrinterService.getSelectedPrinterMac(context) ?: pairedPrintersList.value.firstOrNull()?.address)
                    }

                // Tapping anywhere on the card flips the expanded flag that PrinterCard reads.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { isPrinterCardExpanded.value = !isPrinterCardExpanded.value },
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
                ) {
                    // PrinterCard gets the state holders, the launcher and the permission array,
                    // so it can change the selection, start the permission request and update the
                    // list directly.
                    PrinterCard(
                        selectedPrinterAddress,
                        isPrinterCardExpanded,
                        agentViewModel,
                        currentUser,
                        launcher,
                        bluetoothPermissions,
                        pairedPrintersList,
                        context
                    )
                }
            }

            // Change password card
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            ) {
                // showResetPasswordOnlyDialog is the same holder that gates the reset dialog
                // below, so PasswordCard is where that dialog can be opened from.
                PasswordCard(
                    oldPasswordInput,
                    newPasswordInput,
                    confirmNewPasswordInput,
                    passwordResetFeedback,
                    isPasswordResetError,
                    showResetPasswordOnlyDialog
                )
            }

            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            ) {
                // Shown for every role, with no arguments from this screen.
                DebugCard()
            }

            // Only invokes the callback; no local state or view model data is cleared here.
            Button(
                onClick = onLogout,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
            ) {
                Text("Logout Session")
            }
        }

        // Customer profile edit dialog
        if (showCustomerEditDialog.value && customerProfile != null) {
            // Remembered inside the dialog branch, so it is forgotten when the dialog closes and
            // starts empty on every open.
            val confirmPassword = remember { mutableStateOf("") }
            // A blank password means "leave unchanged" and passes. Otherwise it needs at least 6
            // characters and an exact match: "abc123"/"abc123" passes, "abc12"/"abc12" fails on
            // length, "abc123"/"abc124" fails on mismatch.
            val isPasswordValid =
                editPassword.value.isBlank() || (editPassword.value.length >= 6 && editPassword.value == confirmPassword.value)
            val isEditValid =
                editFullName.value.isNotBlank() && editPhone.value.isNotBlank() && isPasswordValid

            // The form and both buttons are called with their holders and the value they return is
            // invoked with (). The dialog appears only while a profile is loaded, so opening it
            // for a staff account sets the flag but draws nothing.
            AlertDialog(
                onDismissRequest = { showCustomerEditDialog.value = false },
                title = { Text("Modify Identity Profile") },
                text = {
                    CustomerEditForm(
                        editFullName,
                        editPhone,
                        editAddress,
                        editBankName,
                        editBankAccountNumber,
                        editBankAccountName,
                        editPassword,
                        confirmPassword,
                        feedbackMessage
                    )()
                },
                confirmButton = {
                    CustomerEditSaveButton(
                        isEditValid,
                        customerProfile!!,
                        customerViewModel,
                        agentViewModel,
                        isSaving,
                        feedbackMessage,
                        editFullName,
                        editPhone,
                        editAddress,
                        editBankName,
                        editBankAccountNumber,
                        editBankAccountName,
                        editPassword,
                        showCustomerEditDialog
                    )()
                },
                dismissButton = {
                    CustomerEditCancelButton(
                        showCustomerEditDialog
                    )()
                }
            )
        }

        // Reset password dialog
        if (showResetPasswordOnlyDialog.value) {
            // When no profile has been loaded (staff), a minimal Customer with no id is built from
            // the account's uid, name and phone; its password change goes to the staff account.
            val currentCust = customerProfile ?: Customer(
                authUid = currentUser.uid,
                fullName = currentUser.fullName,
                phone = currentUser.phone
            )
            // Unlike the edit dialog, a blank password is rejected here. "secret"/"secret" is
            // valid, while "secret"/"secreT" or a 5-character value keeps the confirm button
            // disabled via isFormValid.
            val isFormValid =
                newPasswordInput.value.length >= 6 && newPasswordInput.value == confirmNewPasswordInput.value

            // All input, feedback and error holders are shared with PasswordResetConfirmButton, so
            // its outcome is shown back through ProfilePasswordContent or the success popup flag.
            AlertDialog(
                onDismissRequest = { showResetPasswordOnlyDialog.value = false },
                title = { Text("Reset Account Password") },
                text = {
                    ProfilePasswordContent(
                        newPasswordInput,
                        isNewPasswordVisible,
                        confirmNewPasswordInput,
                        passwordResetFeedback,
                        isPasswordResetError
                    )
                },
                confirmButton = {
                    PasswordResetConfirmButton(
                        isFormValid,
                        currentCust,
                        customerViewModel,
                        agentViewModel,
                        showResetPasswordOnlyDialog,
                        isUpdatingPasswordProgress,
                        newPasswordInput,
                        isPasswordResetError,
                        oldPasswordInput,
                        confirmNewPasswordInput,
                        showPasswordResetSuccessPopup,
                        passwordResetFeedback
                    )()
                },
                dismissButton = {
                    PasswordResetCancelButton(
                        showResetPasswordOnlyDialog
                    )()
                }
            )
        }

        // SUCCESS CONFIRMATION POP-UP
        if (showPasswordResetSuccessPopup.value) {
            // Opened only through showPasswordResetSuccessPopup, which this function hands to
            // PasswordResetConfirmButton. Dismissal or its confirm button clears the flag.
            AlertDialog(
                onDismissRequest = { showPasswordResetSuccessPopup.value = false },
                icon = {
                    Icon(
                        Icons.Default.Info,
                        contentDescription = null,
                        tint = Color(0xFF059669),
                        modifier = Modifier.size(48.dp)
                    )
                },
                title = { Text("Password Changed") },
                text = {
                    Text(
                        "Your password has been changed successfully.",
                        textAlign = TextAlign.Center
                    )
                },
                confirmButton = {
                    PasswordSuccessConfirmButton(
                        showPasswordResetSuccessPopup
                    )
                }
            )
        }

        // Progress dialog while the password update runs; it cannot be dismissed
        if (isUpdatingPasswordProgress.value) {
            // With an empty onDismissRequest and an empty confirmButton, the dialog stays until
            // isUpdatingPasswordProgress turns false.
            AlertDialog(
                onDismissRequest = {},
                title = { Text("Updating Password") },
                text = {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.padding(vertical = 12.dp)
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            strokeWidth = 2.dp,
                            color = MaterialTheme.colorScheme.primary
                        )
                        // padding(horizontal = 8.dp) on an empty Spacer adds 8dp on each side,
                        // giving a 16dp gap between the spinner and the text.
                        Spacer(modifier = Modifier.padding(horizontal = 8.dp))
                        Text("Updating password…")
                    }
                },
                confirmButton = {}
            )
        }
    }
}
