/*
 * Wraps Compose state holders in one-line private functions, so each value is read or written
 * through a named call instead of `.value`, `.intValue` or `.longValue`. Holders typed as
 * read-only `State` (selected agent, the customer, loan, transaction and sheet lists, search query
 * and filters, scroll-to-top flag) get only a reader. Holders typed as `MutableState`,
 * `MutableIntState` or `MutableLongState` get a matching writer. No function keeps anything of its
 * own: the caller owns every holder and passes it in on each call, so a reader and its writer
 * share state only through that argument.
 */
package com.dratabex.myapplication.ui.admin

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.dratabex.myapplication.data.model.ContributionSheet
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.data.model.Loan
import com.dratabex.myapplication.data.model.TransactionRecord
import com.dratabex.myapplication.data.model.UserAccount
import com.dratabex.myapplication.ui.agent.CustomerAdvancedFilter
import com.dratabex.myapplication.ui.agent.CustomerQuickFilter
import com.dratabex.myapplication.ui.agent.DateRangePreset

// Read/write accessors for the state holders backing AgentDetailScreen.
private fun readSelectedAgent(selectedAgent: State<UserAccount?>): UserAccount? = selectedAgent.value

/**
 * The list readers hand back whatever list the holder currently holds, with no copying or
 * filtering, and an empty list comes back empty.
 */
private fun readAllCustomers(allCustomers: State<List<Customer>>): List<Customer> = allCustomers.value

private fun readAllLoans(allLoans: State<List<Loan>>): List<Loan> = allLoans.value

private fun readAllTransactions(allTransactions: State<List<TransactionRecord>>): List<TransactionRecord> = allTransactions.value

private fun readAllSheets(allSheets: State<List<ContributionSheet>>): List<ContributionSheet> = allSheets.value

/**
 * `MutableIntState` keeps the tab as a primitive `Int`; `writeSelectedTab` stores any `Int`,
 * negative or past the last tab, without a bounds check.
 */
private fun readSelectedTab(selectedTab: MutableIntState): Int = selectedTab.intValue

private fun writeSelectedTab(selectedTab: MutableIntState, value: Int) {
    selectedTab.intValue = value
}

/**
 * The title is nullable, and `writePeriodDialogTitle` passes null straight through to the holder.
 */
private fun readPeriodDialogTitle(state: MutableState<String?>): String? = state.value

private fun writePeriodDialogTitle(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * This preset holder is nullable, unlike the charges preset further down, so a reader must handle
 * null here.
 */
private fun readPeriodDialogPreset(state: MutableState<DateRangePreset?>): DateRangePreset? = state.value

private fun writePeriodDialogPreset(state: MutableState<DateRangePreset?>, value: DateRangePreset?) {
    state.value = value
}

/**
 * Each Boolean writer assigns unconditionally, so writing the value already held is allowed and
 * needs no prior read.
 */
private fun readShowAgentChargesFullPage(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowAgentChargesFullPage(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The search, quick-filter and advanced-filter readers take plain `State`, so nothing in this file
 * can change them.
 */
private fun readSearchQuery(state: State<String>): String = state.value

private fun readSelectedQuickFilter(state: State<CustomerQuickFilter>): CustomerQuickFilter = state.value

/**
 * The set is returned as held, and an empty set comes back as empty.
 */
private fun readSelectedAdvancedFilters(state: State<Set<CustomerAdvancedFilter>>): Set<CustomerAdvancedFilter> = state.value

private fun readShowAdvancedFilterModal(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowAdvancedFilterModal(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Only a reader exists for the scroll-to-top flag, because its holder is typed as read-only
 * `State`.
 */
private fun readShowScrollToTop(state: State<Boolean>): Boolean = state.value

private fun readShowAgentFullProfileModal(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowAgentFullProfileModal(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowAdminAgentSettingsModal(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowAdminAgentSettingsModal(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The charges preset holder is non-null, so `readSelectedChargesDatePreset` always yields a
 * `DateRangePreset`.
 */
private fun readSelectedChargesDatePreset(state: MutableState<DateRangePreset>): DateRangePreset = state.value

private fun writeSelectedChargesDatePreset(state: MutableState<DateRangePreset>, value: DateRangePreset) {
    state.value = value
}

private fun readShowChargesDateFilterModal(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowChargesDateFilterModal(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The custom start is a `Long` millis value; its writer is independent of the end writer, so
 * nothing here keeps start at or before end.
 */
private fun readChargesCustomStartDateMillis(state: MutableLongState): Long = state.longValue

private fun writeChargesCustomStartDateMillis(state: MutableLongState, value: Long) {
    state.longValue = value
}

/**
 * A start of 2000 and an end of 1000 would both be stored unchanged, because these functions do no
 * ordering.
 */
private fun readChargesCustomEndDateMillis(state: MutableLongState): Long = state.longValue

private fun writeChargesCustomEndDateMillis(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun readShowChargesCustomDateRangePickerDialog(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowChargesCustomDateRangePickerDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The refund sheet is nullable, and writing null stores null in place of any sheet held before.
 */
private fun readSelectedSheetForRefund(state: MutableState<ContributionSheet?>): ContributionSheet? = state.value

private fun writeSelectedSheetForRefund(state: MutableState<ContributionSheet?>, value: ContributionSheet?) {
    state.value = value
}

private fun readShowPayoutBreakdownModal(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowPayoutBreakdownModal(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowLoanBreakdownModal(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowLoanBreakdownModal(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The progress flag and the success-popup flag are separate holders, and these functions never tie
 * one to the other.
 */
private fun readIsResettingAgentPassProgress(state: MutableState<Boolean>): Boolean = state.value

private fun writeIsResettingAgentPassProgress(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowAgentPassResetSuccessPopup(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowAgentPassResetSuccessPopup(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The reset target name is nullable, unlike the edit inputs below, which are non-null strings.
 */
private fun readResetAgentTargetName(state: MutableState<String?>): String? = state.value

private fun writeResetAgentTargetName(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * The edit-input writers store any string as given, including an empty one, with no trimming or
 * validation.
 */
private fun readEditAgentNameInput(state: MutableState<String>): String = state.value

private fun writeEditAgentNameInput(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readEditAgentPhoneInput(state: MutableState<String>): String = state.value

private fun writeEditAgentPhoneInput(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readEditAgentBranchInput(state: MutableState<String>): String = state.value

private fun writeEditAgentBranchInput(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * The new password and its confirmation live in separate holders, and nothing here compares them.
 */
private fun readNewAgentPassInput(state: MutableState<String>): String = state.value

private fun writeNewAgentPassInput(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readShowConfirmDeleteAgentDialog(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowConfirmDeleteAgentDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The current and new password visibility flags are independent, so toggling one leaves the other
 * unchanged.
 */
private fun readIsCurrentPassVisible(state: MutableState<Boolean>): Boolean = state.value

private fun writeIsCurrentPassVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readIsNewPassVisible(state: MutableState<Boolean>): Boolean = state.value

private fun writeIsNewPassVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * `writeConfirmAgentPassInput` stores the confirmation text as given, the same as the other input
 * writers.
 */
private fun readConfirmAgentPassInput(state: MutableState<String>): String = state.value

private fun writeConfirmAgentPassInput(state: MutableState<String>, value: String) {
    state.value = value
}
