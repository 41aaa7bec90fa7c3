package com.dratabex.myapplication.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dratabex.myapplication.data.model.UserAccount

/**
 * Status row with an activate/deactivate button for the admin agent settings card.
 */
internal class AgentCardContent(
    private val adminViewModel: AdminViewModel,
    private val targetAgent: UserAccount,
    private val showAdminAgentSettingsModal: MutableState<Boolean>
) {
    /**
     * Being a ColumnScope extension, this can only be called inside a Column.
     */
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // This green literal also appears in the status text and the button colour, so
                // change all three together.
                val dotColor = if (targetAgent.isActive) Color(0xFF2E7D32) else MaterialTheme.colorScheme.error
                Surface(modifier = Modifier.size(10.dp), shape = CircleShape, color = dotColor) { }
                Spacer(modifier = Modifier.width(8.dp))
                val statusStr = if (targetAgent.isActive) "Status: Active" else "Status: Deactivated"
                Text(statusStr, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold, 
                    color = if (targetAgent.isActive) Color(0xFF2E7D32) else MaterialTheme.colorScheme.error)
            }
            // The button takes the opposite colour to the status, because it offers the reverse
            // action: an active agent gets the error colour for deactivating, a deactivated one
            // gets green for activating.
            val btnColor = if (targetAgent.isActive) MaterialTheme.colorScheme.error else Color(0xFF2E7D32)
            // The click sends the current targetAgent to the view model and then closes the
            // settings modal in the same handler, so each tap makes one toggle request.
            Button(
                onClick = {
                    adminViewModel.adminToggleAgentActiveStatus(targetAgent)
                    showAdminAgentSettingsModal.value = false
                },
                colors = ButtonDefaults.buttonColors(
                    containerColor = btnColor, contentColor = Color.White
                ),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)) { AgentToggleLabel(targetAgent) }
        }

    }
}
