package com.dratabex.myapplication.ui.profile

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// State captured by the dismiss button of the customer edit dialog.
internal class CustomerEditCancelButton(
    val showCustomerEditDialog: MutableState<Boolean>
)

@Composable
internal operator fun CustomerEditCancelButton.invoke() {
    /**
     * This only hides the dialog. The edit states are neither saved nor reset.
     */
    TextButton(onClick = { showCustomerEditDialog.value = false }) {
        Text("Cancel")
    }
}
