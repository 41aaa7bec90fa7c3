/*
 * Builds the sign-in screen with a staff tab and a customer tab that share one AuthViewModel.
 * LoginScreen observes the view model's uiState and shows progress or errors through
 * AuthStatusContent above whichever tab is open. It calls onLoginSuccess when the state becomes
 * Success. The staff tab switches between signing in and registering a business on the same
 * fields. It also offers a password reset, demo logins and a full data wipe, with dialogs for the
 * reset and the wipe. AuthStatusContent and AuthPasswordField are internal, so other screens in
 * the module can use them.
 */
package com.dratabex.myapplication.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.dratabex.myapplication.data.model.UserAccount
import com.dratabex.myapplication.data.model.UserRole
import com.dratabex.myapplication.ui.customer.CustomerSignInContent

/** Staff tab (index 0) and customer tab (index 1). */
@Composable
fun LoginScreen(
    authViewModel: AuthViewModel,
    initialTabIndex: Int = 0,
    onLoginSuccess: (UserAccount) -> Unit,
    onShowActivateScreen: () -> Unit
) {
    // Collected as state, so each new AuthUiState recomposes the screen and restarts the effect
    // below.
    val uiState by authViewModel.uiState.collectAsState()
    // rememberSaveable keeps the chosen tab across recreation; initialTabIndex is read only on
    // first composition, so later changes to it are ignored.
    var selectedTab by rememberSaveable { mutableIntStateOf(initialTabIndex) }

    // Keyed on uiState, so onLoginSuccess runs once per change to a Success value rather than on
    // every recomposition.
    LaunchedEffect(uiState) {
        // Local copy so the smart cast to Success works, which a delegated property does not
        // allow.
        val state = uiState
        if (state is AuthUiState.Success) onLoginSuccess(state.user)
    }

    Scaffold { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(24.dp))
            Icon(
                Icons.Default.AccountBalanceWallet,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
                modifier = Modifier.size(56.dp)
            )
            Text("Daily Contributions", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text("Sign in to continue", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodyMedium)

            // The tabs write 0 and 1, and TabRow draws its indicator from the same index that the
            // if below reads.
            TabRow(selectedTabIndex = selectedTab) {
                Tab(selected = selectedTab == 0, onClick = { selectedTab = 0 }, text = { Text("Staff") })
                Tab(selected = selectedTab == 1, onClick = { selectedTab = 1 }, text = { Text("Customer") })
            }

            // Placed above both tabs, so a loading bar or error from either staff or customer
            // actions appears in one place.
            AuthStatusContent(uiState)

            // Any index other than 0 shows the customer tab, including an out-of-range
            // initialTabIndex.
            if (selectedTab == 0) {
                StaffLoginContent(authViewModel)
            } else {
                CustomerSignInContent(authViewModel, onActivateAccount = onShowActivateScreen)
            }
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}

@Composable
private fun StaffLoginContent(authViewModel: AuthViewModel) {
    // Text fields use rememberSaveable to survive recreation, while dialog flags and notice use
    // remember. Switching to the customer tab removes this composable, so all of them start empty
    // when the staff tab returns.
    var isRegistering by rememberSaveable { mutableStateOf(false) }
    var identifier by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var fullName by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var branch by rememberSaveable { mutableStateOf("") }
    var businessName by rememberSaveable { mutableStateOf("") }
    var showResetDialog by remember { mutableStateOf(false) }
    var showClearDialog by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<String?>(null) }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
        // Registration reuses identifier and password as the new account's login and adds four
        // more fields. In sign-in mode those extra fields are hidden but keep their values.
        if (isRegistering) {
            Text("Register your business", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            OutlinedTextField(
                value = fullName,
                onValueChange = { fullName = it },
                label = { Text("Full name") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
        }
        // The email keyboard type is only a hint; the same text field takes either an email or a
        // phone number.
        OutlinedTextField(
            value = identifier,
            onValueChange = { identifier = it },
            label = { Text("Email or phone number") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        AuthPasswordField(value = password, onValueChange = { password = it }, label = "Password")

        if (isRegistering) {
            OutlinedTextField(
                value = phone,
                onValueChange = { phone = it },
                label = { Text("Phone number") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = branch,
                onValueChange = { branch = it },
                label = { Text("Branch") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = businessName,
                onValueChange = { businessName = it },
                label = { Text("Business name") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            // Passes the six values as typed, with no trimming or blank checks here.
            Button(
                onClick = { authViewModel.registerAdmin(identifier, password, fullName, phone, branch, businessName) },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Register Business") }
            TextButton(onClick = { isRegistering = false }, modifier = Modifier.fillMaxWidth()) {
                Text("Already registered? Sign in")
            }
        } else {
            // No callback is passed; LoginScreen reacts only to uiState, so a sign-in result has
            // to surface there.
            Button(onClick = { authViewModel.login(identifier, password) }, modifier = Modifier.fillMaxWidth()) {
                Text("Sign In")
            }
            // notice is cleared before the dialog opens, so an old message does not remain beside
            // a new reset request.
            TextButton(onClick = { notice = null; showResetDialog = true }, modifier = Modifier.fillMaxWidth()) {
                Text("Forgot password?")
            }
            TextButton(onClick = { isRegistering = true }, modifier = Modifier.fillMaxWidth()) {
                Text("Register a new business")
            }
        }

        // Shows either the reset callback's message or the data-cleared confirmation, whichever
        // was set last.
        notice?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary) }

        HorizontalDivider()
        Text("Demo & maintenance", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.outline)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
            // weight(1f) on both buttons splits the row width equally.
            OutlinedButton(onClick = { authViewModel.loginAsDemo(UserRole.ADMIN) }, modifier = Modifier.weight(1f)) {
                Text("Demo Admin")
            }
            OutlinedButton(onClick = { authViewModel.loginAsDemo(UserRole.AGENT) }, modifier = Modifier.weight(1f)) {
                Text("Demo Agent")
            }
        }
        // Only opens a confirmation dialog; the wipe itself runs from that dialog's confirm
        // button.
        TextButton(onClick = { showClearDialog = true }, modifier = Modifier.fillMaxWidth()) {
            Text("Clear all data", color = MaterialTheme.colorScheme.error)
        }
    }

    if (showResetDialog) {
        // Created inside the if, so each time the dialog opens the field starts from the current
        // sign-in identifier; the state is dropped when the dialog closes.
        var resetIdentifier by remember { mutableStateOf(identifier) }
        // Confirm closes the dialog first, then sends the trimmed identifier. The callback's first
        // argument is ignored, and its message becomes the notice whatever the result.
        AlertDialog(
            onDismissRequest = { showResetDialog = false },
            title = { Text("Reset password") },
            text = {
                OutlinedTextField(
                    value = resetIdentifier,
                    onValueChange = { resetIdentifier = it },
                    label = { Text("Registered email or phone number") },
                    singleLine = true
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    showResetDialog = false
                    authViewModel.sendAdminPasswordResetEmail(resetIdentifier.trim()) { _, message -> notice = message }
                }) { Text("Send Reset Link") }
            },
            dismissButton = { TextButton(onClick = { showResetDialog = false }) { Text("Cancel") } }
        )
    }

    if (showClearDialog) {
        // The confirmation notice is set only from clearDatabase's completion lambda, so it
        // appears only if that lambda is called.
        AlertDialog(
            onDismissRequest = { showClearDialog = false },
            title = { Text("Clear all data?") },
            text = { Text("Every customer, contribution sheet, transaction, loan, business and staff profile will be deleted. This cannot be undone.") },
            confirmButton = {
                TextButton(onClick = {
                    showClearDialog = false
                    authViewModel.clearDatabase { notice = "All data has been cleared." }
                }) { Text("Clear", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { showClearDialog = false }) { Text("Cancel") } }
        )
    }
}

/** Loading bar, or the message of an Error state (failures and notices such as "pending approval"). */
@Composable
internal fun AuthStatusContent(uiState: AuthUiState) {
    // Idle and Success draw nothing, so this space is used only while loading or after an error.
    when (uiState) {
        is AuthUiState.Loading -> LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        is AuthUiState.Error -> Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
        ) {
            Text(
                uiState.message,
                modifier = Modifier.padding(12.dp),
                color = MaterialTheme.colorScheme.onErrorContainer,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        else -> Unit
    }
}

@Composable
internal fun AuthPasswordField(value: String, onValueChange: (String) -> Unit, label: String) {
    // Visibility belongs to each field and is not saved, so the text is masked again after
    // recreation or when the field leaves composition.
    var visible by remember { mutableStateOf(false) }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        trailingIcon = {
            IconButton(onClick = { visible = !visible }) {
                // The open eye shows while the text is visible and the crossed-out eye while it is
                // masked; a null contentDescription leaves the toggle unlabelled for accessibility
                // services.
                Icon(if (visible) Icons.Default.Visibility else Icons.Default.VisibilityOff, contentDescription = null)
            }
        },
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
}
