/*
 * Shows a prompt to verify the signed-in account's email and moves on once the account reports a
 * verified email. It reads currentUser and uiState from AuthViewModel as Compose state. Each
 * button first records its intent in lastAction and then calls reloadUser or
 * resendVerificationEmail. When uiState turns to Success, lastAction picks the message shown under
 * AuthStatusContent. Navigation happens only through the LaunchedEffect on the verified flag, so
 * it relies on reloadUser refreshing currentUser.
 */
package com.dratabex.myapplication.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MarkEmailUnread
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun VerifyEmailScreen(
    authViewModel: AuthViewModel,
    onEmailVerified: () -> Unit,
    onSignOut: () -> Unit
) {
    val currentUser by authViewModel.currentUser.collectAsState()
    val uiState by authViewModel.uiState.collectAsState()
    // What the last button asked for, so the outcome can be told once the state settles
    var lastAction by remember { mutableStateOf<String?>(null) }

    // The effect is keyed on the flag rather than the user object, so it reruns only when the
    // verified value changes. It also runs on first composition, so an already verified account is
    // forwarded at once. A null user gives a null key and no callback.
    LaunchedEffect(currentUser?.isEmailVerified) {
        if (currentUser?.isEmailVerified == true) onEmailVerified()
    }

    Scaffold { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(Icons.Default.MarkEmailUnread, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(64.dp))
            Text("Verify your email", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text(
                "We sent a verification link to ${currentUser?.email ?: "your email address"}. Open it, then come back here.",
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
            AuthStatusContent(uiState)
            // Before any press lastAction is null and nothing extra appears. After "check", the
            // warning shows only if the reload still reports unverified; a verified reload leaves
            // through the effect above instead.
            if (uiState is AuthUiState.Success) {
                when (lastAction) {
                    "resend" -> Text("A new verification link has been sent.", color = MaterialTheme.colorScheme.primary)
                    "check" -> if (currentUser?.isEmailVerified != true) {
                        Text("Your email address is not verified yet.", color = MaterialTheme.colorScheme.error)
                    }
                }
            }
            // lastAction is set before the call, so the right message is chosen when the view
            // model later reports Success.
            Button(onClick = { lastAction = "check"; authViewModel.reloadUser() }, modifier = Modifier.fillMaxWidth()) {
                Text("I have verified my email")
            }
            OutlinedButton(onClick = { lastAction = "resend"; authViewModel.resendVerificationEmail() }, modifier = Modifier.fillMaxWidth()) {
                Text("Resend verification email")
            }
            // Signing out is left wholly to the caller; no view model call is made here.
            TextButton(onClick = onSignOut) { Text("Sign Out") }
        }
    }
}
