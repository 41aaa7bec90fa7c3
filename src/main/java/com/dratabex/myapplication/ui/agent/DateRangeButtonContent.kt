/*
 * Renders the inside of a date-filter button: a calendar icon, a label chosen from the current
 * filter code, and a dropdown arrow. The class reads three shared state holders during
 * composition, so whenever another part of the UI writes a new filter code or new custom dates,
 * the label recomposes. Because invoke is a RowScope extension, it must be called from inside a
 * Row's content.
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

internal class DateRangeButtonContent(
    private val selectedDateFilter: MutableIntState,
    private val customStartDateMillis: MutableLongState,
    private val customEndDateMillis: MutableLongState,
) {
    @Composable
    operator fun RowScope.invoke() {
        Icon(
            Icons.Default.CalendarToday,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Spacer(modifier = Modifier.width(4.dp))
        // Codes 1 and 2 give fixed labels and code 3 shows the custom range. Any other code,
        // including 0, falls through to "Date Range".
        val label = when (selectedDateFilter.intValue) {
            1 -> "Today"
            2 -> "This Week"
            3 -> {
                // A start of 0 or less counts as unset. For example, if the start is set and the
                // end is 0, the label reads "05/03 - 05/03" because the end falls back to the
                // start.
                if (customStartDateMillis.longValue > 0) {
                    // Shows day and month without a year, using the default locale and the
                    // device's default time zone.
                    val shortFmt = SimpleDateFormat("dd/MM", Locale.getDefault())
                    val start = shortFmt.format(Date(customStartDateMillis.longValue))
                    val end = if (customEndDateMillis.longValue > 0) shortFmt.format(
                        Date(customEndDateMillis.longValue),
                    ) else start
                    "$start - $end"
                } else {
                    "Custom Range"
                }
            }

            else -> "Date Range"
        }
        Text(label, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
        Icon(
            Icons.Default.ArrowDropDown,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
    }
}
