/*
 * Renders one row that shows an agent account's active state next to a button that flips it. Every
 * color and label branches on account.isActive. An active account gets a green dot and green text,
 * with a Deactivate button in the theme's error color. An inactive account gets the reverse.
 * Clicking passes the account to the view model and then closes the caller's modal.
 */
package com.dratabex.myapplication.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dratabex.myapplication.data.model.UserAccount

/**
 * An extension on ColumnScope, so it can only be called inside a Column. `showSettingsModal` is
 * the caller's flag for showing the modal, and this only ever sets it to false.
 */
@Composable
fun ColumnScope.AgentStatusContent(
    model: AdminViewModel,
    account: UserAccount,
    showSettingsModal: MutableState<Boolean>,
) {
    // SpaceBetween with fillMaxWidth pushes the status group to the left edge and the button to
    // the right edge, and both children are centered vertically inside the 12dp padding.
    Row(
        modifier = Modifier
            .padding(12.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // An empty Surface shaped as a circle draws a filled 10dp dot, and its color uses the
            // same condition as the label so the two read as one indicator.
            Surface(
                modifier = Modifier.size(10.dp),
                shape = CircleShape,
                color = if (account.isActive) Color(0xFF2E7D32) else MaterialTheme.colorScheme.error,
            ) {}
            Spacer(Modifier.width(8.dp))
            Text(
                text = if (account.isActive) "Status: Active" else "Status: Deactivated",
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Bold,
                color = if (account.isActive) Color(0xFF2E7D32) else MaterialTheme.colorScheme.error,
            )
        }
        // The click lambda is remembered with model and account as keys, so a new account value
        // builds a new lambda that toggles that account rather than one captured earlier.
        Button(
            onClick = remember(model, account) {
                {
                    model.adminToggleAgentActiveStatus(account)
                    // Close the agent settings modal after toggling
                    showSettingsModal.value = false
                }
            },
            colors = ButtonDefaults.buttonColors(
                containerColor = if (account.isActive) MaterialTheme.colorScheme.error else Color(0xFF2E7D32),
                contentColor = Color.White,
            ),
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
        ) {
            // The button names the action, which is the opposite of the current status, so an
            // active account shows Deactivate.
            Text(
                text = if (account.isActive) "Deactivate" else "Activate",
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }

}
