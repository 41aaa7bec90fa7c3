/*
 * Shows a blocked-access screen on the shared BusinessStatusContent layout, with sign-out as the
 * only action.
 */
package com.dratabex.myapplication.ui.auth

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dratabex.myapplication.data.model.UserAccount

@Composable
fun BusinessSuspendedScreen(
    currentUser: UserAccount,
    onSignOut: () -> Unit
) {
    // Lowercased for the message, then capitalised for the title, so "SUSPENDED" gives the title
    // "Business Suspended" and the message text "has been suspended".
    val status = currentUser.businessStatus.lowercase()
    BusinessStatusContent(
        icon = Icons.Default.Block,
        iconTint = MaterialTheme.colorScheme.error,
        title = "Business ${status.replaceFirstChar { it.uppercase() }}",
        message = "Access to this business account has been $status by the Platform Owner. " +
            "Please contact platform support to restore access.",
        currentUser = currentUser
    ) {
        Button(onClick = onSignOut, modifier = Modifier.fillMaxWidth()) { Text("Sign Out") }
    }
}
