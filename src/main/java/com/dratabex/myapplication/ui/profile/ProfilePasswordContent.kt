/*
 * Renders the new-password form for a profile screen: two masked text fields, a visibility toggle,
 * live validation text and a result message. Every piece of state is a MutableState passed in, so
 * the caller owns the values and this composable only reads and writes them. Typing updates the
 * two input states, and recomposition then recomputes the validation message from them. The
 * feedback text and its error flag are only read here, never written, so whatever shows below the
 * fields comes entirely from outside this function.
 */
package com.dratabex.myapplication.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

@Composable
internal fun ProfilePasswordContent(
    newPasswordInput: MutableState<String>,
    isNewPasswordVisible: MutableState<Boolean>,
    confirmNewPasswordInput: MutableState<String>,
    passwordResetFeedback: MutableState<String?>,
    isPasswordResetError: MutableState<Boolean>
) {
    // Scrollable column holding the password fields and their validation messages.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("Enter your new password below.", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)

        // Each keystroke is written straight into newPasswordInput without trimming or filtering.
        // The trailing icon flips isNewPasswordVisible, which also governs masking of the confirm
        // field below.
        OutlinedTextField(
            value = newPasswordInput.value,
            onValueChange = { newPasswordInput.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("New Password") },
            trailingIcon = {
                IconButton(onClick = { isNewPasswordVisible.value = !isNewPasswordVisible.value }) {
                    // The icon shows the open-eye image while text is visible and the crossed-out
                    // one while it is masked.
                    Icon(if (isNewPasswordVisible.value) Icons.Default.Visibility else Icons.Default.VisibilityOff, contentDescription = null)
                }
            },
            visualTransformation = if (isNewPasswordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true
        )

        // This field has no toggle of its own; it reuses isNewPasswordVisible, so one tap reveals
        // or masks both fields together.
        OutlinedTextField(
            value = confirmNewPasswordInput.value,
            onValueChange = { confirmNewPasswordInput.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Confirm New Password") },
            visualTransformation = if (isNewPasswordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true
        )

        // Validation stays hidden until both fields hold non-whitespace text; for example,
        // "abcdef" with an empty confirm field shows nothing.
        if (newPasswordInput.value.isNotBlank() && confirmNewPasswordInput.value.isNotBlank()) {
            when {
                // Length is checked before equality, so "abc" and "abc" report the length warning
                // rather than a match. Length counts every character, including spaces.
                newPasswordInput.value.length < 6 -> Text(
                    "⚠️ New password must be at least 6 characters.",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
                // The comparison is exact and case-sensitive, so "Secret1" and "secret1" are
                // reported as not matching.
                newPasswordInput.value != confirmNewPasswordInput.value -> Text(
                    "⚠️ Passwords do not match.",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
                else -> Text(
                    "✅ Passwords match.",
                    color = Color(0xFF2E7D32),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        // A null message shows nothing. The message is independent of the live validation above,
        // so both can appear at once.
        passwordResetFeedback.value?.let { msg ->
            Text(
                msg,
                color = if (isPasswordResetError.value) MaterialTheme.colorScheme.error else Color(0xFF2E7D32),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
