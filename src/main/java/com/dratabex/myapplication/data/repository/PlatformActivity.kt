package com.dratabex.myapplication.data.repository

/** A single event in the platform-wide activity feed. */
data class PlatformActivity(
    val id: String = "",
    val title: String = "",
    val description: String = "",
    val timestamp: Long = System.currentTimeMillis(),
    val type: String = "REGISTRATION",
    val relatedBusinessId: String = ""
)
