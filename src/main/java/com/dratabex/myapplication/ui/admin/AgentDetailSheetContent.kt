/*
 * Renders one contribution sheet as a compact card inside the caller's column. A header row shows
 * the deducted charges, and a body row places the tracker, client and date text beside either a
 * refunded badge or a refund button. Every value is read from the passed sheet during composition.
 * The only write goes to the caller-owned selectedSheetForRefund state, so the parent must observe
 * that state to react. The caller supplies dateFormat, so its pattern and time zone decide how the
 * date is shown.
 */
package com.dratabex.myapplication.ui.admin

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import com.dratabex.myapplication.data.model.ContributionSheet
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shows one sheet's deducted charges, tracker details and refund state. Tapping Refund only stores
 * this sheet in selectedSheetForRefund; the caller decides what happens next.
 */
@Composable
internal fun ColumnScope.AgentDetailSheetContent(
    sheet: ContributionSheet,
    clientName: String?,
    dateFormat: SimpleDateFormat,
    selectedSheetForRefund: MutableState<ContributionSheet?>
) {
    // Inner padding of 12dp, with 4dp between the header row and the detail row.
    Column(
        Modifier.padding(12.dp),
        Arrangement.spacedBy(4.dp),
        Alignment.Start
    ) {
        Row(
            Modifier.fillMaxWidth(),
            Arrangement.SpaceBetween,
            Alignment.CenterVertically
        ) {
            // The tinted, outlined pill labels the amount to its right; SpaceBetween pushes the
            // two to opposite edges.
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.primaryContainer,
                border = BorderStroke(
                    1.dp,
                    MaterialTheme.colorScheme.primary.copy(alpha = 0.2f)
                )
            ) {
                Text(
                    "Charges",
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            // Locale.US fixes comma grouping and a dot decimal separator on any device, so 1234.5
            // becomes "1,234.50" and the naira sign is simply prepended.
            val chargesText = String.format(Locale.US, "%,.2f", sheet.chargesDeducted)
            Text(
                "₦" + chargesText,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.ExtraBold,
                style = MaterialTheme.typography.titleMedium
            )
        }
        Row(
            Modifier.fillMaxWidth(),
            Arrangement.SpaceBetween,
            Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column all width left over after the badge or button,
            // keeping that control at the right edge.
            Column(
                Modifier.weight(1.0f)
            ) {
                // Zero fraction digits round the rate to whole naira, so 1500.6 prints as "1,501"
                // while the charges above keep two decimals.
                val dailyRateText = String.format(Locale.US, "%,.0f", sheet.dailyRate)
                Text(
                    "Tracker: " + sheet.title + " (Daily Rate: ₦" + dailyRateText + ")",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodySmall
                )
                // A null client name falls back to the literal "Customer".
                Text(
                    "Client: " + (clientName ?: "Customer"),
                    color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.bodySmall
                )
                // Date(long) reads lastUpdated as milliseconds since the epoch.
                Text(
                    "Date: " + dateFormat.format(Date(sheet.lastUpdated)),
                    color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Once a sheet is refunded it shows only a static badge, so this card offers no second
            // refund request for it.
            if (sheet.isChargeRefunded) {
                // The same green is used at full strength for the text and at 15% alpha for the
                // background.
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = Color(0xFF2E7D32).copy(alpha = 0.15f)
                ) {
                    Text(
                        "Refunded",
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        color = Color(0xFF2E7D32),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            } else {
                // Marks this sheet as the one chosen for a charge refund
                val onRefundClick = remember(sheet) {
                    { selectedSheetForRefund.value = sheet }
                }
                // onRefundClick is remembered per sheet, so the button gets the same lambda across
                // recompositions until a different sheet is passed; the 30dp height and small
                // padding keep it compact in the row.
                OutlinedButton(
                    onClick = onRefundClick,
                    modifier = Modifier.height(30.dp),
                    contentPadding = PaddingValues(8.dp, 2.dp)
                ) {
                    Text(
                        "Refund",
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
    }
}
