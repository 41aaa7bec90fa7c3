/*
 * Customer holds one saver's profile, bank, login and contribution fields, and turns its rates
 * into naira text for display. It also converts to and from a string-keyed map. dailyRatesDisplay
 * reads the customer's own activeRates. getLastTransactionAccountRatesDisplay instead reads the
 * ContributionSheet list it is given. toMap and fromMap use the same key names, so a customer
 * written by one is read back by the other, with fromMap filling defaults for missing or mistyped
 * entries.
 */
package com.dratabex.myapplication.data.model

import java.util.Locale

/**
 * Every field has a default, so a Customer can be built with any subset of them; registrationDate
 * defaults to the moment the object is built.
 */
data class Customer(
    val id: String = "",
    val businessId: String = "default_biz_001",
    val agentId: String = "",
    val agentName: String = "",
    val accountNumber: String = "",
    val fullName: String = "",
    val phone: String = "",
    val email: String = "",
    val address: String = "",
    val bankName: String = "",
    val bankAccountNumber: String = "",
    val bankAccountName: String = "",
    val bankDetails: String = "",
    val password: String = "",
    val dailyContributionAmount: Double = 0.0,
    val activeRates: List<Double> = emptyList(),
    val registrationDate: Long = System.currentTimeMillis(),
    val lastContributionTimestamp: Long = 0L,
    val isActive: Boolean = true,
    val loginActivationStatus: String = "NOT_ACTIVATED",
    val authUid: String = ""
) {
    val dailyRatesDisplay: String
        get() {
            // Zero and negative rates are dropped, then duplicates removed and the rest ordered,
            // e.g. [500.0, 0.0, 200.0, 500.0] becomes [200.0, 500.0].
            val rates = activeRates.filter { it > 0.0 }.distinct().sorted()
            if (rates.isEmpty()) {
                // With no positive rate, the single dailyContributionAmount is shown instead;
                // "%,.0f" with Locale.US rounds to a whole number with comma grouping, so 1500.0
                // shows as "₦1,500".
                return if (dailyContributionAmount > 0.0) {
                    "₦${String.format(Locale.US, "%,.0f", dailyContributionAmount)}"
                } else {
                    "₦0"
                }
            }
            // Two or more rates are joined with a comma, e.g. "₦200, ₦500".
            return rates.joinToString(", ") { "₦${String.format(Locale.US, "%,.0f", it)}" }
        }

    /**
     * Rates come from whichever account the customer's most recently updated sheet belongs to, not
     * from activeRates.
     */
    fun getLastTransactionAccountRatesDisplay(sheets: List<ContributionSheet>): String {
        val allCustSheets = sheets.filter { it.customerId == this.id }
        // A customer with no sheets gets the same fallback as dailyRatesDisplay.
        if (allCustSheets.isEmpty()) {
            return if (dailyContributionAmount > 0.0) {
                "₦${String.format(Locale.US, "%,.0f", dailyContributionAmount)}"
            } else {
                "₦0"
            }
        }

        // The first sheet with the largest lastUpdated wins; the list is non-empty here, so the
        // null check always passes.
        val lastTouchedSheet = allCustSheets.maxByOrNull { it.lastUpdated }
        if (lastTouchedSheet != null) {
            val targetAccId = lastTouchedSheet.accountId
            // With no target account, fall back to sheets of the first ("_1") account
            val openSheetsInAccount = allCustSheets.filter {
                // A sheet counts only if it is active and its dailyRate is positive; inactive
                // sheets in the target account are ignored.
                val isOpen = it.isActive && it.dailyRate > 0.0 && (it.accountId == targetAccId || (targetAccId.isBlank() && it.accountId.endsWith("_1")))
                isOpen
            }
            
            val rates = openSheetsInAccount.map { it.dailyRate }.filter { it > 0.0 }.distinct().sorted()
            if (rates.isNotEmpty()) {
                return rates.joinToString(", ") { "₦${String.format(Locale.US, "%,.0f", it)}" }
            }
        }
        // Unlike the no-sheets case, this path does not fall back to dailyContributionAmount.
        return "₦0"
    }

    val formattedBankDetails: String
        get() = if (bankName.isBlank() && bankAccountNumber.isBlank() && bankAccountName.isBlank()) {
            bankDetails
        } else {
            // Blank parts are skipped, so a missing bank name gives "0123456789 • Name" without an
            // empty separator.
            listOf(bankName, bankAccountNumber, bankAccountName)
                .filter { it.isNotBlank() }
                .joinToString(" • ")
        }

    /**
     * Every constructor field, id included, is written under its own name, matching the keys
     * fromMap reads.
     */
    fun toMap(): Map<String, Any> {
        return mapOf(
            "id" to id,
            "businessId" to businessId,
            "agentId" to agentId,
            "agentName" to agentName,
            "accountNumber" to accountNumber,
            "fullName" to fullName,
            "phone" to phone,
            "email" to email,
            "address" to address,
            "bankName" to bankName,
            "bankAccountNumber" to bankAccountNumber,
            "bankAccountName" to bankAccountName,
            "bankDetails" to bankDetails,
            "password" to password,
            "dailyContributionAmount" to dailyContributionAmount,
            "activeRates" to activeRates,
            "registrationDate" to registrationDate,
            "lastContributionTimestamp" to lastContributionTimestamp,
            "isActive" to isActive,
            "loginActivationStatus" to loginActivationStatus,
            "authUid" to authUid
        )
    }

    companion object {
        fun fromMap(id: String, map: Map<String, Any?>): Customer {
            // Any Number is accepted and non-numeric entries are dropped, so [500, "x", 200.5]
            // becomes [500.0, 200.5]; a missing or non-list value gives an empty list.
            val parsedRates = ((map["activeRates"] as? List<*>) ?: emptyList<Any?>()).mapNotNull {
                (it as? Number)?.toDouble()
            }

            val parsedDailyAmount = (map["dailyContributionAmount"] as? Number)?.toDouble() ?: 0.0

            // Missing or wrongly typed entries fall back to the constructor defaults, and a
            // missing registrationDate becomes the time of parsing.
            return Customer(
                id = id,
                businessId = map["businessId"] as? String ?: "default_biz_001",
                agentId = map["agentId"] as? String ?: "",
                agentName = map["agentName"] as? String ?: "",
                accountNumber = map["accountNumber"] as? String ?: "",
                fullName = map["fullName"] as? String ?: "",
                phone = map["phone"] as? String ?: "",
                email = map["email"] as? String ?: "",
                address = map["address"] as? String ?: "",
                bankName = map["bankName"] as? String ?: "",
                bankAccountNumber = map["bankAccountNumber"] as? String ?: "",
                bankAccountName = map["bankAccountName"] as? String ?: "",
                bankDetails = map["bankDetails"] as? String ?: "",
                password = map["password"] as? String ?: "",
                dailyContributionAmount = parsedDailyAmount,
                activeRates = parsedRates,
                registrationDate = (map["registrationDate"] as? Number)?.toLong() ?: System.currentTimeMillis(),
                lastContributionTimestamp = (map["lastContributionTimestamp"] as? Number)?.toLong() ?: 0L,
                isActive = (map["isActive"] as? Boolean) ?: true,
                loginActivationStatus = map["loginActivationStatus"] as? String ?: "NOT_ACTIVATED",
                authUid = map["authUid"] as? String ?: ""
            )
        }
    }
}
