/*
 * Models one audit record and converts it to and from a string-keyed map for Firestore storage.
 * toMap writes every field, including id. fromMap restores each field, falling back to the same
 * defaults the constructor uses.
 */
package com.dratabex.myapplication.data.model

/**
 * Defaults let an instance be built with only the fields that are known. The timestamp defaults to
 * the moment of construction.
 */
data class AuditLog(
    val id: String = "",
    val eventType: String = "AUTHENTICATION",
    val actorUid: String = "",
    val actorName: String = "",
    val actorRole: String = "",
    val businessId: String = "default_biz_001",
    val caseId: String = "",
    val action: String = "",
    val targetType: String = "TRANSACTION",
    val affectedId: String = "",
    val beforeValues: String = "",
    val afterValues: String = "",
    val reason: String = "",
    val timestamp: Long = System.currentTimeMillis(),
    val outcome: String = "SUCCESS"
) {
    /**
     * All values are non-null Strings or a Long, so the map fits a Map<String, Any> with no null
     * entries.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "id" to id,
        "eventType" to eventType,
        "actorUid" to actorUid,
        "actorName" to actorName,
        "actorRole" to actorRole,
        "businessId" to businessId,
        "caseId" to caseId,
        "action" to action,
        "targetType" to targetType,
        "affectedId" to affectedId,
        "beforeValues" to beforeValues,
        "afterValues" to afterValues,
        "reason" to reason,
        "timestamp" to timestamp,
        "outcome" to outcome
    )

    companion object {
        // The id comes from the parameter, not from the map. Missing or wrongly typed values fall
        // back to defaults, and any numeric timestamp, such as 1.0E3, is converted with toLong,
        // giving 1000.
        fun fromMap(id: String, map: Map<String, Any?>): AuditLog = AuditLog(
            id = id,
            eventType = map["eventType"] as? String ?: "AUTHENTICATION",
            actorUid = map["actorUid"] as? String ?: "",
            actorName = map["actorName"] as? String ?: "",
            actorRole = map["actorRole"] as? String ?: "",
            businessId = map["businessId"] as? String ?: "default_biz_001",
            caseId = map["caseId"] as? String ?: "",
            action = map["action"] as? String ?: "",
            targetType = map["targetType"] as? String ?: "TRANSACTION",
            affectedId = map["affectedId"] as? String ?: "",
            beforeValues = map["beforeValues"] as? String ?: "",
            afterValues = map["afterValues"] as? String ?: "",
            reason = map["reason"] as? String ?: "",
            timestamp = (map["timestamp"] as? Number)?.toLong() ?: System.currentTimeMillis(),
            outcome = map["outcome"] as? String ?: "SUCCESS"
        )
    }
}
