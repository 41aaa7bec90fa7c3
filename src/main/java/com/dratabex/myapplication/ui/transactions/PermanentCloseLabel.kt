/*
 * Draws a small bold label reading Permanent or Temporary, chosen and coloured by the flag.
 */
package com.dratabex.myapplication.ui.transactions

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun PermanentCloseLabel(isPermanentClose: Boolean) {
    val label = if (isPermanentClose) "Permanent" else "Temporary"
    // Permanent takes the theme's error colour and temporary its primary colour, so the two states
    // differ in colour as well as text.
    val color = if (isPermanentClose) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
    Text(label, Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
}
