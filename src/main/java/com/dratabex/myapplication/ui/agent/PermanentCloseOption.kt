/*
 * Renders one selectable row offering a permanent close, with a radio button beside a bold title
 * and a short explanation. The choice lives in a MutableState<String> passed in by the caller.
 * Clicking writes "PERMANENT" into it, and the button shows as selected only while the state holds
 * exactly that string. Other options sharing the same state deselect this one by writing a
 * different value.
 */
package com.dratabex.myapplication.ui.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The caller owns selectedCloseType, so a write here recomposes every reader of that state.
 */
internal class PermanentCloseOption(
    private val selectedCloseType: MutableState<String>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            RadioButton(
                selected = selectedCloseType.value == "PERMANENT",
                onClick = { selectedCloseType.value = "PERMANENT" },
                colors = RadioButtonDefaults.colors(selectedColor = MaterialTheme.colorScheme.error)
            )
            Spacer(Modifier.width(8.dp))
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    text = "Permanent Close",
                    color = MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium
                )
                Text(
                    text = "Tracker is permanently closed. Reopen requests are disabled.",
                    color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
