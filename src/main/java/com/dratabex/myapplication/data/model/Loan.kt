/*
 * Holds one loan or request record and converts it to and from a string-keyed map. toMap writes
 * each field under its own name, with status stored as its enum name. fromMap rebuilds the record
 * from such a map plus a separately supplied id, and falls back to the constructor defaults for
 * any missing or wrongly typed value. Numbers are read through Number, so a stored Long, Int or
 * Double fits any numeric field.
 */
package com.dratabex.myapplication.data.model

/**
 * Withdrawal and sheet-reopen requests reuse this shape, marked by isWithdrawal or
 * isReopenRequest. totalRepayable and amountRepaid are kept as given, and nothing here derives
 * them from principal and rate. requestTimestamp defaults to the moment of construction.
 */
data class Loan(
    val id: String = "",
    val businessId: String = "default_biz_001",
    val customerId: String = "",
    val customerName: String = "",
    val agentId: String = "",
    val principalAmount: Double = 0.0,       // Amount to disburse
    val interestRatePercent: Double = 0.0,   // e.g., 20.0 (%)
    val totalRepayable: Double = 0.0,        // Principal + interest
    val amountRepaid: Double = 0.0,          // Amount repaid by customer
    val durationDays: Int = 30,              // repayment duration in days
    val status: LoanStatus = LoanStatus.PENDING,
    
    // Feature flags
    val isWithdrawal: Boolean = false,       // Withdrawal request
    val isReopenRequest: Boolean = false,    // Sheet reopen request
    
    // Sheet reopen target info
    val targetSheetId: String = "",          // Sheet ID being unlocked (if reopen request)
    val targetSheetTitle: String = "",       // Display title of targeted sheet
    
    val requestedByAgentId: String = "",
    val approvedByAdminId: String = "",
    val requestTimestamp: Long = System.currentTimeMillis(),
    val approvalTimestamp: Long = 0,
    val disbursementTimestamp: Long = 0
) {
    /**
     * Zero for withdrawal or reopen requests whatever the amounts; otherwise the unpaid amount,
     * clamped so an overpayment reads as zero, e.g. 1200 repayable with 500 repaid gives 700, with
     * 1300 repaid gives 0.
     */
    val remainingBalance: Double
        get() = if (isWithdrawal || isReopenRequest) 0.0 else (totalRepayable - amountRepaid).coerceAtLeast(0.0)

    /**
     * The "id" entry is written, but fromMap takes the id as its own argument and ignores this
     * key.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "id" to id,
        "businessId" to businessId,
        "customerId" to customerId,
        "customerName" to customerName,
        "agentId" to agentId,
        "principalAmount" to principalAmount,
        "interestRatePercent" to interestRatePercent,
        "totalRepayable" to totalRepayable,
        "amountRepaid" to amountRepaid,
        "durationDays" to durationDays,
        "status" to status.name,
        "isWithdrawal" to isWithdrawal,
        "isReopenRequest" to isReopenRequest,
        "targetSheetId" to targetSheetId,
        "targetSheetTitle" to targetSheetTitle,
        "requestedByAgentId" to requestedByAgentId,
        "approvedByAdminId" to approvedByAdminId,
        "requestTimestamp" to requestTimestamp,
        "approvalTimestamp" to approvalTimestamp,
        "disbursementTimestamp" to disbursementTimestamp
    )

    companion object {
        // A missing requestTimestamp becomes the time of reading, while the other two timestamps
        // default to 0.
        fun fromMap(id: String, map: Map<String, Any>): Loan {
            return Loan(
                id = id,
                businessId = map["businessId"] as? String ?: "default_biz_001",
                customerId = map["customerId"] as? String ?: "",
                customerName = map["customerName"] as? String ?: "",
                agentId = map["agentId"] as? String ?: "",
                principalAmount = (map["principalAmount"] as? Number)?.toDouble() ?: 0.0,
                interestRatePercent = (map["interestRatePercent"] as? Number)?.toDouble() ?: 0.0,
                totalRepayable = (map["totalRepayable"] as? Number)?.toDouble() ?: 0.0,
                amountRepaid = (map["amountRepaid"] as? Number)?.toDouble() ?: 0.0,
                durationDays = (map["durationDays"] as? Number)?.toInt() ?: 30,
                status = try {
                    // A missing or non-string status becomes "PENDING"; valueOf is case-sensitive,
                    // so an unknown or lower-case name throws and is caught below.
                    LoanStatus.valueOf(map["status"] as? String ?: "PENDING")
                } catch (e: Exception) {
                    // An unreadable status falls back to PENDING instead of failing the whole
                    // record.
                    LoanStatus.PENDING
                },
                isWithdrawal = map["isWithdrawal"] as? Boolean ?: false,
                isReopenRequest = map["isReopenRequest"] as? Boolean ?: false,
                targetSheetId = map["targetSheetId"] as? String ?: "",
                targetSheetTitle = map["targetSheetTitle"] as? String ?: "",
                requestedByAgentId = map["requestedByAgentId"] as? String ?: "",
                approvedByAdminId = map["approvedByAdminId"] as? String ?: "",
                requestTimestamp = (map["requestTimestamp"] as? Number)?.toLong() ?: System.currentTimeMillis(),
                approvalTimestamp = (map["approvalTimestamp"] as? Number)?.toLong() ?: 0L,
                disbursementTimestamp = (map["disbursementTimestamp"] as? Number)?.toLong() ?: 0L
            )
        }
    }
}
