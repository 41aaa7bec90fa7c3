package com.dratabex.myapplication.ui.agent

/**
 * Quick filter options for customers.
 */
enum class CustomerQuickFilter { ALL, OPEN, OWING, CLOSED, UNPAID }
