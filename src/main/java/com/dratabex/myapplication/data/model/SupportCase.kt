/*
 * Holds one support case as string fields plus millisecond timestamps and converts it to and from
 * a String-keyed map. toMap writes each property under a key matching its name. fromMap reads
 * those keys back and falls back to the same defaults the constructor uses. As a result, a case
 * written by toMap and read with its own id returns equal field values.
 */
package com.dratabex.myapplication.data.model

/**
 * SupportCase — a support case record.
 */
data class SupportCase(
    val id: String = "",
    val businessId: String = "default_biz_001",

    val category: String = "OTHER",

    val status: String = "OPEN",

    /** ID of the record this case relates to */
    val affectedId: String = "",

    /** Free-text description of the issue */
    val description: String = "",

    // ── Opener
    val openedByUid: String = "",
    val openedByName: String = "",

    // ── Investigation
    val investigationNotes: String = "",
    val proposedCorrection: String = "",

    /** Uid and name of the reviewer */
    val reviewerUid: String = "",
    val reviewerName: String = "",

    // ── Resolution
    val resolutionNotes: String = "",

    // ── Timestamps
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val resolvedAt: Long = 0L
) {
    /**
     * The "id" entry is written here, but fromMap ignores it and takes the id as a separate
     * argument. Timestamps are stored as Long values.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "id"                 to id,
        "businessId"         to businessId,
        "category"           to category,
        "status"             to status,
        "affectedId"         to affectedId,
        "description"        to description,
        "openedByUid"        to openedByUid,
        "openedByName"       to openedByName,
        "investigationNotes" to investigationNotes,
        "proposedCorrection" to proposedCorrection,
        "reviewerUid"        to reviewerUid,
        "reviewerName"       to reviewerName,
        "resolutionNotes"    to resolutionNotes,
        "createdAt"          to createdAt,
        "updatedAt"          to updatedAt,
        "resolvedAt"         to resolvedAt
    )

    companion object {
        // Each value is read with a safe cast, so a wrong type counts as missing. For example, a
        // number stored under "status" yields "OPEN".
        fun fromMap(id: String, map: Map<String, Any?>): SupportCase {
            // Timestamps accept any Number, so an Int or a Double such as 1.5E12 becomes
            // 1500000000000L. A missing createdAt or updatedAt takes the clock time of this call,
            // so two reads of the same incomplete map can differ. A missing resolvedAt stays 0.
            return SupportCase(
                id                 = id,
                businessId         = map["businessId"]         as? String ?: "default_biz_001",
                category           = map["category"]           as? String ?: "OTHER",
                status             = map["status"]             as? String ?: "OPEN",
                affectedId         = map["affectedId"]         as? String ?: "",
                description        = map["description"]        as? String ?: "",
                openedByUid        = map["openedByUid"]        as? String ?: "",
                openedByName       = map["openedByName"]       as? String ?: "",
                investigationNotes = map["investigationNotes"] as? String ?: "",
                proposedCorrection = map["proposedCorrection"] as? String ?: "",
                reviewerUid        = map["reviewerUid"]        as? String ?: "",
                reviewerName       = map["reviewerName"]       as? String ?: "",
                resolutionNotes    = map["resolutionNotes"]    as? String ?: "",
                createdAt          = (map["createdAt"]  as? Number)?.toLong() ?: System.currentTimeMillis(),
                updatedAt          = (map["updatedAt"]  as? Number)?.toLong() ?: System.currentTimeMillis(),
                resolvedAt         = (map["resolvedAt"] as? Number)?.toLong() ?: 0L
            )
        }
    }
}
