/*
 * Holds the app's screen route names as compile-time string constants that can be compared to one
 * another.
 */
package com.dratabex.myapplication.ui.navigation

/**
 * Every value here is distinct, so each name maps to exactly one route string.
 */
object Screen {
    const val Login = "login"
    const val LoginCustomerTab = "login_customer_tab"
    const val MainContainer = "main_container"
    const val CustomerLogin = "customer_login"
    const val CustomerActivate = "customer_activate"
    const val BusinessPending = "business_pending"
    const val BusinessSuspended = "business_suspended"
    const val AgentDetail = "agent_detail"
    const val AgentLoans = "agent_loans"
    const val RegisterCustomer = "register_customer"
    const val CustomerList = "customer_list"
    const val ContributionSpreadsheet = "contribution_spreadsheet"
    const val VerifyEmail = "verify_email"
}
