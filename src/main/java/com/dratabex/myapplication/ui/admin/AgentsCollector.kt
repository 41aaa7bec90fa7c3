package com.dratabex.myapplication.ui.admin

import com.dratabex.myapplication.data.model.UserAccount

import kotlinx.coroutines.flow.FlowCollector

class AgentsCollector(
    private val model: AdminViewModel
) : FlowCollector<List<UserAccount>> {
    /**
     * Each emission overwrites the agent list wholesale, with no merging.
     */
    override suspend fun emit(value: List<UserAccount>) { model._agents.value = value }
}
