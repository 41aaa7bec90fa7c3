/*
 * Holds the platform-wide configuration record and converts it to and from a string-keyed map for
 * storage. toMap writes each property under a key equal to its name. fromMap reads those keys back
 * with safe casts and falls back to defaults, so a missing or wrongly typed entry never throws.
 * The id is passed to fromMap separately rather than read from the map.
 */
package com.dratabex.myapplication.data.model

/**
 * Every parameter has a default, so a bare constructor call yields a complete record; lastUpdated
 * is stamped with the current epoch milliseconds at construction time.
 */
data class PlatformSettings(
    val id: String = "global",
    val platformName: String = "SavEase",
    val platformVersion: String = "2.1.0",
    val supportEmail: String = "support@platform.example",
    val platformDescription: String = "SavEase — Multi-Tenant Daily Contribution Collection & Loan Platform",

    // Registration controls
    val isRegistrationOpen: Boolean = true,
    val registrationRequiresApproval: Boolean = true,

    // Default business status
    val defaultBusinessStatus: String = "pending",

    // Activation code settings
    val activationCodeValidityHours: Int = 24,
    val maxActivationAttemptsDaily: Int = 5,
    val lockoutDurationMinutes: Int = 15,

    // Currency
    val currencySymbol: String = "₦",

    // Environment label
    val environmentMode: String = "Production",

    // Audit
    val lastUpdated: Long = System.currentTimeMillis(),
    val updatedByUid: String = ""
) {
    /**
     * The keys must stay identical to the ones fromMap reads; renaming one here alone makes that
     * field silently revert to its default on the next read.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "id" to id,
        "platformName" to platformName,
        "platformVersion" to platformVersion,
        "supportEmail" to supportEmail,
        "platformDescription" to platformDescription,
        "isRegistrationOpen" to isRegistrationOpen,
        "registrationRequiresApproval" to registrationRequiresApproval,
        "defaultBusinessStatus" to defaultBusinessStatus,
        "activationCodeValidityHours" to activationCodeValidityHours,
        "maxActivationAttemptsDaily" to maxActivationAttemptsDaily,
        "lockoutDurationMinutes" to lockoutDurationMinutes,
        "currencySymbol" to currencySymbol,
        "environmentMode" to environmentMode,
        "lastUpdated" to lastUpdated,
        "updatedByUid" to updatedByUid
    )

    companion object {
        // Numbers are cast to Number before conversion, so a stored Long 24 or Double 24.0 both
        // become Int 24, while 24.7 truncates to 24. A missing lastUpdated becomes the read time,
        // not the write time. The fallbacks repeat the constructor defaults and must be kept in
        // step with them.
        fun fromMap(id: String, map: Map<String, Any?>): PlatformSettings = PlatformSettings(
            id = id,
            platformName = map["platformName"] as? String ?: "SavEase",
            platformVersion = map["platformVersion"] as? String ?: "2.1.0",
            supportEmail = map["supportEmail"] as? String ?: "support@platform.example",
            platformDescription = map["platformDescription"] as? String ?: "SavEase — Multi-Tenant Daily Contribution Collection & Loan Platform",
            isRegistrationOpen = map["isRegistrationOpen"] as? Boolean ?: true,
            registrationRequiresApproval = map["registrationRequiresApproval"] as? Boolean ?: true,
            defaultBusinessStatus = map["defaultBusinessStatus"] as? String ?: "pending",
            activationCodeValidityHours = (map["activationCodeValidityHours"] as? Number)?.toInt() ?: 24,
            maxActivationAttemptsDaily = (map["maxActivationAttemptsDaily"] as? Number)?.toInt() ?: 5,
            lockoutDurationMinutes = (map["lockoutDurationMinutes"] as? Number)?.toInt() ?: 15,
            currencySymbol = map["currencySymbol"] as? String ?: "₦",
            environmentMode = map["environmentMode"] as? String ?: "Production",
            lastUpdated = (map["lastUpdated"] as? Number)?.toLong() ?: System.currentTimeMillis(),
            updatedByUid = map["updatedByUid"] as? String ?: ""
        )
    }
}
