/*
 * Renders one radio-button option for choosing a temporary close, bound to a String held in a
 * MutableState that the caller owns. The button shows as selected when that state equals
 * "TEMPORARY", and clicking it writes that value, so anything else reading the same state sees the
 * change. Content is an extension on ColumnScope, so it can only be called inside a Column.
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class ContributionCloseTypeContent(private val selectedCloseType: MutableState<String>) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Re-read on every recomposition, so the button follows changes made to the state from
            // elsewhere; any other value leaves it unselected.
            val selected = selectedCloseType.value == "TEMPORARY"
            // Remembered with no keys, so RadioButton gets the same lambda instance on each
            // recomposition.
            val onClick =
                remember {
                    { selectedCloseType.value = "TEMPORARY" }
                }
            RadioButton(
                selected = selected,
                onClick = onClick,
            )
            Spacer(Modifier.width(8.dp))
            // Stacks the bold title above the outline-coloured explanation, both left-aligned
            // beside the button.
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "Temporary Close",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    text = "Agents or customers can request a reopen later if needed.",
                    color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
