/*
 * Draws one selectable row in the receipt-printer list: a radio button, the device name, the MAC
 * address and a SELECTED badge when the row is the chosen printer. Tapping the radio writes the
 * device into the selectedPrinter state it shares with the dashboard screen. It also passes the
 * address to PosPrinterService.saveSelectedPrinterMac with the given context. The screen reads
 * that state when it recomposes and builds the rows again with a new isSelectedDev.
 */
package com.dratabex.myapplication.ui.agent

import android.bluetooth.BluetoothDevice
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dratabex.myapplication.data.service.PosPrinterService

/**
 * Renders one printer row. isSelectedDev is fixed at construction and is not read from
 * selectedPrinter, so the caller must rebuild this after a selection change for the radio and
 * badge to update.
 */
internal class AgentDashboardPrinterRowContent(
    private val isSelectedDev: Boolean,
    private val printer: BluetoothDevice,
    private val context: Context,
    private val selectedPrinter: MutableState<BluetoothDevice?>,
    private val devName: String,
) {
    /**
     * ColumnScope receiver: callable only inside a Column.
     */
    @Composable
    fun ColumnScope.Content() {
        // SpaceBetween pushes the name block to the start and the badge, when present, to the end.
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // weight(1f) gives the name block all width the badge leaves, keeping the badge at the
            // trailing edge.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The click sets the shared state first and then saves the address. Tapping the
                // row that is already selected writes and saves the same device again.
                RadioButton(
                    selected = isSelectedDev,
                    onClick = {
                        selectedPrinter.value = printer
                        PosPrinterService.saveSelectedPrinterMac(context, printer.address)
                    },
                )
                // This gap separates the radio from the text.
                Spacer(Modifier.width(8.dp))
                // The name sits above the address, and both are left-aligned.
                Column(horizontalAlignment = Alignment.Start) {
                    Text(
                        text = devName,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The address tells apart devices with the same name.
                    Text(
                        text = "MAC: ${printer.address}",
                        color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Only the selected row gets the badge. Other rows have no trailing element, so their
            // name block takes the whole width.
            if (isSelectedDev) {
                // The badge colours are fixed values and do not follow the theme, so they look the
                // same in light and dark mode.
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = Color(0xFF2E7D32),
                    contentColor = Color.White,
                ) {
                    // The small 9sp bold label uses little padding so the badge stays compact
                    // beside the name block.
                    Text(
                        "SELECTED",
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
                        fontWeight = FontWeight.Bold,
                        fontSize = 9.sp,
                    )
                }
            }
        }
    }
}
