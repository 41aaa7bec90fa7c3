/*
 * Renders one tracker card in a lazy list by wrapping a Material 3 card around a content object
 * built from the values this class was constructed with. The class stores its constructor
 * arguments and forwards them in the same order when invoked, so the card's behaviour lives in the
 * content it delegates to. Shared state travels as Compose state holders owned by the caller, so a
 * change one side writes is seen by the other on recomposition. The companion holds small read and
 * write helpers over such holders, plus a reopen request that updates the requested-sheet set
 * before notifying the callback.
 */
package com.dratabex.myapplication.ui.agent

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dratabex.myapplication.data.model.ContributionSheet
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.data.model.CustomerAccount
import com.dratabex.myapplication.data.model.Loan
import com.dratabex.myapplication.data.model.UserAccount
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// The tracker card item; it holds the captured state for the contribution spreadsheet
// content. It keeps the captured values and a few small helpers that read and
// write the account switcher, new account and reopen request state.
internal class ContributionSpreadsheetTrackerCard(
    private val isCustomer: Boolean,
    private val sheet: ContributionSheet,
    private val customer: Customer,
    private val customerAllLoans: List<Loan>,
    private val loans: List<Loan>,
    private val loanBalance: Double,
    private val showCustomerFullProfileModal: MutableState<Boolean>,
    private val selectedAccount: CustomerAccount?,
    private val allTimeCustomerSheets: List<ContributionSheet>,
    private val customerAccounts: List<CustomerAccount>,
    private val onSelectAccount: (CustomerAccount) -> Unit,
    private val onCreateNewCustomerAccount: (Customer, String, String, Double, Int, Int) -> Unit,
    private val agentId: String,
    private val currentYear: MutableIntState,
    private val currentMonth: MutableIntState,
    private val showTopNetBalanceDetailModal: MutableState<Boolean>,
    private val overallNetBalance: Double,
    private val quickSaveAmountInput: MutableState<String>,
    private val showQuickSaveModal: MutableState<Boolean>,
    private val showLoanHistoryModal: MutableState<Boolean>,
    private val repayAmountInput: MutableState<String>,
    private val repaySourceMethod: MutableIntState,
    private val showRepayLoanModal: MutableState<Boolean>,
    private val recentRepaidLoanAmount: Double,
    private val enterAmount: MutableState<String>,
    private val confirmAmount: MutableState<String>,
    private val customRateInput: MutableState<String>,
    private val showRecordDepositDialog: MutableState<Boolean>,
    private val showNetBalanceBreakdownModal: MutableState<Boolean>,
    private val currentUser: UserAccount,
    private val onRequestReopenTracker: (ContributionSheet, Customer, String) -> Unit,
    private val showTrackerSelectorMenu: MutableState<Boolean>,
    private val showCloseConfirmationDialog: MutableState<Boolean>,
    private val showReopenConfirmationDialog: MutableState<Boolean>,
    private val requestedReopenSheetIds: MutableState<Set<String>>,
    private val isAdmin: Boolean,
    private val showApplicationOptionsDialog: MutableState<Boolean>,
    private val deleteAmountInput: MutableState<String>,
    private val showDeleteContributionModal: MutableState<Boolean>,
) {

    // The LazyColumn item of the screen: the tracker card.
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Fills the width with 8dp of vertical padding, so two stacked cards end up 16dp apart.
        Card(
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            shape = RoundedCornerShape(16.dp)
        ) {
            // Arguments are passed by position, and many share a type (several
            // MutableState<Boolean> flags, several MutableState<String> inputs). Swapping two of
            // them would still compile but wire a dialog flag or input to the wrong control, so
            // this order must match the parameter order ContributionSpreadsheetCardContent
            // expects. The trailing this is the card's column scope from the content lambda, not
            // this class.
            ContributionSpreadsheetCardContent(
                isCustomer, sheet, customer, customerAllLoans, loans, loanBalance, showCustomerFullProfileModal,
                selectedAccount, allTimeCustomerSheets, customerAccounts, onSelectAccount, onCreateNewCustomerAccount,
                agentId, currentYear, currentMonth, showTopNetBalanceDetailModal, overallNetBalance, quickSaveAmountInput,
                showQuickSaveModal, showLoanHistoryModal, repayAmountInput, repaySourceMethod, showRepayLoanModal,
                recentRepaidLoanAmount, enterAmount, confirmAmount, customRateInput, showRecordDepositDialog,
                showNetBalanceBreakdownModal, currentUser, onRequestReopenTracker, showTrackerSelectorMenu,
                showCloseConfirmationDialog, showReopenConfirmationDialog, requestedReopenSheetIds, isAdmin,
                showApplicationOptionsDialog, deleteAmountInput, showDeleteContributionModal
            )(this)
        }
    }

    // The helpers take the state holder as an argument rather than keeping it, so they act on
    // whatever holder the caller passes and hold no state of their own.
    companion object {
        private fun isAccountSwitcherMenuShown(showAccountSwitcherMenu: MutableState<Boolean>): Boolean =
            showAccountSwitcherMenu.value

        /**
         * Assigning the flag notifies Compose, so any composable that read it recomposes to show
         * or hide the switcher menu.
         */
        internal fun setAccountSwitcherMenuShown(showAccountSwitcherMenu: MutableState<Boolean>, shown: Boolean) {
            showAccountSwitcherMenu.value = shown
        }

        private fun isCreateNewAccountDialogShown(showCreateNewAccountDialog: MutableState<Boolean>): Boolean =
            showCreateNewAccountDialog.value

        internal fun setCreateNewAccountDialogShown(showCreateNewAccountDialog: MutableState<Boolean>, shown: Boolean) {
            showCreateNewAccountDialog.value = shown
        }

        /**
         * Reading the title during composition subscribes the caller to later edits of the field.
         */
        internal fun getNewAccountTitleInput(newAccountTitleInput: MutableState<String>): String =
            newAccountTitleInput.value

        internal fun setNewAccountTitleInput(newAccountTitleInput: MutableState<String>, title: String) {
            newAccountTitleInput.value = title
        }

        // Marks the sheet as requested and sends the reopen request once.
        private fun requestReopen(
            isReopenRequested: Boolean,
            sheet: ContributionSheet,
            onRequestReopenTracker: (ContributionSheet, Customer, String) -> Unit,
            customer: Customer,
            agentId: String,
            requestedReopenSheetIds: MutableState<Set<String>>,
        ) {
            // The caller decides whether the sheet is already requested. When it is, nothing
            // happens, so a repeated tap neither re-adds the id nor calls the callback again.
            if (!isReopenRequested) {
                // A new set is assigned instead of mutating the old one, because a state holder
                // only notifies when its value is replaced. For example, {"s1"} plus "s2" gives a
                // fresh {"s1","s2"}. Adding an id that is already present leaves the contents
                // unchanged.
                requestedReopenSheetIds.value = requestedReopenSheetIds.value + sheet.id
                // The id is recorded before the callback runs, so the set already shows the
                // request while the callback executes.
                onRequestReopenTracker(sheet, customer, agentId)
            }
        }
    }
}
