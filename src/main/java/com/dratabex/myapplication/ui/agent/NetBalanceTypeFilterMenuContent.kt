/*
 * Fills a dropdown menu with an "All" item followed by eight type items, in the order 8 and then 1
 * to 7. Each click writes its type code into the shared selectedTypeFilter state and sets
 * showTypeDropdownMenu to false. Because the caller owns both states, it sees the new filter and
 * hides the menu on the next recomposition. The label for "All" uses the size of the transaction
 * list passed in, and every other label is read from auditTypeLabels.
 */
package com.dratabex.myapplication.ui.agent

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dratabex.myapplication.data.model.TransactionRecord

/**
 * The transaction list is read only for its size, and both states belong to the caller.
 */
internal class NetBalanceTypeFilterMenuContent(
    private val customerTransactions: List<TransactionRecord>,
    private val selectedTypeFilter: MutableIntState,
    private val showTypeDropdownMenu: MutableState<Boolean>
) {
    // Each item stores its type filter code and closes the menu.
    @Composable
    operator fun invoke(dropdownMenuScope: ColumnScope) {
        // Code 0 stands for no type filter. The count is the full list size, so 12 records give
        // "All (12)" whichever filter is active.
        DropdownMenuItem(
            text = { Text("All (${this.customerTransactions.size})") },
            onClick = {
                this.selectedTypeFilter.intValue = 0
                this.showTypeDropdownMenu.value = false
            }
        )

        // Code 8 comes before codes 1 to 7. Map.getValue throws if the key is missing, unless the
        // map has a default, so every code used here needs a label entry.
        DropdownMenuItem(
            text = { Text(auditTypeLabels.getValue(8)) },
            onClick = {
                this.selectedTypeFilter.intValue = 8
                this.showTypeDropdownMenu.value = false
            }
        )

        DropdownMenuItem(
            text = { Text(auditTypeLabels.getValue(1)) },
            onClick = {
                this.selectedTypeFilter.intValue = 1
                this.showTypeDropdownMenu.value = false
            }
        )

        DropdownMenuItem(
            text = { Text(auditTypeLabels.getValue(2)) },
            onClick = {
                this.selectedTypeFilter.intValue = 2
                this.showTypeDropdownMenu.value = false
            }
        )

        DropdownMenuItem(
            text = { Text(auditTypeLabels.getValue(3)) },
            onClick = {
                this.selectedTypeFilter.intValue = 3
                this.showTypeDropdownMenu.value = false
            }
        )

        DropdownMenuItem(
            text = { Text(auditTypeLabels.getValue(4)) },
            onClick = {
                this.selectedTypeFilter.intValue = 4
                this.showTypeDropdownMenu.value = false
            }
        )

        DropdownMenuItem(
            text = { Text(auditTypeLabels.getValue(5)) },
            onClick = {
                this.selectedTypeFilter.intValue = 5
                this.showTypeDropdownMenu.value = false
            }
        )

        DropdownMenuItem(
            text = { Text(auditTypeLabels.getValue(6)) },
            onClick = {
                this.selectedTypeFilter.intValue = 6
                this.showTypeDropdownMenu.value = false
            }
        )

        // Adding a type means adding another item here with its own code and a matching label in
        // auditTypeLabels.
        DropdownMenuItem(
            text = { Text(auditTypeLabels.getValue(7)) },
            onClick = {
                this.selectedTypeFilter.intValue = 7
                this.showTypeDropdownMenu.value = false
            }
        )
    }
}
