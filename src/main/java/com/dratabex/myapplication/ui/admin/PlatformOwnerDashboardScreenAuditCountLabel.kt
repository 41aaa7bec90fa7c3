/*
 * Shows the "All" audit log tab label with the current count of audit logs. The count comes from a
 * Compose State list, so the label updates whenever that list changes.
 */
package com.dratabex.myapplication.ui.admin

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dratabex.myapplication.data.model.AuditLog

/**
 * Label of the "All" audit log tab with the total number of audit logs.
 */

internal class PlatformOwnerDashboardScreenAuditCountLabel(
  public val auditLogs: State<List<AuditLog>>,
) {
  @Composable
  public operator fun invoke(
    tabScope: ColumnScope,
  ) {
    // Reading auditLogs.value here makes the label recompose whenever the list changes. For
    // example, three logs render as "All (3)" and an empty list renders as "All (0)".
    Text(
      text = "All (${auditLogs.value.size})",
      modifier = Modifier.padding(12.dp),
      fontWeight = FontWeight.SemiBold,
      fontSize = 12.sp,
    )
  }
}
