/*
 * Renders the save button of the customer edit dialog and sends the edited profile. The holder
 * class carries the dialog's MutableState values, and the invoke extension reads them when the
 * button is clicked. It builds a trimmed copy of the customer and passes it, with an optional new
 * password, to the customer view model. The callback clears the saving flag, then either closes
 * the dialog or writes an error into the feedback state. The label class shows a spinner in place
 * of the text while saving is in progress.
 */
package com.dratabex.myapplication.ui.profile

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.ui.agent.AgentViewModel
import com.dratabex.myapplication.ui.customer.CustomerViewModel

// State captured by the save button of the customer edit dialog.
internal class CustomerEditSaveButton(
    val isEditValid: Boolean,
    val targetCust: Customer,
    val customerViewModel: CustomerViewModel,
    val agentViewModel: AgentViewModel,
    val isSaving: MutableState<Boolean>,
    val feedbackMessage: MutableState<String?>,
    val editFullName: MutableState<String>,
    val editPhone: MutableState<String>,
    val editAddress: MutableState<String>,
    val editBankName: MutableState<String>,
    val editBankAccountNumber: MutableState<String>,
    val editBankAccountName: MutableState<String>,
    val editPassword: MutableState<String>,
    val showCustomerEditDialog: MutableState<Boolean>
)

@Composable
internal operator fun CustomerEditSaveButton.invoke() {
    Button(
        onClick = {
            if (isEditValid && !isSaving.value) {
                // Setting this before the request disables the button and fails the click guard,
                // so repeated taps during a save do not submit twice.
                isSaving.value = true
                // Clears any earlier error so a stale message is not shown during a retry.
                feedbackMessage.value = null
                // copy keeps every other field of targetCust as it is; only these six text fields
                // are replaced.
                val updatedCust = targetCust.copy(
                    fullName = editFullName.value.trim(),
                    phone = editPhone.value.trim(),
                    address = editAddress.value.trim(),
                    bankName = editBankName.value.trim(),
                    bankAccountNumber = editBankAccountNumber.value.trim(),
                    bankAccountName = editBankAccountName.value.trim()
                )
                // A new password is only sent when at least 6 characters remain after trimming.
                val pwdToSet = if (editPassword.value.isNotBlank() && editPassword.value.trim().length >= 6) editPassword.value.trim() else null
                // For example, "  abc  " trims to 3 characters and gives null, while " secret1 "
                // gives "secret1".
                customerViewModel.updateCustomerProfile(updatedCust, pwdToSet, agentViewModel) { success, msg ->
                    isSaving.value = false
                    if (success) {
                        // The dialog closes only on success; on failure it stays open and the
                        // edited values remain.
                        showCustomerEditDialog.value = false
                    } else {
                        // A null message from the view model falls back to "Update failed".
                        feedbackMessage.value = msg ?: "Update failed"
                    }
                }
            }
        },
        enabled = isEditValid && !isSaving.value,
    ) {
        CustomerEditSaveButtonLabel(isSaving = isSaving)()
    }
}

// Save-button label: a spinner while saving, otherwise the text.
internal class CustomerEditSaveButtonLabel(private val isSaving: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // Reading isSaving.value here means the label recomposes as soon as the flag changes.
        if (isSaving.value) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp) else Text("Save Changes")
    }
}
