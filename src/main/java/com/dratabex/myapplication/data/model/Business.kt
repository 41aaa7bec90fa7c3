package com.dratabex.myapplication.data.model

/** A tenant business, stored in the businesses collection. */
data class Business(
    val id: String = "",
    val businessName: String = "",
    val businessPhone: String = "",
    val businessEmail: String = "",
    val businessStatus: String = "active",
    val createdBy: String = "",
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L
) {
    companion object {
        fun fromMap(id: String, map: Map<String, Any>): Business = Business(
            id = id,
            businessName = map["businessName"] as? String ?: "",
            businessPhone = map["businessPhone"] as? String ?: "",
            businessEmail = map["businessEmail"] as? String ?: "",
            businessStatus = map["businessStatus"] as? String ?: "active",
            createdBy = map["createdBy"] as? String ?: "",
            createdAt = (map["createdAt"] as? Number)?.toLong() ?: 0L,
            updatedAt = (map["updatedAt"] as? Number)?.toLong() ?: 0L
        )
    }
}
