package com.dratabex.myapplication.ui.applications

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dratabex.myapplication.data.model.Loan
import com.dratabex.myapplication.data.model.LoanStatus

/**
 * Tab selector for the applications screen.
 */
@Composable
internal fun ApplicationsTabsRow(
    loansList: List<Loan>,
    filterTab: MutableIntState,
) {
    // Tab indices 0, 1 and 2 are fixed by position. Each tab writes its own index to filterTab,
    // and that state write recomposes this row so only the matching tab gets the primary fill.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Counted from loansList on every recomposition; an empty list gives 0.
        val pendingCount = loansList.count { it.status == LoanStatus.PENDING }
        // Weight 1f on each tab splits the row into equal thirds, minus the 4.dp gaps.
        Surface(
            modifier = Modifier
                .weight(1f)
                .clickable(
                    onClick = { filterTab.intValue = 0 }
                ),
            shape = RoundedCornerShape(20.dp),
            color = if (filterTab.intValue == 0) MaterialTheme.colorScheme.primary else Color.Transparent,
            contentColor = if (filterTab.intValue == 0) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
        ) {
            PendingTabContent(pendingCount, filterTab)
        }
        // Changing an index here also means changing both colour checks below to match.
        Surface(
            modifier = Modifier
                .weight(1f)
                .clickable(
                    onClick = { filterTab.intValue = 1 }
                ),
            shape = RoundedCornerShape(20.dp),
            color = if (filterTab.intValue == 1) MaterialTheme.colorScheme.primary else Color.Transparent,
            contentColor = if (filterTab.intValue == 1) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
        ) {
            SecondTabContent(filterTab)
        }
        Surface(
            modifier = Modifier
                .weight(1f)
                .clickable(
                    onClick = { filterTab.intValue = 2 }
                ),
            shape = RoundedCornerShape(20.dp),
            color = if (filterTab.intValue == 2) MaterialTheme.colorScheme.primary else Color.Transparent,
            contentColor = if (filterTab.intValue == 2) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
        ) {
            ThirdTabContent(loansList, filterTab)
        }
    }
}
