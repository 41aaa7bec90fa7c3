package com.dratabex.myapplication.ui.agent

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dratabex.myapplication.data.model.TransactionRecord

/**
 * Menu entries for the transaction-type filter. Each click writes an integer code into
 * selectedTypeFilter and closes the menu by setting showTypeDropdownMenu to false. Both states
 * belong to the caller.
 */
private class TypeFilterMenuContent(
    private val monthlyTransactions: List<TransactionRecord>,
    private val selectedTypeFilter: MutableIntState,
    private val showTypeDropdownMenu: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Code 0 is the entry whose label comes from TypeFilterItemText over monthlyTransactions.
        DropdownMenuItem(
            text = { TypeFilterItemText(monthlyTransactions) },
            onClick = { selectedTypeFilter.intValue = 0; showTypeDropdownMenu.value = false },
        )
        // The stored code is not the menu position. Graduation is listed second but stores 8, and
        // Flexible through Rent take 1 to 7.
        DropdownMenuItem(
            text = { Text("Graduation (${TransactionType.ContributorGraduation.getDisplayName()})") },
            onClick = {
                selectedTypeFilter.intValue = 8
                showTypeDropdownMenu.value = false
            },
        )
        DropdownMenuItem(
            text = { Text("Flexible (${TransactionType.Flexible.getDisplayName()})") },
            onClick = {
                selectedTypeFilter.intValue = 1
                showTypeDropdownMenu.value = false
            },
        )
        DropdownMenuItem(
            text = { Text("Fixed (${TransactionType.Fixed.getDisplayName()})") },
            onClick = {
                selectedTypeFilter.intValue = 2
                showTypeDropdownMenu.value = false
            },
        )
        DropdownMenuItem(
            text = { Text("Loan (${TransactionType.Loan.getDisplayName()})") },
            onClick = {
                selectedTypeFilter.intValue = 3
                showTypeDropdownMenu.value = false
            },
        )
        DropdownMenuItem(
            text = { Text("Incidental (${TransactionType.Incidental.getDisplayName()})") },
            onClick = {
                selectedTypeFilter.intValue = 4
                showTypeDropdownMenu.value = false
            },
        )
        DropdownMenuItem(
            text = { Text("PICO (${TransactionType.Pico.getDisplayName()})") },
            onClick = { selectedTypeFilter.intValue = 5; showTypeDropdownMenu.value = false },
        )
        DropdownMenuItem(
            text = { Text("Outfit (${TransactionType.Outfit.getDisplayName()})") },
            onClick = { selectedTypeFilter.intValue = 6; showTypeDropdownMenu.value = false },
        )
        DropdownMenuItem(
            text = { Text("Rent (${TransactionType.Rent.getDisplayName()})") },
            onClick = { selectedTypeFilter.intValue = 7; showTypeDropdownMenu.value = false },
        )
    }
}
