package com.dratabex.myapplication.ui.agent

import android.content.Context

import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.data.service.SmsService

import java.util.Calendar

suspend fun AgentViewModel.registerNewCustomer(
    agentId: String,
    agentName: String,
    fullName: String,
    phone: String,
    address: String,
    bankName: String,
    bankAccountNumber: String,
    bankAccountName: String,
    dailyRate: Double,
    context: Context
) {
            val newCustomer = Customer(
                agentId = agentId,
                agentName = agentName,
                fullName = fullName,
                phone = phone,
                address = address,
                bankName = bankName,
                bankAccountNumber = bankAccountNumber,
                bankAccountName = bankAccountName,
                dailyContributionAmount = dailyRate
            )
            val result = customerRepository.registerCustomer(newCustomer)
            
            // Calendar.MONTH is zero-based, so adding 1 gives 1..12. The values follow the
            // device's default time zone.
            val calendar = Calendar.getInstance()
            val year = calendar.get(Calendar.YEAR)
            val month = calendar.get(Calendar.MONTH) + 1
            
            // The current month is computed even on failure but only used here, to load the new
            // customer's sheet.
            if (result.isSuccess) {
                val savedCustomer = result.getOrThrow()
                selectCustomerAndLoadSheet(savedCustomer, year, month)
                
                _newlyRegisteredCustomer.value = savedCustomer
                _operationMessage.value = "Customer registered successfully!"
                
                // The SMS uses the saved record's fields because the account number was not set on
                // the customer built above.
                val smsService = SmsService(context)
                smsService.sendCustomerRegistrationSms(
                    customerPhone = savedCustomer.phone,
                    fullName = savedCustomer.fullName,
                    accountNumber = savedCustomer.accountNumber,
                    dailyRate = savedCustomer.dailyContributionAmount,
                    agentName = agentName
                )
            } else {
                _operationMessage.value = "Registration failed: ${result.exceptionOrNull()?.localizedMessage}"
            }
}
