/*
 * Offers customer sign-in by phone and password, plus a dialog for resetting the password with a
 * code from staff. CustomerLoginScreen frames CustomerSignInContent with a title and
 * AuthStatusContent, which shows AuthViewModel.uiState after loginCustomer runs. The reset dialog
 * reports back through a callback instead of uiState. On success it closes, copies the reset phone
 * into the sign-in field and posts a notice; on failure it stays open with the message. PhoneField
 * and CodeField are the shared single-line inputs also used by the activation screen.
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dratabex.myapplication.ui.auth.AuthPasswordField
import com.dratabex.myapplication.ui.auth.AuthStatusContent
import com.dratabex.myapplication.ui.auth.AuthViewModel

@Composable
fun CustomerLoginScreen(
    authViewModel: AuthViewModel,
    onActivateAccount: () -> Unit,
    onBackToLogin: () -> Unit
) {
    // loginCustomer takes no callback, so this screen learns the outcome only through uiState.
    val uiState by authViewModel.uiState.collectAsState()
    Scaffold { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Spacer(modifier = Modifier.height(24.dp))
            Text("Customer Sign In", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            // Shown above the form, so any login progress or error appears before the fields.
            AuthStatusContent(uiState)
            CustomerSignInContent(authViewModel, onActivateAccount)
            TextButton(onClick = onBackToLogin, modifier = Modifier.fillMaxWidth()) { Text("Back to staff sign in") }
        }
    }
}

/** Phone and password sign-in, the link to activation and the password reset with a code. */
@Composable
internal fun CustomerSignInContent(authViewModel: AuthViewModel, onActivateAccount: () -> Unit) {
    var phone by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var showResetDialog by remember { mutableStateOf(false) }
    // The notice pairs a success flag with text; the flag picks between the primary and error
    // colours.
    var notice by remember { mutableStateOf<Pair<Boolean, String>?>(null) }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
        PhoneField(phone) { phone = it }
        AuthPasswordField(value = password, onValueChange = { password = it }, label = "Password")
        // Unlike activation, this button is not disabled for blank fields. The phone is trimmed
        // and the password is sent as typed.
        Button(onClick = { authViewModel.loginCustomer(phone.trim(), password) }, modifier = Modifier.fillMaxWidth()) {
            Text("Sign In")
        }
        TextButton(onClick = onActivateAccount, modifier = Modifier.fillMaxWidth()) {
            Text("New here? Activate your account")
        }
        // The old notice is cleared before the dialog opens, so an earlier message does not linger
        // under the form.
        TextButton(onClick = { notice = null; showResetDialog = true }, modifier = Modifier.fillMaxWidth()) {
            Text("Forgot password? Reset with a code")
        }
        notice?.let { (ok, message) ->
            Text(
                message,
                style = MaterialTheme.typography.bodySmall,
                color = if (ok) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
            )
        }
    }

    if (showResetDialog) {
        // These states are remembered inside the if block, so they are created fresh each time the
        // dialog opens and dropped when it closes. resetPhone starts from the sign-in phone as it
        // stands at that moment.
        var resetPhone by remember { mutableStateOf(phone) }
        var code by remember { mutableStateOf("") }
        var newPassword by remember { mutableStateOf("") }
        var error by remember { mutableStateOf<String?>(null) }
        AlertDialog(
            onDismissRequest = { showResetDialog = false },
            title = { Text("Reset password") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Ask your agent for a reset code.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline)
                    PhoneField(resetPhone) { resetPhone = it }
                    CodeField(code) { code = it }
                    AuthPasswordField(value = newPassword, onValueChange = { newPassword = it }, label = "New password")
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    authViewModel.resetCustomerPasswordWithCode(resetPhone.trim(), code.trim(), newPassword) { ok, message ->
                        if (ok) {
                            showResetDialog = false
                            // Copying the reset phone back lets the user sign in with the new
                            // password without typing the number again.
                            phone = resetPhone
                            // A null message from the view model falls back to a fixed success
                            // text.
                            notice = true to (message ?: "Password reset successful.")
                        } else {
                            // On failure the dialog stays open with the message, and the entered
                            // code and password are kept for another try.
                            error = message
                        }
                    }
                }) { Text("Reset Password") }
            },
            dismissButton = { TextButton(onClick = { showResetDialog = false }) { Text("Cancel") } }
        )
    }
}

@Composable
internal fun PhoneField(value: String, onValueChange: (String) -> Unit) {
    // KeyboardType.Phone only chooses the soft keyboard and does not filter what is typed, which
    // is why callers trim the value.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text("Phone number") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
}

@Composable
internal fun CodeField(value: String, onValueChange: (String) -> Unit) {
    // The code is kept as a String rather than a number, so leading zeros survive.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text("Code") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
}
