/*
 * Draws five case status filter tabs that share one MutableIntState holding the selected index.
 * The indices are 0 for All, 1 for Open, 2 for In Progress, 3 for Resolved and 4 for Closed. A tab
 * is selected only when the state equals its own index, and clicking a tab writes that index back,
 * which recomposes every tab. The All tab also reads the support case list, so its badge count
 * follows that list.
 */
package com.dratabex.myapplication.ui.admin

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Badge
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dratabex.myapplication.data.model.SupportCase

/**
 * Case status filter tabs. The first tab also shows the total number of cases.
 */

internal class PlatformOwnerDashboardScreenCaseStatusTabs(
  private val selectedCaseStatusFilter: MutableIntState,
  public val supportCases: State<List<SupportCase>>,
) {
  @Composable
  public operator fun invoke() {
        // Index 0 is the unfiltered tab, and it is the only one that shows a count.
        Tab(
          selected = selectedCaseStatusFilter.intValue == 0,
          onClick = remember { { selectedCaseStatusFilter.intValue = 0 } },
          content = {
                val total = supportCases.value.size
                Row(verticalAlignment = Alignment.CenterVertically) {
                  Text("All")
                  // The spacer and badge are left out when there are no cases. For example, with
                  // five cases the tab shows "All" followed by a badge reading "5", and with zero
                  // cases it shows just "All".
                  if (total > 0) {
                    Spacer(modifier = Modifier.width(4.dp))
                    Badge { Text("$total") }
                  }
                }
              },
        )
        // Indices 1 to 4 must stay in this order, because the selected check and the click write
        // use the same literal number.
        Tab(
          selected = selectedCaseStatusFilter.intValue == 1,
          onClick = remember { { selectedCaseStatusFilter.intValue = 1 } },
          content = { Text("Open") },
        )
        Tab(
          selected = selectedCaseStatusFilter.intValue == 2,
          onClick = remember { { selectedCaseStatusFilter.intValue = 2 } },
          content = { Text("In Progress") },
        )
        Tab(
          selected = selectedCaseStatusFilter.intValue == 3,
          onClick = remember { { selectedCaseStatusFilter.intValue = 3 } },
          content = { Text("Resolved") },
        )
        Tab(
          selected = selectedCaseStatusFilter.intValue == 4,
          onClick = remember { { selectedCaseStatusFilter.intValue = 4 } },
          content = { Text("Closed") },
        )
  }
}
