/*
 * Draws one small bold label whose text and colour are fixed when the object is built, padded 8 dp
 * at the sides and 3 dp above and below.
 */
package com.dratabex.myapplication.ui.agent

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Small bold label showing a means title in its colour. */
class MeansTitleTextContent(
    private val meansTitle: String,
    private val meansColor: Color
) {
    @Composable
    operator fun invoke() {
        // The colour comes from the constructor, not the theme, so it does not change between
        // light and dark schemes.
        Text(
            text = meansTitle,
            color = meansColor, fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp)
        )
    }
}
