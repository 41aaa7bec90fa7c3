/*
 * Enumerates advanced customer filter options, including every value of CustomerQuickFilter except
 * ALL.
 */
package com.dratabex.myapplication.ui.agent

enum class CustomerAdvancedFilter {
    NONE, OPEN, OWING, CLOSED, UNPAID, ACTIVE, INACTIVE, UP_TO_DATE, LOAN_CLEARED, NEW_7D, NEW_30D
}
