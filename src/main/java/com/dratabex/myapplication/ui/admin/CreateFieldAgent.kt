package com.dratabex.myapplication.ui.admin

suspend fun createFieldAgent(
    model: AdminViewModel,
    businessId: String,
    adminId: String,
    fullName: String,
    phone: String,
    email: String,
    pass: String,
    branch: String
) {
    // A blank business id falls back to the fixed default id, so the agent always gets one.
    val targetBizId = businessId.ifBlank { "default_biz_001" }
    model.authRepository.createAgentByAdmin(adminId, targetBizId, fullName, phone, email, pass, branch)
        .onSuccess { agent ->
            model._operationMessage.value = "Field Agent '${agent.fullName}' created successfully! Phone: ${agent.phone}"
        }
        .onFailure { ex ->
            model._operationMessage.value = "Agent creation failed: ${ex.localizedMessage}"
        }
}
