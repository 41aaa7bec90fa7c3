package com.dratabex.myapplication.data.model

/** One contribution account of a customer, stored in customer_accounts as acc_<customerId>_<n>. */
data class CustomerAccount(
    val id: String = "",
    val customerId: String = "",
    val accountTitle: String = "",
    val dailyAmount: Double = 0.0
) {
    fun toMap(): Map<String, Any> = mapOf(
        "id" to id,
        "customerId" to customerId,
        "accountTitle" to accountTitle,
        "dailyAmount" to dailyAmount
    )

    companion object {
        fun fromMap(id: String, map: Map<String, Any>): CustomerAccount = CustomerAccount(
            id = id,
            customerId = map["customerId"] as? String ?: "",
            accountTitle = map["accountTitle"] as? String ?: "",
            dailyAmount = (map["dailyAmount"] as? Number)?.toDouble() ?: 0.0
        )
    }
}
