package com.dratabex.myapplication.ui.transactions

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Only the text of the pair is drawn; its Boolean is not read here, so tagColor alone sets the
 * colour.
 */
@Composable
internal fun StatusTagText(statusTag: Pair<String, Boolean>, tagColor: Color) {
    Text(statusTag.first, Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        color = tagColor, fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelSmall)
}
