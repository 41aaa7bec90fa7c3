/*
 * Draws a small circular floating action button that animates the held lazy list back to its first
 * item when tapped. The coroutine scope and list state are fixed at construction, so each call to
 * invoke only needs the animated visibility scope it is shown in.
 */
package com.dratabex.myapplication.ui.agent

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScrollToTopFab(
    private val coroutineScope: CoroutineScope,
    private val customersListState: LazyListState,
) {
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // Colors are read from the theme during composition, so the button follows theme changes.
        val primary = MaterialTheme.colorScheme.primary
        val onPrimary = MaterialTheme.colorScheme.onPrimary
        // The click lambda is remembered per scope and list state, so recompositions reuse it. It
        // must launch a coroutine because animateScrollToItem suspends.
        FloatingActionButton(
            onClick = remember(coroutineScope, customersListState) {
                {
                    coroutineScope.launch {
                        customersListState.animateScrollToItem(0)
                    }
                }
            },
            modifier = Modifier.size(42.dp),
            shape = CircleShape,
            containerColor = primary,
            contentColor = onPrimary,
            content = {
                Icon(
                    imageVector = Icons.Filled.KeyboardArrowUp,
                    contentDescription = null,
                )
            },
        )
    }
}
