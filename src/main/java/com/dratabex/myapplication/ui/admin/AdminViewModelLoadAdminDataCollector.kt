package com.dratabex.myapplication.ui.admin

import kotlinx.coroutines.flow.FlowCollector

/**
 * Discards every emitted value, so collecting with it only runs the flow for its side effects.
 */
object AdminViewModelLoadAdminDataCollector : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
    }
}
