/*
 * Renders the personal information section of the customer edit dialog as three single-line text
 * fields under a heading. Each field shows its caller-owned MutableState and writes every change
 * straight back to it. Because of this, the save button reads the latest edits from the same state
 * objects. Nothing is validated or trimmed here; trimming happens only when the save button builds
 * the updated customer.
 */
package com.dratabex.myapplication.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

// State captured by the personal information card of the customer edit dialog.
internal class PersonalInformationFields(
    val editFullName: MutableState<String>,
    val editPhone: MutableState<String>,
    val editAddress: MutableState<String>
)

/**
 * The caller builds the holder with its state objects, then calls it like a function to emit this
 * column.
 */
@Composable
internal operator fun PersonalInformationFields.invoke() {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = "1. Personal Information",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
        )
        // onValueChange stores the raw text, including leading and trailing spaces, unchanged.
        OutlinedTextField(
            value = editFullName.value,
            onValueChange = { editFullName.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Full Name") },
            singleLine = true
        )
        // KeyboardType.Phone only selects the on-screen keyboard; it does not restrict which
        // characters can be entered.
        OutlinedTextField(
            value = editPhone.value,
            onValueChange = { editPhone.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Phone Number") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            singleLine = true
        )
        // singleLine keeps the address on one scrolling line, so an address cannot be entered
        // across several lines.
        OutlinedTextField(
            value = editAddress.value,
            onValueChange = { editAddress.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Address") },
            singleLine = true
        )
    }
}
