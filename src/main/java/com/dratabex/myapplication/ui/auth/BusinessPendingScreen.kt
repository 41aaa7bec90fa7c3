/*
 * Shows the waiting screen for a staff user whose business is not yet approved. It is built on
 * BusinessStatusContent, the layout BusinessSuspendedScreen also uses. That layout draws an icon,
 * a title, a message and a card with the user's identity and business status, then runs the
 * caller's action buttons at the end of the same column. The pending screen passes two actions: a
 * refresh callback and sign-out.
 */
package com.dratabex.myapplication.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dratabex.myapplication.data.model.UserAccount

/**
 * Holds no state and does not observe the status itself; checking again is left entirely to
 * onRefresh.
 */
@Composable
fun BusinessPendingScreen(
    currentUser: UserAccount,
    onRefresh: () -> Unit,
    onSignOut: () -> Unit
) {
    BusinessStatusContent(
        icon = Icons.Default.HourglassTop,
        iconTint = MaterialTheme.colorScheme.primary,
        title = "Approval Pending",
        message = "Your business registration has been received and is awaiting approval by the Platform Owner. " +
            "You can use the app once it has been approved.",
        currentUser = currentUser
    ) {
        Button(onClick = onRefresh, modifier = Modifier.fillMaxWidth()) { Text("Check Status") }
        OutlinedButton(onClick = onSignOut, modifier = Modifier.fillMaxWidth()) { Text("Sign Out") }
    }
}

/**
 * actions is a ColumnScope lambda, so callers' buttons become children of the same centred column
 * and get its 16dp spacing.
 */
@Composable
internal fun BusinessStatusContent(
    icon: ImageVector,
    iconTint: Color,
    title: String,
    message: String,
    currentUser: UserAccount,
    actions: @Composable ColumnScope.() -> Unit
) {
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
            // With a null contentDescription, accessibility services skip the icon and rely on the
            // title text.
            Icon(icon, contentDescription = null, tint = iconTint, modifier = Modifier.size(64.dp))
            Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text(message, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            ) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Falls back to the email when the full name is blank, so this bold line is
                    // empty only if the email is too.
                    Text(currentUser.fullName.ifBlank { currentUser.email }, fontWeight = FontWeight.Bold)
                    Text(currentUser.email, style = MaterialTheme.typography.bodySmall)
                    Text("Business ID: ${currentUser.businessId}", style = MaterialTheme.typography.bodySmall)
                    // Shown upper-cased whatever case is stored, so a stored "pending" would read
                    // "PENDING".
                    Text("Status: ${currentUser.businessStatus.uppercase()}", style = MaterialTheme.typography.bodySmall)
                }
            }
            actions()
        }
    }
}
