/*
 * Draws a tiny extra-bold naira sign as a padded text label, based on the current theme's small
 * label style.
 */
package com.dratabex.myapplication.ui.navigation

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun CurrencyLabel() {
    // The explicit fontSize and fontWeight override those parts of labelSmall, so only the other
    // style attributes come from the theme.
    Text(
        text = "₦",
        modifier = Modifier.padding(horizontal = 3.dp, vertical = 1.dp),
        fontSize = 8.sp,
        fontWeight = FontWeight.ExtraBold,
        style = MaterialTheme.typography.labelSmall
    )
}
