/*
 * Lays out the profile edit form as three outlined cards (personal details, bank details and an
 * optional new password), followed by an optional feedback line, inside a height-capped scrolling
 * column. Every field reads and writes a MutableState passed to the constructor, so the form holds
 * no state of its own, and whoever built it reads the edited values back from those holders. The
 * form never sets feedbackMessage. It only displays the message while it is non-null, so setting
 * or clearing it is left to other code.
 */
package com.dratabex.myapplication.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation

// Scrollable form body for editing the profile: personal details, bank details and password.
internal class CustomerEditForm(
    private val editFullName: MutableState<String>,
    private val editPhone: MutableState<String>,
    private val editAddress: MutableState<String>,
    private val editBankName: MutableState<String>,
    private val editBankAccountNumber: MutableState<String>,
    private val editBankAccountName: MutableState<String>,
    private val editPassword: MutableState<String>,
    private val confirmPassword: MutableState<String>,
    private val feedbackMessage: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        // The 420.dp cap bounds the column so verticalScroll gets a finite viewport. Without it
        // the form grows with its content instead of scrolling.
        Column(
            modifier = Modifier
                .heightIn(max = 420.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The "1.", "2." and "3." headings are hard-coded inside each card's composable, so
            // reordering these cards also means renumbering those labels.
            OutlinedCard(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
            ) {
                // Each card gets the MutableState holders themselves, so field edits write
                // straight back to state owned by the caller.
                PersonalInformationFields(
                    editFullName = editFullName,
                    editPhone = editPhone,
                    editAddress = editAddress,
                )()
            }
            OutlinedCard(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
            ) {
                // BankDetailsFields is a plain composable function called directly, unlike
                // PersonalInformationFields, which is a class that is built and then run with a
                // trailing ().
                BankDetailsFields(
                    editBankName = editBankName,
                    editBankAccountNumber = editBankAccountNumber,
                    editBankAccountName = editBankAccountName,
                )
            }
            OutlinedCard(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
            ) {
                // This card only collects the two values. Nothing in this form compares them or
                // checks their length, so any matching rule is left to the code that reads the
                // states.
                NewPasswordFields(
                    editPassword = editPassword,
                    confirmPassword = confirmPassword,
                )
            }
            // Copied to a local because a smart cast does not apply to MutableState.value. Reading
            // it here also recomposes this body when the message changes.
            val message: String? = feedbackMessage.value
            // Nothing is shown while the message is null, but an empty string still emits a Text.
            if (message != null) {
                // Errors and other messages share the same bold primary styling, so the text alone
                // has to tell the user what happened.
                Text(
                    text = message,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Bank section of the form. Each field copies its raw text into its state on every keystroke, with
 * no trimming or checks here.
 */
@Composable
private fun BankDetailsFields(
    editBankName: MutableState<String>,
    editBankAccountNumber: MutableState<String>,
    editBankAccountName: MutableState<String>,
) {
    // The 12.dp padding keeps the fields off the card's outline. The 8.dp spacing is tighter than
    // the 12.dp gap between cards.
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("2. Bank Details", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
        OutlinedTextField(value = editBankName.value, onValueChange = { editBankName.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Bank Name") }, singleLine = true)
        // The Number keyboard only changes the on-screen layout, so pasted letters or spaces still
        // reach editBankAccountNumber unchanged.
        OutlinedTextField(
            value = editBankAccountNumber.value,
            onValueChange = { editBankAccountNumber.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Account Number") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true
        )
        OutlinedTextField(value = editBankAccountName.value, onValueChange = { editBankAccountName.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Account Name") }, singleLine = true)
    }
}

/**
 * Password section. Both fields start from whatever the caller's states hold, so clearing them
 * between openings is up to the caller.
 */
@Composable
private fun NewPasswordFields(
    editPassword: MutableState<String>,
    confirmPassword: MutableState<String>,
) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // "optional" describes the heading only. Leaving both fields empty is allowed here, and
        // the code that reads editPassword decides whether an empty value means no change.
        Text("3. New Password (optional)", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
        // PasswordVisualTransformation masks only what is drawn. The state still holds the plain
        // typed text.
        OutlinedTextField(
            value = editPassword.value,
            onValueChange = { editPassword.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("New Password") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true
        )
        OutlinedTextField(
            value = confirmPassword.value,
            onValueChange = { confirmPassword.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Confirm New Password") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true
        )
    }
}
