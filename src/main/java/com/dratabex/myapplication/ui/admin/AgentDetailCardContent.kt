/*
 * Renders the header and balance summary of an agent detail card. Each tap target does not open
 * anything itself: it writes into a caller-owned MutableState (a boolean flag, or a title and
 * date-preset pair), and the caller reacts by showing the matching modal, page or dialog. The
 * upper row holds the tappable avatar, the agent's identity lines and a Charges button. Below a
 * divider sit three equal-width tiles for payout, loans and today's collection. The payout and
 * loan tiles share one currency formatter.
 */
package com.dratabex.myapplication.ui.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material3.Icon
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dratabex.myapplication.data.model.UserAccount
import com.dratabex.myapplication.ui.agent.DateRangePreset
import java.util.Locale

/**
 * Declared on ColumnScope, so it can only be called from inside a Column's content. It sets flags
 * to true but never resets them; closing the modals is left to whoever owns those states.
 */
@Composable
fun ColumnScope.AgentDetailCardContent(
    showAgentFullProfileModal: MutableState<Boolean>,
    agent: UserAccount,
    showAgentChargesFullPage: MutableState<Boolean>,
    showPayoutBreakdownModal: MutableState<Boolean>,
    agentPayoutBalance: Double,
    showLoanBreakdownModal: MutableState<Boolean>,
    agentLoanBalance: Double,
    periodDialogTitle: MutableState<String?>,
    periodDialogPreset: MutableState<DateRangePreset?>,
    todayCollection: Double,
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f, fill = false) lets this identity group shrink when names are long, so the
            // Charges button keeps its full width while the text ellipsizes. fill = false stops
            // the group from stretching when the text is short.
            Row(
                modifier = Modifier.weight(1f, fill = false),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This uses the material3 Surface overload that takes onClick, so the whole 36dp
                // avatar square is the hit area for opening the profile.
                Surface(
                    onClick = { showAgentFullProfileModal.value = true },
                    modifier = Modifier.size(36.dp),
                    shape = RoundedCornerShape(10.dp),
                    color = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary
                ) {
                    AgentDetailAvatar()
                }
                androidx.compose.foundation.layout.Spacer(Modifier.width(10.dp))
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // A blank fullName falls back to a fixed label so the title line never renders
                    // empty.
                    Text(
                        agent.fullName.ifBlank { "Field Collector" },
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    androidx.compose.foundation.layout.Spacer(Modifier.height(2.dp))
                    // When phone is blank, email is shown under the same "Phone:" prefix. If both
                    // are blank, only the prefix remains.
                    Text(
                        "Phone: ${agent.phone.ifBlank { agent.email }}",
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        "Branch: ${agent.branch}",
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }

            androidx.compose.foundation.layout.Spacer(Modifier.width(8.dp))

            Surface(
                onClick = { showAgentChargesFullPage.value = true },
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary
            ) {
                AgentDetailChargesIcon()
            }
        }

        HorizontalDivider(color = MaterialTheme.colorScheme.primary.copy(alpha = 0.2f))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each of the three tiles takes weight(1f), so each gets one third of the row width
            // after the two 6dp gaps.
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .clickable { showPayoutBreakdownModal.value = true },
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.7f)
            ) {
                AgentDetailPayoutLabel(agentPayoutBalance)
            }

            Surface(
                modifier = Modifier
                    .weight(1f)
                    .clickable { showLoanBreakdownModal.value = true },
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.7f)
            ) {
                AgentDetailLoanLabel(agentLoanBalance)
            }

            // The title is set before the preset, and both are written in the same click handler.
            // The caller therefore sees a matching pair. The title uses the raw fullName rather
            // than the fallback label shown above.
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .clickable(
                        onClick = {
                        periodDialogTitle.value = "${agent.fullName}'s Contribution Today History"
                        periodDialogPreset.value = DateRangePreset.TODAY
                    }),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.7f)
            ) {
                // AgentDetailTodayCollectionContent(todayCollection) returns a value that is then
                // invoked to draw the tile body.
                AgentDetailTodayCollectionContent(todayCollection)()
            }
        }
    }
}

@Composable
private fun AgentDetailAvatar() {
    Icon(Icons.Filled.Person, contentDescription = "Agent Profile", modifier = Modifier.padding(6.dp))
}

@Composable
private fun AgentDetailChargesIcon() {
    // The icon gets a null contentDescription because the adjacent "Charges" text already labels
    // the button for accessibility.
    Row(modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Filled.Receipt, contentDescription = null, modifier = Modifier.size(16.dp))
        androidx.compose.foundation.layout.Spacer(Modifier.width(4.dp))
        Text("Charges", style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
    }
}

/**
 * The payout and loan labels differ only in their caption, so both delegate to the same tile.
 */
@Composable
private fun AgentDetailPayoutLabel(agentPayoutBalance: Double) = AgentDetailAmountTile("Payout", agentPayoutBalance)

@Composable
private fun AgentDetailLoanLabel(agentLoanBalance: Double) = AgentDetailAmountTile("Loans", agentLoanBalance)

@Composable
private fun AgentDetailAmountTile(label: String, amount: Double) {
    Column(modifier = Modifier.padding(8.dp)) {
        Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline, maxLines = 1)
        androidx.compose.foundation.layout.Spacer(Modifier.height(4.dp))
        // Locale.US fixes the grouping separator as a comma and the decimal mark as a point,
        // whatever the device locale. "%,.0f" rounds to whole units, so 1234567.6 becomes
        // "₦1,234,568" and -1500.0 becomes "₦-1,500".
        Text(
            "₦" + String.format(Locale.US, "%,.0f", amount),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.ExtraBold,
            color = MaterialTheme.colorScheme.primary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
