/*
 * Renders the header for one agent's account: a circular avatar badge followed by a column with
 * the agent's name, branch and active status, all read from a single UserAccount. It is an
 * extension on ColumnScope, so it can only be called inside a Column, where it adds one padded
 * Row. It keeps no state of its own and only displays the account it is given.
 */
package com.dratabex.myapplication.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dratabex.myapplication.data.model.UserAccount

@Composable
internal fun ColumnScope.AgentDetailAccountContent(
    targetAgent: UserAccount,
) {
    Row(
        modifier = Modifier.padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The Surface clips its content to a circle and supplies onPrimary as the content color,
        // which the Icon inherits because it sets no tint of its own.
        Surface(
            modifier = Modifier.size(54.dp),
            shape = CircleShape,
            color = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary
        ) {
            // With a null contentDescription, accessibility services skip this icon. The 12 dp
            // padding on each side leaves a 30 dp glyph inside the 54 dp circle.
            Icon(
                imageVector = Icons.Default.Person,
                contentDescription = null,
                modifier = Modifier.padding(12.dp)
            )
        }
        Spacer(modifier = Modifier.width(14.dp))
        Column {
            Text(
                text = targetAgent.fullName,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "Branch: ${targetAgent.branch}",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold
            )
            // Only isActive decides the label: true shows the green "Active" text and false shows
            // the red "Deactivated" text.
            Text(
                text = "Account Status: ${if (targetAgent.isActive) "🟢 Active" else "🔴 Deactivated"}",
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
