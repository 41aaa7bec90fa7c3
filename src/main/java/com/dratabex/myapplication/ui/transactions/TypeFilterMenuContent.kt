/*
 * Builds the rows of the transaction type-filter dropdown, each writing one integer code into the
 * caller-owned selectedTypeCategory and then setting showTypeFilterMenu to false. Both states are
 * shared with the caller, so a click changes the filter that the caller reads and closes the menu
 * in the same step. The codes identify choices rather than positions: the two divider-styled
 * header rows are clickable and write codes of their own. In FilterIconContent, only codes above 1
 * tint the filter icon.
 */
package com.dratabex.myapplication.ui.transactions

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.TrendingDown
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Paid
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Sell
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Type-filter dropdown menu content for the TransactionsScreen filter row.
 *
 * Each item selects its type category and closes the menu; the `onClick` lambdas
 * are remembered so they keep their identity across recompositions.
 */
internal class TypeFilterMenuContent(
    private val selectedTypeCategory: MutableIntState,
    private val showTypeFilterMenu: MutableState<Boolean>
) {
    /**
     * The caller's DropdownMenu scope arrives as the columnScope parameter; with() makes it the
     * receiver again so the body reads like a ColumnScope lambda.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        with(columnScope){
            // Code 0 is the "Select Type" choice; since 0 is not above 1, choosing it returns the
            // filter icon to the onSurface tint.
            DropdownMenuItem(
                text = { Text("Select Type") },
                onClick = remember { { selectedTypeCategory.intValue = 0; showTypeFilterMenu.value = false } },
                leadingIcon = { Icon(Icons.Default.Sell, null) }
            )
            // This header row is also a selectable choice and writes 10, a code out of step with
            // its place near the top, so a reader of selectedTypeCategory sees 10, not a position
            // index.
            DropdownMenuItem(
                text = { Text("── Transactions ──────────") },
                onClick = remember { { selectedTypeCategory.intValue = 10; showTypeFilterMenu.value = false } },
                leadingIcon = { Icon(Icons.Default.Receipt, null) }
            )
            // Payouts writes 1, which FilterIconContent's greater-than-1 test treats like 0, so
            // the icon keeps the onSurface tint for this choice.
            DropdownMenuItem(
                text = { Text("Payouts") },
                onClick = remember { { selectedTypeCategory.intValue = 1; showTypeFilterMenu.value = false } },
                leadingIcon = { Icon(Icons.AutoMirrored.Filled.TrendingDown, null) }
            )
            // Codes 2 through 6 on this and the next four rows rise in the same order as the rows
            // appear.
            DropdownMenuItem(
                text = { Text("Sales") },
                onClick = remember { { selectedTypeCategory.intValue = 2; showTypeFilterMenu.value = false } },
                leadingIcon = { Icon(Icons.Default.Sell, null) }
            )
            DropdownMenuItem(
                text = { Text("Auth") },
                onClick = remember { { selectedTypeCategory.intValue = 3; showTypeFilterMenu.value = false } },
                leadingIcon = { Icon(Icons.Default.Shield, null) }
            )
            DropdownMenuItem(
                text = { Text("Fees") },
                onClick = remember { { selectedTypeCategory.intValue = 4; showTypeFilterMenu.value = false } },
                leadingIcon = { Icon(Icons.Default.Payments, null) }
            )
            DropdownMenuItem(
                text = { Text("Refunds") },
                onClick = remember { { selectedTypeCategory.intValue = 5; showTypeFilterMenu.value = false } },
                leadingIcon = { Icon(Icons.Default.TrendingUp, null) }
            )
            DropdownMenuItem(
                text = { Text("Reversals") },
                onClick = remember { { selectedTypeCategory.intValue = 6; showTypeFilterMenu.value = false } },
                leadingIcon = { Icon(Icons.Default.Sell, null) }
            )
            // The Settlements header writes 7, and its rows below use 8, 9 and then 11, skipping
            // 10 because the Transactions header already uses it.
            DropdownMenuItem(
                text = { Text("── Settlements ───────────") },
                onClick = remember { { selectedTypeCategory.intValue = 7; showTypeFilterMenu.value = false } },
                leadingIcon = { Icon(Icons.Default.AccountBalance, null) }
            )
            DropdownMenuItem(
                text = { Text("Summaries") },
                onClick = remember { { selectedTypeCategory.intValue = 8; showTypeFilterMenu.value = false } },
                leadingIcon = { Icon(Icons.Default.Paid, null) }
            )
            DropdownMenuItem(
                text = { Text("Fee Bills") },
                onClick = remember { { selectedTypeCategory.intValue = 9; showTypeFilterMenu.value = false } },
                leadingIcon = { Icon(Icons.Default.Description, null) }
            )
            // Code 11 is the highest value any row writes, so the codes in use run from 0 to 11.
            DropdownMenuItem(
                text = { Text("Settlement Refs") },
                onClick = remember { { selectedTypeCategory.intValue = 11; showTypeFilterMenu.value = false } },
                leadingIcon = { Icon(Icons.Default.Link, null) }
            )
        }
    }
}
