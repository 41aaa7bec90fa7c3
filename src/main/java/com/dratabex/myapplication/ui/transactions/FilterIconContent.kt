package com.dratabex.myapplication.ui.transactions

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

/**
 * Icon for the type-filter dropdown button, tinted with the primary color
 * while a type category above 1 is selected.
 */
internal class FilterIconContent(
    private val selectedTypeCategory: MutableIntState
) {
    /**
     * Only codes above 1 tint the icon, so both 0 (Select Type) and 1 (Payouts) leave it
     * onSurface. Reading intValue here recomposes the icon whenever the code changes.
     */
    @Composable
    operator fun invoke() {
        Icon(
            imageVector        = Icons.Default.FilterList,
            contentDescription = "More Type Filters",
            tint               = if (selectedTypeCategory.intValue > 1) MaterialTheme.colorScheme.primary
                                 else MaterialTheme.colorScheme.onSurface
        )
    }
}
