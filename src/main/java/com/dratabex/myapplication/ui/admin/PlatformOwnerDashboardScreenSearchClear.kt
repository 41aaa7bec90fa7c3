/*
 * Shows a small clear button while the audit search query holds visible text. Tapping it empties
 * the shared query state, which hides the button again.
 */
package com.dratabex.myapplication.ui.admin

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Button that clears the audit search query; shown only while the query is not blank.
 */

internal class PlatformOwnerDashboardScreenSearchClear(
  private val auditSearchQuery: MutableState<String>,
) {
  @Composable
  public operator fun invoke() {
    // isNotBlank also treats whitespace-only text as empty. A query of "  " shows no button, while
    // " a" does.
    if (auditSearchQuery.value.isNotBlank()) {
        // Setting the query to "" makes the condition above false, so the button is removed on the
        // next recomposition.
        IconButton(
          onClick = remember {  { auditSearchQuery.value = "" } },
          modifier = Modifier.size(24.dp),
        ) {
          // The 16dp icon sits inside the 24dp button, which leaves some padding around the glyph.
          Icon(
            imageVector = Icons.Default.Clear,
            contentDescription = "Clear search",
            modifier = Modifier.size(16.dp),
          )
        }
      }
  }
}
