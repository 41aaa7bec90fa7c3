package com.dratabex.myapplication.data.model

/** A single contribution sheet, identified by customer and account. */
data class ContributionSheet(
    val id: String = "",                           // Document ID
    val businessId: String = "default_biz_001",
    val customerId: String = "",                   // Customer this sheet belongs to
    val accountId: String = "",                    // Account this sheet uses
    val agentId: String = "",                      // Assigned / managing agent
    val year: Int = 2025,                          // Calendar year
    val month: Int = 1,                            // 1 to 12
    val sheetIndex: Int = 1,                       // Sheet index, starting at 1
    val title: String = "Contribution 1",
    val dailyRate: Double = 0.0,
    
    // Monthly Header Summary values
    val pastSavings: Double = 0.0,
    val activeLoans: Double = 0.0,
    val disbursedSavings: Double = 0.0,
    val chargesDeducted: Double = 0.0,
    val isChargeRefunded: Boolean = false,
    val chargeRefundedTimestamp: Long = 0L,
    
    // 🔪 Slicing status
    val isActive: Boolean = true,
    val closedTimestamp: Long = 0L,
    val closeType: String = "TEMPORARY", // e.g. TEMPORARY
    
    // Per-day records
    val daysPaid: Map<String, Double> = emptyMap(),      // Key: day of month
    val daysPayoutAllocated: Map<String, Double> = emptyMap(), // Payout credited on that day
    val daysDates: Map<String, String> = emptyMap(),    // Key: day of month, value: date text of the payment
    val daysColors: Map<String, Int> = emptyMap(),      // Key: day of month, user selected color int
    val lastUpdated: Long = System.currentTimeMillis()
) {
    // Title-based legacy filtering helper
    fun belongsToAccount(account: CustomerAccount?): Boolean {
        // A null account means no filter, so every sheet passes.
        if (account == null) return true
        if (accountId.isNotBlank() && accountId == account.id) return true
        // An account counts as main when its id ends in "_1" or its title contains "Main" in any
        // case. Sheets with a blank accountId match only such accounts.
        val isMainAcc = account.id.endsWith("_1") || account.accountTitle.contains("Main", ignoreCase = true)
        if (isMainAcc && (accountId.isBlank() || accountId == account.id)) return true
        return false
    }

    /** Charge that actually reduces savings (zero once refunded). */
    fun effectiveChargeDeducted(): Double = if (isChargeRefunded) 0.0 else chargesDeducted

    /** Number of collected days (paid days > 0) */
    fun daysCollectedCount(): Int = daysPaid.values.count { it > 0 }
    
    /** Calculates the total contribution amount for this month (Daily rates collected) */
    fun calculateMonthlyTotal(): Double = daysPaid.values.sum()

    /** Gross collected in this sheet period; does not subtract charges. */
    fun calculateGrossMonthlyTotal(): Double = daysPaid.values.sum()

    /** Monthly savings = past savings - disbursed savings - charges deducted + payout allocated, never below zero */
    fun calculateMonthlyPayoutSavings(): Double {
        val payoutAllocatedTotal = daysPayoutAllocated.values.sum()
        val effectiveCharge = if (isChargeRefunded) 0.0 else chargesDeducted
        // Refunded charges count as zero, and the result is floored at zero. For example, past 500
        // + payout 200 - disbursed 600 - charge 150 gives -50, which becomes 0. With the charge
        // refunded the result is 100.
        return (pastSavings + payoutAllocatedTotal - disbursedSavings - effectiveCharge).coerceAtLeast(0.0)
    }
    
    /**
     * Keys must match the ones fromMap reads, or saved fields come back as defaults.
     */
    fun toMap(): Map<String, Any> {
        return mapOf(
            "id" to id,
            "businessId" to businessId,
            "customerId" to customerId,
            "accountId" to accountId,
            "agentId" to agentId,
            "year" to year,
            "month" to month,
            "sheetIndex" to sheetIndex,
            "title" to title,
            "dailyRate" to dailyRate,
            "pastSavings" to pastSavings,
            "activeLoans" to activeLoans,
            "disbursedSavings" to disbursedSavings,
            "chargesDeducted" to chargesDeducted,
            "isChargeRefunded" to isChargeRefunded,
            "chargeRefundedTimestamp" to chargeRefundedTimestamp,
            "isActive" to isActive,
            "closedTimestamp" to closedTimestamp,
            "closeType" to closeType,
            "daysPaid" to daysPaid,
            "daysPayoutAllocated" to daysPayoutAllocated,
            "daysDates" to daysDates,
            "daysColors" to daysColors,
            "lastUpdated" to lastUpdated
        )
    }
    
    companion object {
        fun fromMap(id: String, map: Map<String, Any>): ContributionSheet {
            val paidValuesRaw = map["daysPaid"] as? Map<String, Any> ?: emptyMap()
            // Stored numbers may come back as integer or floating types, so each goes through
            // Number. Non-numeric entries become 0.0 rather than being dropped, so
            // daysCollectedCount skips them.
            val daysPaidParsed = paidValuesRaw.mapValues { (it.value as? Number)?.toDouble() ?: 0.0 }
            val payoutValuesRaw = map["daysPayoutAllocated"] as? Map<String, Any> ?: emptyMap()
            val payoutAllocatedParsed = payoutValuesRaw.mapValues { (it.value as? Number)?.toDouble() ?: 0.0 }
            val datesValuesRaw = map["daysDates"] as? Map<String, String> ?: emptyMap()
            val colorsValuesRaw = map["daysColors"] as? Map<String, Any> ?: emptyMap()
            // Non-numeric colors become 0, and fractional values are truncated.
            val daysColorsParsed = colorsValuesRaw.mapValues { (it.value as? Number)?.toInt() ?: 0 }

            // Parsed before the title, because the default title uses this index.
            val sheetIdx = (map["sheetIndex"] as? Number)?.toInt() ?: 1
            val title = (map["title"] as? String) ?: "Contribution $sheetIdx"
            // Removes '#' and renames "Trackboard" to "Contribution", so "Trackboard #2" becomes
            // "Contribution 2".
            val cleanTitle = title.replace("#", "").replace("Trackboard", "Contribution").trim()

            // A missing isActive makes only sheet 1 active. A missing lastUpdated takes the load
            // time, not the save time.
            return ContributionSheet(
                id = id,
                businessId = (map["businessId"] as? String) ?: "default_biz_001",
                customerId = (map["customerId"] as? String) ?: "",
                accountId = (map["accountId"] as? String) ?: "",
                agentId = (map["agentId"] as? String) ?: "",
                year = (map["year"] as? Number)?.toInt() ?: 2025,
                month = (map["month"] as? Number)?.toInt() ?: 1,
                sheetIndex = sheetIdx,
                title = cleanTitle,
                dailyRate = (map["dailyRate"] as? Number)?.toDouble() ?: 0.0,
                pastSavings = (map["pastSavings"] as? Number)?.toDouble() ?: 0.0,
                activeLoans = (map["activeLoans"] as? Number)?.toDouble() ?: 0.0,
                disbursedSavings = (map["disbursedSavings"] as? Number)?.toDouble() ?: 0.0,
                chargesDeducted = (map["chargesDeducted"] as? Number)?.toDouble() ?: 0.0,
                isChargeRefunded = (map["isChargeRefunded"] as? Boolean) ?: false,
                chargeRefundedTimestamp = (map["chargeRefundedTimestamp"] as? Number)?.toLong() ?: 0L,
                isActive = (map["isActive"] as? Boolean) ?: (sheetIdx == 1),
                closedTimestamp = (map["closedTimestamp"] as? Number)?.toLong() ?: 0L,
                closeType = (map["closeType"] as? String) ?: "TEMPORARY",
                daysPaid = daysPaidParsed,
                daysPayoutAllocated = payoutAllocatedParsed,
                daysDates = datesValuesRaw,
                daysColors = daysColorsParsed,
                lastUpdated = (map["lastUpdated"] as? Number)?.toLong() ?: System.currentTimeMillis()
            )
        }

        /** Document id of a customer's sheet for one month, e.g. "c1_2025_3". */
        fun buildId(customerId: String, year: Int, month: Int): String = "${customerId}_${year}_$month"
    }
}
