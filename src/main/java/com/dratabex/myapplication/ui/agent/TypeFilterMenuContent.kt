/*
 * Fills a dropdown with type-filter choices: an "All" entry first, then one entry per type code,
 * each labelled from auditTypeLabels. Every click writes that entry's code into selectedTypeFilter
 * and sets showTypeDropdownMenu to false, which closes the menu. The owner of these states reads
 * them to filter the list and to show or hide the menu. Because invoke is a ColumnScope extension,
 * it runs inside the menu's column content.
 */
package com.dratabex.myapplication.ui.agent

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dratabex.myapplication.data.model.TransactionRecord

internal class TypeFilterMenuContent(
    private val monthlyTransactions: List<TransactionRecord>,
    private val selectedTypeFilter: MutableIntState,
    private val showTypeDropdownMenu: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // The "All" entry stores code 0, and its label counts the records in monthlyTransactions.
        DropdownMenuItem(
            text = { TypeFilterItemText(monthlyTransactions) },
            onClick = { selectedTypeFilter.intValue = 0; showTypeDropdownMenu.value = false },
        )
        // The stored code is not the menu position. Charges is listed second but stores 8, and
        // the other types take 1 to 7.
        DropdownMenuItem(
            text = { Text(auditTypeLabels.getValue(8)) },
            onClick = {
                selectedTypeFilter.intValue = 8
                showTypeDropdownMenu.value = false
            },
        )
        // auditTypeLabels.getValue throws NoSuchElementException when a code has no entry, so
        // every code from 1 to 8 used here must be a key in that map.
        DropdownMenuItem(
            text = { Text(auditTypeLabels.getValue(1)) },
            onClick = {
                selectedTypeFilter.intValue = 1
                showTypeDropdownMenu.value = false
            },
        )
        DropdownMenuItem(
            text = { Text(auditTypeLabels.getValue(2)) },
            onClick = {
                selectedTypeFilter.intValue = 2
                showTypeDropdownMenu.value = false
            },
        )
        DropdownMenuItem(
            text = { Text(auditTypeLabels.getValue(3)) },
            onClick = {
                selectedTypeFilter.intValue = 3
                showTypeDropdownMenu.value = false
            },
        )
        DropdownMenuItem(
            text = { Text(auditTypeLabels.getValue(4)) },
            onClick = {
                selectedTypeFilter.intValue = 4
                showTypeDropdownMenu.value = false
            },
        )
        DropdownMenuItem(
            text = { Text(auditTypeLabels.getValue(5)) },
            onClick = { selectedTypeFilter.intValue = 5; showTypeDropdownMenu.value = false },
        )
        DropdownMenuItem(
            text = { Text(auditTypeLabels.getValue(6)) },
            onClick = { selectedTypeFilter.intValue = 6; showTypeDropdownMenu.value = false },
        )
        DropdownMenuItem(
            text = { Text(auditTypeLabels.getValue(7)) },
            onClick = { selectedTypeFilter.intValue = 7; showTypeDropdownMenu.value = false },
        )
    }
}

/**
 * Shows the size of the list exactly as it is passed in, with no filtering here. For example, 12
 * records give "All (12)" and an empty list gives "All (0)".
 */
@Composable
private fun TypeFilterItemText(monthlyTransactions: List<TransactionRecord>) {
    Text("All (${monthlyTransactions.size})")
}
