/*
 * Renders a text button labelled Cancel whose only effect is setting the caller-owned dialog flag
 * to false, which closes the password reset dialog without touching any input.
 */
package com.dratabex.myapplication.ui.profile

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Dismiss button that closes the password reset dialog.
internal class PasswordResetCancelButton(
    private val showResetPasswordOnlyDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = { showResetPasswordOnlyDialog.value = false },
        ) {
            CancelLabel()
        }
    }
}

@Composable
private fun CancelLabel() {
    Text("Cancel")
}
