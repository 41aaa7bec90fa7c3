/*
 * Shows a read-only summary of the platform's business registration policy, built from a shared
 * PlatformSettings state. The class keeps the State and reads its value inside invoke, so a change
 * to the settings recomposes the section. It lays out a title, a divider, a row with the open or
 * closed status, and two detail rows.
 */
package com.dratabex.myapplication.ui.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dratabex.myapplication.data.model.PlatformSettings

/**
 * Holding a State rather than a plain value makes each read of value in invoke track later
 * changes.
 */
internal class PlatformOwnerRegistrationPolicyContent(
    private val platformSettings: State<PlatformSettings>
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = "2. Business Registration Policy",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary
            )
            HorizontalDivider()
            
            // SpaceBetween on a full-width row puts the label at the start and the chip at the
            // end.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Registration Status", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline)
                // When isRegistrationOpen is true this shows OPEN, otherwise CLOSED.
                StatusChip(
                    if (platformSettings.value.isRegistrationOpen) "OPEN" else "CLOSED"
                )
            }
            
            // When true this shows "YES (Strict)", and when false "NO".
            DetailRow(
                "Owner Approval Required", 
                if (platformSettings.value.registrationRequiresApproval) "YES (Strict)" else "NO"
            )
            // uppercase() uses the invariant locale, so a stored "active" displays as "ACTIVE".
            DetailRow(
                "Default Business Status", 
                platformSettings.value.defaultBusinessStatus.uppercase()
            )
        }
    }
}
