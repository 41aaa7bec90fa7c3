package com.dratabex.myapplication.ui.admin

import com.dratabex.myapplication.data.model.UserAccount

/**
 * Flips the passed snapshot's isActive, so a stale agent object sends the opposite of what it
 * displays.
 */
suspend fun adminToggleAgentActiveStatus(model: AdminViewModel, agent: UserAccount) {
    val newStatus = !agent.isActive
    model.authRepository.toggleAgentActiveStatus(agent.uid, newStatus)
        .onSuccess {
            val statusText = if (newStatus) "activated" else "deactivated"
            model._operationMessage.value = "Agent account ${agent.fullName} $statusText!"
            // Refresh admin stats and agent storage Flow lists
            model.loadAdminData()
        }
        .onFailure { ex ->
            model._operationMessage.value = "Status update failed: ${ex.localizedMessage}"
        }
}
