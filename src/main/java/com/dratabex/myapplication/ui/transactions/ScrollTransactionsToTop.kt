package com.dratabex.myapplication.ui.transactions

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollTransactionsToTop(txListState: LazyListState) {
    // Suspends until the animation finishes, so call it from a coroutine.
    txListState.animateScrollToItem(0)
}
