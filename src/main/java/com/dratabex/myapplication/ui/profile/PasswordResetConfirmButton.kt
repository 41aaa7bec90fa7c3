/*
 * Renders the dialog's confirm button. When the form is valid, it hides the dialog, raises a
 * progress flag and asks the customer view model to store the trimmed new password on a copy of
 * the current customer. The result callback clears the progress flag and records the outcome. All
 * state lives in caller-owned MutableState holders, which this class only writes.
 */
package com.dratabex.myapplication.ui.profile

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.ui.agent.AgentViewModel
import com.dratabex.myapplication.ui.customer.CustomerViewModel

// Confirm button of the password reset dialog; saves the new password on the signed-in account.
internal class PasswordResetConfirmButton(
    private val isFormValid: Boolean,
    private val currentCust: Customer,
    private val customerViewModel: CustomerViewModel,
    private val agentViewModel: AgentViewModel,
    private val showResetPasswordOnlyDialog: MutableState<Boolean>,
    private val isUpdatingPasswordProgress: MutableState<Boolean>,
    private val newPasswordInput: MutableState<String>,
    private val isPasswordResetError: MutableState<Boolean>,
    private val oldPasswordInput: MutableState<String>,
    private val confirmNewPasswordInput: MutableState<String>,
    private val showPasswordResetSuccessPopup: MutableState<Boolean>,
    private val passwordResetFeedback: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        // isFormValid is captured when the instance is built, so both the enabled flag and the
        // repeat check in onClick read that same fixed value.
        Button(
            enabled = isFormValid,
            onClick = {
                if (isFormValid) {
                    // Closing the dialog first is why the failure branch must reopen it; the
                    // inputs are not cleared on failure, so the user's entries are still there.
                    showResetPasswordOnlyDialog.value = false
                    isUpdatingPasswordProgress.value = true
                    customerViewModel.updateAccountPassword(
                        currentCust.copy(
                            password = newPasswordInput.value.trim(),
                        ),
                        newPasswordInput.value.trim(),
                        agentViewModel,
                    ) { success, errorMessage ->
                        isUpdatingPasswordProgress.value = false
                        // On success the three password fields are emptied and the success popup
                        // is raised.
                        isPasswordResetError.value = !success
                        if (success) {
                            oldPasswordInput.value = ""
                            newPasswordInput.value = ""
                            confirmNewPasswordInput.value = ""
                            showPasswordResetSuccessPopup.value = true
                        } else {
                            // A null error message falls back to a fixed text, so the feedback is
                            // never empty after a failure.
                            passwordResetFeedback.value = errorMessage ?: "Failed to reset password."
                            showResetPasswordOnlyDialog.value = true
                        }
                    }
                }
            },
        ) {
            UpdatePasswordLabel()
        }
    }
}

@Composable
private fun UpdatePasswordLabel() {
    Text("Update Password")
}
