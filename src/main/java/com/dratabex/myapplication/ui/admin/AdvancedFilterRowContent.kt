/*
 * Renders one checkbox row for a customer advanced filter, where toggling the box adds or removes
 * that filter from the current selection and hands the whole new set to the admin view model.
 */
package com.dratabex.myapplication.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dratabex.myapplication.ui.agent.CustomerAdvancedFilter

internal class AdvancedFilterRowContent(
    private val isChecked: Boolean,
    private val selectedAdvancedFilters: State<Set<CustomerAdvancedFilter>>,
    private val option: CustomerAdvancedFilter,
    private val adminViewModel: AdminViewModel,
    private val label: String
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The lambda is remembered against the state holder, option and view model, and reads
            // the state's value only when invoked, so each toggle starts from the latest selection
            // rather than one captured at composition.
            val onCheckedChange = remember(selectedAdvancedFilters, option, adminViewModel) {
                { checked: Boolean ->
                    val current = selectedAdvancedFilters.value
                    // Set arithmetic keeps toggles idempotent: with {A}, checking B yields {A, B},
                    // unchecking A yields {}, and adding A to {A} leaves it unchanged.
                    val updated =
                        if (checked) current + option
                        else current - option
                    adminViewModel.updateAgentDetailAdvancedFilters(updated)
                }
            }

            // The box shows isChecked from the constructor, not the set, so it changes only when
            // the caller recomposes with a new value.
            Checkbox(
                checked = isChecked,
                onCheckedChange = onCheckedChange
            )

            Spacer(Modifier.width(8.dp))
            Text(
                label,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
