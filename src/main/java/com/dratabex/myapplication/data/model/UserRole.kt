/*
 * Lists the account roles; fromMap reads legacy ADMIN as BUSINESS_ADMIN.
 */
package com.dratabex.myapplication.data.model

enum class UserRole {
    PLATFORM_OWNER,
    BUSINESS_ADMIN,
    ADMIN,
    AGENT,
    CUSTOMER
}
