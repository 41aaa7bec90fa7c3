/*
 * Converts a user account to and from a string-keyed map, normalizing its role and business id
 * when reading. toMap writes the stored fields, with the role as its enum name. fromMap rebuilds
 * an account from a map and a document id, falling back to defaults for missing or mistyped
 * values. businessStatus and isEmailVerified are transient and left out of toMap; isEmailVerified
 * comes only from the isVerified argument.
 */
package com.dratabex.myapplication.data.model

import java.util.Locale

data class UserAccount(
    val uid: String = "",
    val email: String = "",
    val fullName: String = "",
    val phone: String = "",
    val role: UserRole = UserRole.AGENT,
    val businessId: String = "",
    val branch: String = "",
    val password: String = "",
    val isActive: Boolean = true,
    @kotlin.jvm.Transient val businessStatus: String = "active",
    @kotlin.jvm.Transient val isEmailVerified: Boolean = false
) {
    fun toMap(): Map<String, Any> = mapOf(
        "uid" to uid,
        "email" to email,
        "fullName" to fullName,
        "phone" to phone,
        "role" to role.name,
        "businessId" to businessId,
        "branch" to branch,
        "password" to password,
        "isActive" to isActive
    )

    companion object {
        fun fromMap(id: String, map: Map<String, Any?>, isVerified: Boolean = false): UserAccount {
            // The trimmed, lowercased email is used only for the business-id check; the returned
            // account keeps the raw stored email.
            val userEmail = (map["email"] as? String ?: "").trim().lowercase(Locale.getDefault())
            val rawRoleStr = (map["role"] as? String ?: "AGENT").trim().uppercase(Locale.getDefault())
            
            // Legacy ADMIN and unknown admin-like roles map to BUSINESS_ADMIN
            val parsedRole = try {
                // valueOf throws on unknown names, which the catch handles; trimming and
                // uppercasing first turns "agent " into AGENT.
                val role = UserRole.valueOf(rawRoleStr)
                if (role == UserRole.ADMIN) UserRole.BUSINESS_ADMIN else role
            } catch (e: Exception) {
                // For example, "SUPERADMIN" becomes BUSINESS_ADMIN and "MANAGER" becomes AGENT.
                if (rawRoleStr.contains("ADMIN")) UserRole.BUSINESS_ADMIN else UserRole.AGENT
            }
            
            val storedBizId = map["businessId"] as? String ?: ""
            // Primary admin accounts always belong to the default business
            val finalBizId = when {
                // This check comes first, so a platform owner gets "global" even if its email
                // matches one of the two hard-coded ones.
                parsedRole == UserRole.PLATFORM_OWNER -> "global"
                userEmail.equals("primary.admin@example.com", ignoreCase = true) || userEmail.equals("primary.admin2@example.com", ignoreCase = true) -> "default_biz_001"
                // A business admin with a blank or default id gets its own id built from the
                // document id, so "u7" becomes "biz_u7".
                parsedRole == UserRole.BUSINESS_ADMIN && (storedBizId.isBlank() || storedBizId == "default_biz_001") -> "biz_${id}"
                else -> storedBizId
            }

            return UserAccount(
                uid = id,
                email = map["email"] as? String ?: "",
                fullName = map["fullName"] as? String ?: "",
                phone = map["phone"] as? String ?: "",
                role = parsedRole,
                businessId = finalBizId,
                branch = map["branch"] as? String ?: "",
                password = map["password"] as? String ?: "",
                isActive = map["isActive"] as? Boolean ?: true,
                isEmailVerified = isVerified
            )
        }
    }
}
