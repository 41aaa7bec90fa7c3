/*
 * Draws one square cell of a day-by-day contribution grid, reading that day's payment state from a
 * shared ContributionSheet. The cell turns the grid index into a one-based day key. It looks up
 * the amount paid, the stored hue index and the captured date under that key, and classifies the
 * day as fully paid, partially paid or unpaid. That classification picks the background, border
 * and text colors, and what is stacked inside the cell.
 */
package com.dratabex.myapplication.ui.agent

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dratabex.myapplication.data.model.ContributionSheet

/**
 * Holds the sheet so that each grid item is drawn by invoking this object inside a
 * LazyGridItemScope with the item's index.
 */
internal class ContributionSpreadsheetDayCell(private val sheet: ContributionSheet) {

    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        // Grid indices start at 0, while the sheet maps are keyed by the day number as a string,
        // so index 0 reads key "1".
        val dayNum = index + 1
        val key = dayNum.toString()
        val amountPaid = sheet.daysPaid[key] ?: 0.0
        // A full payment needs a positive daily rate. With a rate of 0, a day with 500 paid is
        // neither full nor partial, so it shows the dash, yet its number is still tinted because
        // hasPayment is true.
        val isFullyPaid = amountPaid >= sheet.dailyRate && sheet.dailyRate > 0
        // For a rate of 1000, paying 400 is partial, paying 1000 or more is full, and paying 0
        // leaves the day unpaid.
        val isPartial = amountPaid > 0.0 && amountPaid < sheet.dailyRate
        val hasPayment = amountPaid > 0.0

        val greenHues = listOf(
            Color(0xFF1B5E20),
            Color(0xFF7CB342),
            Color(0xFF00E676)
        )

        // Fully paid days use the stored hue index; partial payments are shown in orange
        val colorIdx = sheet.daysColors[key] ?: 0
        // The stored index wraps through the three hues by modulo, so an index of 4 picks the
        // second hue, and a missing entry uses the first.
        val tintBase = if (isPartial) Color(0xFFE65100) else greenHues[colorIdx % greenHues.size]

        val bgColor = when {
            // A 12% alpha copy of the hue gives a filled day a light wash of its own border color.
            isFullyPaid -> tintBase.copy(alpha = 0.12f)
            isPartial -> Color(0xFFFFF3E0)
            else -> MaterialTheme.colorScheme.surface
        }
        val borderColor = when {
            isFullyPaid -> tintBase
            isPartial -> Color(0xFFE65100)
            else -> MaterialTheme.colorScheme.outlineVariant
        }
        // Clipping before the background keeps the fill inside the rounded corners, and the border
        // uses the same shape so outline and fill line up.
        val cellMod = Modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(8.dp))
            .background(bgColor)
            .border(1.dp, borderColor, RoundedCornerShape(8.dp))

        Box(
            modifier = cellMod,
            contentAlignment = Alignment.Center
        ) {
            Column(
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = key,
                    color = if (hasPayment) tintBase else MaterialTheme.colorScheme.onSurface,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.ExtraBold
                )
                if (isFullyPaid) {
                    Icon(
                        Icons.Default.CheckCircle,
                        contentDescription = "Marked",
                        modifier = Modifier.size(15.dp),
                        tint = tintBase
                    )
                    // A missing or blank date entry leaves out the date line.
                    val capturedDate = sheet.daysDates[key] ?: ""
                    if (capturedDate.isNotBlank()) {
                        Text(
                            text = capturedDate,
                            color = tintBase,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                } else if (isPartial) {
                    // The partial amount is truncated to a whole number, so 250.75 paid shows as
                    // 250 after the currency sign. It stays on one line and is ellipsized if the
                    // cell is too narrow.
                    Text(
                        text = "₦${amountPaid.toInt()}",
                        color = Color(0xFFE65100),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.ExtraBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    val capturedDate = sheet.daysDates[key] ?: ""
                    if (capturedDate.isNotBlank()) {
                        Text(
                            text = capturedDate,
                            color = Color(0xFFE65100),
                            fontSize = 9.sp
                        )
                    }
                } else {
                    // Unpaid days, and paid days that count as neither full nor partial, show a
                    // dash in place of an amount.
                    Text(
                        text = "-",
                        color = MaterialTheme.colorScheme.outline,
                        fontSize = 12.sp
                    )
                }
            }
        }
    }
}
