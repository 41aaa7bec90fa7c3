/*
 * Shows an eye icon button that flips a Boolean state owned by the caller, with the open eye when
 * true and the crossed-out eye when false.
 */
package com.dratabex.myapplication.ui.admin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun PasswordVisibilityToggle(state: MutableState<Boolean>) {
    // The lambda is built once and reused across recompositions, and it reads and writes
    // state.value only when clicked.
    val toggle = remember { { state.value = !state.value } }
    IconButton(onClick = toggle) {
        Icon(
            imageVector = if (state.value) Icons.Filled.Visibility else Icons.Filled.VisibilityOff,
            contentDescription = null,
        )
    }
}
