package com.dratabex.myapplication.ui.admin

import com.dratabex.myapplication.data.model.Customer

import kotlinx.coroutines.flow.FlowCollector

class CustomersCollector(
    private val model: AdminViewModel
) : FlowCollector<List<Customer>> {
    /**
     * Each emission replaces the whole customer list held by the model.
     */
    override suspend fun emit(value: List<Customer>) { model._allCustomers.value = value }
}
