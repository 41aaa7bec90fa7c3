/*
 * Holds one money transaction for a business's customer and converts it to and from a string-keyed
 * map whose keys match the field names. fromMap gives any missing or wrongly typed entry the
 * constructor's own default.
 */
package com.dratabex.myapplication.data.model

data class TransactionRecord(
    val id: String = "",
    val businessId: String = "default_biz_001",
    val type: TransactionType = TransactionType.CONTRIBUTION,
    val customerId: String = "",
    val customerName: String = "",
    val customerPhone: String = "",
    val agentId: String = "",
    val amount: Double = 0.0,
    val dayNumber: Int? = null,
    val month: Int = 1,
    val year: Int = 2025,
    val timestamp: Long = System.currentTimeMillis(),
    val note: String = "",
    val isSmsSent: Boolean = false,
    val isPrinted: Boolean = false,
    val sheetId: String = ""
) {
    /**
     * The type is stored by its enum name so fromMap can rebuild it with valueOf. The id is
     * written here too, but fromMap takes id as a parameter and ignores this copy.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "id" to id,
        "businessId" to businessId,
        "type" to type.name,
        "customerId" to customerId,
        "customerName" to customerName,
        "customerPhone" to customerPhone,
        "agentId" to agentId,
        "amount" to amount,
        "dayNumber" to dayNumber,
        "month" to month,
        "year" to year,
        "timestamp" to timestamp,
        "note" to note,
        "isSmsSent" to isSmsSent,
        "isPrinted" to isPrinted,
        "sheetId" to sheetId
    )

    companion object {
        // Numbers are read as Number and then narrowed, so a stored Long 3 for month becomes Int 3
        // and an Int amount of 50 becomes 50.0. dayNumber alone stays null when absent, and a
        // missing timestamp takes the time of reading.
        fun fromMap(id: String, map: Map<String, Any?>): TransactionRecord {
            return TransactionRecord(
                id = id,
                businessId = map["businessId"] as? String ?: "default_biz_001",
                type = try { TransactionType.valueOf(map["type"] as? String ?: "CONTRIBUTION") } catch (_: Exception) { TransactionType.CONTRIBUTION },
                customerId = map["customerId"] as? String ?: "",
                customerName = map["customerName"] as? String ?: "",
                customerPhone = map["customerPhone"] as? String ?: "",
                agentId = map["agentId"] as? String ?: "",
                amount = (map["amount"] as? Number)?.toDouble() ?: 0.0,
                dayNumber = (map["dayNumber"] as? Number)?.toInt(),
                month = (map["month"] as? Number)?.toInt() ?: 1,
                year = (map["year"] as? Number)?.toInt() ?: 2025,
                timestamp = (map["timestamp"] as? Number)?.toLong() ?: System.currentTimeMillis(),
                note = map["note"] as? String ?: "",
                isSmsSent = map["isSmsSent"] as? Boolean ?: false,
                isPrinted = map["isPrinted"] as? Boolean ?: false,
                sheetId = map["sheetId"] as? String ?: ""
            )
        }
    }
}
