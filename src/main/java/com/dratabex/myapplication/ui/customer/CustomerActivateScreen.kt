/*
 * Collects a phone number, an activation code and a new password, and passes them to
 * AuthViewModel.activateCustomer. The typed fields survive recreation through rememberSaveable,
 * while isSubmitting and error do not. A submit sets isSubmitting, clears the old error and waits
 * for the callback, which either calls onAccountCreated or shows the returned message. Unlike the
 * sign-in screens, this screen never reads the view model's uiState, so progress and errors come
 * only from that callback.
 */
package com.dratabex.myapplication.ui.customer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dratabex.myapplication.ui.auth.AuthPasswordField
import com.dratabex.myapplication.ui.auth.AuthViewModel

/** Phone, the activation code from staff and a new password. */
@Composable
fun CustomerActivateScreen(
    authViewModel: AuthViewModel,
    onAccountCreated: () -> Unit,
    onBackToLogin: () -> Unit
) {
    var phone by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // These use plain remember, so after recreation they start over as false and null even if a
    // request was still running.
    var isSubmitting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    Scaffold { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Spacer(modifier = Modifier.height(24.dp))
            Text("Activate Your Account", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text(
                "Enter the phone number your agent registered, the activation code they gave you, and choose a password.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.outline
            )
            PhoneField(phone) { phone = it }
            CodeField(code) { code = it }
            AuthPasswordField(value = password, onValueChange = { password = it }, label = "New password")
            // The bar follows isSubmitting alone, which only the Button's click and the callback
            // change.
            if (isSubmitting) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            // The button stays disabled while a request runs or while any field is blank, and
            // whitespace-only text counts as blank. This keeps a second submit from starting
            // before the callback returns.
            Button(
                onClick = {
                    isSubmitting = true
                    error = null
                    authViewModel.activateCustomer(phone.trim(), code.trim(), password) { ok, message ->
                        isSubmitting = false
                        if (ok) onAccountCreated() else error = message
                    }
                },
                enabled = !isSubmitting && phone.isNotBlank() && code.isNotBlank() && password.isNotBlank(),
                modifier = Modifier.fillMaxWidth()
            ) { Text("Activate Account") }
            // This only calls the caller's navigation; no view model state is touched.
            TextButton(onClick = onBackToLogin, modifier = Modifier.fillMaxWidth()) { Text("Back to sign in") }
        }
    }
}
