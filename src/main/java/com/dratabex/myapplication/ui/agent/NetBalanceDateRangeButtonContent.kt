/*
 * Renders the inside of a date-range button as a calendar icon, a spacer, a bold label and a
 * drop-down arrow, laid out in order within the button's row. The label is derived from three
 * state objects owned by the caller and is read on every composition, so changing any of them
 * elsewhere updates the text. Filter codes 1 to 3 map to fixed phrases, code 4 to a custom range,
 * and any other code to a default label.
 */
package com.dratabex.myapplication.ui.agent

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds references to the caller's state objects, not copies of their values, so reading them
 * inside invoke ties recomposition to them.
 */
internal class NetBalanceDateRangeButtonContent(
    private val selectedDateFilter: MutableIntState,
    private val customStartDateMillis: MutableLongState,
    private val customEndDateMillis: MutableLongState
) {
    /**
     * Called with the RowScope of the enclosing button content and emits its children in the order
     * shown.
     */
    @Composable
    operator fun invoke(outlinedButtonScope: RowScope) {
        Icon(
            imageVector = Icons.Filled.CalendarToday,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )

        Spacer(modifier = Modifier.width(4.dp))

        // A custom range shows "start - end"; a missing end falls back to the start date.
        val labelText = when (this.selectedDateFilter.intValue) {
            1 -> "Today"
            2 -> "This Week"
            3 -> "This Month"
            // A start value of 0 or below counts as unset, so filter 4 still shows "Custom Range"
            // until a start date exists.
            4 -> if (this.customStartDateMillis.longValue > 0) {
                // Uses day/month with no year, in the device locale and time zone; a start of 3
                // March and an end of 10 March give "03/03 - 10/03".
                val dayMonthFormat = SimpleDateFormat("dd/MM", Locale.getDefault())
                val s = dayMonthFormat.format(Date(this.customStartDateMillis.longValue))
                // With only a start of 3 March, the label reads "03/03 - 03/03".
                val e = if (this.customEndDateMillis.longValue > 0) {
                    dayMonthFormat.format(Date(this.customEndDateMillis.longValue))
                } else s
                "$s - $e"
            } else "Custom Range"
            else -> "Date Range"
        }

        Text(
            text = labelText,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall
        )

        Icon(
            imageVector = Icons.Filled.ArrowDropDown,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
    }
}
