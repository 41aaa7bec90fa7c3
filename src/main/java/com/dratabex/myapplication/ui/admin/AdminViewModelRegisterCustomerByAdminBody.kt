package com.dratabex.myapplication.ui.admin

import com.dratabex.myapplication.data.model.Customer

internal suspend fun AdminViewModel.registerCustomerByAdminBody(businessId: String, assignedAgentId: String, assignedAgentName: String, fullName: String, phone: String, address: String, bankName: String, bankAccountNumber: String, bankAccountName: String, dailyRate: Double, onSuccess: (Customer) -> Unit) {
    // A blank or whitespace-only id falls back to "default_biz_001".
    val targetBizId = businessId.ifBlank { "default_biz_001" }
    val newCustomer = Customer(
        businessId = targetBizId,
        assignedAgentId = assignedAgentId,
        assignedAgentName = assignedAgentName,
        fullName = fullName,
        phoneNumber = phone,
        homeAddress = address,
        bankName = bankName,
        bankAccountNumber = bankAccountNumber,
        bankAccountName = bankAccountName,
        dailyRate = dailyRate
    )
    // The callback receives the Customer the repository returns, not newCustomer, and runs only on
    // success. On failure only the message is set.
    customerRepository.registerCustomer(newCustomer).onSuccess { registeredDoc ->
        _operationMessage.value = "Customer registered successfully!"
        onSuccess(registeredDoc)
    }.onFailure { e ->
        _operationMessage.value = "Customer registration failed: ${e.localizedMessage}"
    }
}
