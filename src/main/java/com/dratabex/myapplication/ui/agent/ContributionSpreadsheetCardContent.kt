package com.dratabex.myapplication.ui.agent

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.dratabex.myapplication.data.model.ContributionSheet
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.data.model.CustomerAccount
import com.dratabex.myapplication.data.model.Loan
import com.dratabex.myapplication.data.model.LoanStatus
import com.dratabex.myapplication.data.model.UserAccount
import com.dratabex.myapplication.data.model.UserRole

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Card content of the customer spreadsheet screen: the header with the account switcher,
// the balance figures, the loan summary, the reopen and close actions, and the monthly day grid.
internal class ContributionSpreadsheetCardContent(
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
    private val showDeleteContributionModal: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        cardScope: ColumnScope
    ) {
        Column(
            modifier = Modifier.padding(14.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Surface(
                            onClick = { showCustomerFullProfileModal.value = true },
                            modifier = Modifier.size(34.dp),
                            shape = RoundedCornerShape(10.dp),
                            color = MaterialTheme.colorScheme.primaryContainer,
                            border = BorderStroke(
                                1.5.dp,
                                MaterialTheme.colorScheme.primary.copy(
                                    alpha = 0.4f
                                )
                            ),
                            shadowElevation = 2.dp
                        ) {
                            Icon(
                                imageVector = Icons.Default.Person,
                                contentDescription = "Customer profile",
                                modifier = Modifier.padding(6.dp),
                                tint = MaterialTheme.colorScheme.primary
                            )
                        }
                        Spacer(modifier = Modifier.width(10.dp))
                        Column {
                            Text(
                                text = customer.fullName,
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                            Spacer(modifier = Modifier.height(3.dp))

                            // These flags are local to this composition. They are not among the
                            // hoisted states passed in, so they reset when this content leaves the
                            // screen.
                            val showAccountSwitcherMenu = remember { mutableStateOf(false) }
                            val showCreateNewAccountDialog = remember { mutableStateOf(false) }
                            // With no selected account, a placeholder titled "Main Account"
                            // supplies the label. It matches a listed account in the menu only if
                            // CustomerAccount equality says so.
                            val activeAcc = selectedAccount ?: CustomerAccount(
                                accountTitle = "Main Account"
                            )

                            // The badge shows at most the first four characters of the trimmed
                            // title. Shorter titles show whole, and a blank title gives an empty
                            // badge.
                            val accFourLetters = activeAcc.accountTitle.trim().take(4)

                            Box(contentAlignment = Alignment.TopStart) {
                                Surface(
                                    onClick = { showAccountSwitcherMenu.value = true },
                                    shape = RoundedCornerShape(6.dp),
                                    color = MaterialTheme.colorScheme.primaryContainer,
                                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.3f))
                                ) {
                                    Text(
                                        text = accFourLetters,
                                    )
                                }

                                if (showAccountSwitcherMenu.value) {
                                    // Grand total net balance across all of the customer's sheets
                                    val grandTotalAllAccountsNetBal = remember(allTimeCustomerSheets) {
                                        allTimeCustomerSheets.sumOf { it.calculateMonthlyPayoutSavings() }
                                    }

                                    AlertDialog(
                                        onDismissRequest = { showAccountSwitcherMenu.value = false },
                                        confirmButton = {},
                                        text = {
                                            ContributionSpreadsheetAccountContent(
                                                customerAccounts,
                                                grandTotalAllAccountsNetBal,
                                                activeAcc,
                                                allTimeCustomerSheets,
                                                onSelectAccount,
                                                showAccountSwitcherMenu,
                                                showCreateNewAccountDialog
                                            )
                                        },
                                        title = { Text("${customer.fullName} Accounts") }
                                    )
                                }
                            }

                            if (showCreateNewAccountDialog.value) {
                                // Remembered inside the condition, so the typed title is dropped
                                // whenever the dialog closes and the next opening starts empty.
                                val newAccountTitleInput = remember { mutableStateOf("") }
                                // Create stays disabled while the title is blank. The title is
                                // passed on as typed, without trimming.
                                val isAccountValid = newAccountTitleInput.value.isNotBlank()
                                AlertDialog(
                                    onDismissRequest = { showCreateNewAccountDialog.value = false },
                                    title = { Text("Create New Account") },
                                    text = {
                                        Column {
                                            Text(
                                                text = "New account for ${customer.fullName}"
                                            )
                                            OutlinedTextField(
                                                value = newAccountTitleInput.value,
                                                onValueChange = { newAccountTitleInput.value = it },
                                                label = { Text("Account Title") },
                                                singleLine = true
                                            )
                                        }
                                    },
                                    confirmButton = {
                                        Button(
                                            onClick = {
                                                onCreateNewCustomerAccount(
                                                    customer,
                                                    newAccountTitleInput.value,
                                                    agentId,
                                                    0.0,
                                                    currentYear.intValue,
                                                    currentMonth.intValue
                                                )
                                                showCreateNewAccountDialog.value = false
                                            },
                                            enabled = isAccountValid
                                        ) { Text("Create") }
                                    },
                                    dismissButton = {
                                        Button(onClick = { showCreateNewAccountDialog.value = false }) { Text("Cancel") }
                                    }
                                )
                            }
                        }
                    }
                }

                Spacer(modifier = Modifier.width(10.dp))

                Column(horizontalAlignment = Alignment.End) {
                    Row(
                        modifier = Modifier.clickable { showTopNetBalanceDetailModal.value = true },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = "Net Balance",
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelSmall
                        )
                        Spacer(modifier = Modifier.width(2.dp))
                        Icon(
                            imageVector = Icons.Default.ChevronRight,
                            contentDescription = "View Complete Net Balance Audit",
                            modifier = Modifier.size(16.dp),
                            tint = MaterialTheme.colorScheme.primary
                        )
                    }
                    Row(
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Locale.US with "%,.2f" gives comma grouping and two decimals; for
                        // example -2500.0 shows as "₦-2,500.00". A negative balance switches to
                        // the error colour.
                        Text(
                            text = "₦${
                                String.format(Locale.US, "%,.2f", overallNetBalance)
                            }",
                            color = if (overallNetBalance < 0) {
                                MaterialTheme.colorScheme.error
                            } else {
                                MaterialTheme.colorScheme.primary
                            },
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium
                        )
                        // Quick save is offered only to non-customers, and the amount field is
                        // cleared before the modal opens.
                        if (!isCustomer) {
                            Spacer(modifier = Modifier.width(6.dp))
                            Surface(
                                onClick = {
                                    quickSaveAmountInput.value = ""
                                    showQuickSaveModal.value = true
                                },
                                shape = RoundedCornerShape(5.dp),
                                color = MaterialTheme.colorScheme.primary,
                                contentColor = Color.White
                            ) {
                                Text(
                                    text = "Save",
                                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                    style = MaterialTheme.typography.labelSmall,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        text = "Daily Rate: ₦${
                            String.format(
                                Locale.US,
                                "%,.2f",
                                sheet.dailyRate
                            )
                        }",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }

            // The bank card appears if any one bank field has text, and each line inside it is
            // shown only when its own field is non-blank.
            if (customer.bankName.isNotBlank() ||
                customer.bankAccountNumber.isNotBlank() ||
                customer.bankAccountName.isNotBlank() ||
                customer.bankDetails.isNotBlank()
            ) {
                Spacer(modifier = Modifier.height(10.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.5f),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.2f))
                ) {
                    Column(modifier = Modifier.padding(10.dp)) {
                        Text(
                            text = "Bank Details",
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.primary
                        )
                        if (customer.bankName.isNotBlank()) {
                            Text(text = customer.bankName, style = MaterialTheme.typography.bodySmall)
                        }
                        if (customer.bankAccountNumber.isNotBlank()) {
                            Text(text = customer.bankAccountNumber, style = MaterialTheme.typography.bodySmall)
                        }
                        if (customer.bankAccountName.isNotBlank()) {
                            Text(text = customer.bankAccountName, style = MaterialTheme.typography.bodySmall)
                        }
                        if (customer.bankDetails.isNotBlank()) {
                            Text(text = customer.bankDetails, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }

            // Withdrawals and reopen requests are stored as Loan entries, so they are excluded
            // here. customerAllLoans is taken as already belonging to this customer, while loans
            // is filtered by customer id.
            val hasLoanRecords = remember(customerAllLoans, loans, customer) {
                customerAllLoans.any { !it.isWithdrawal && !it.isReopenRequest } ||
                        loans.any { it.customerId == customer.id && !it.isWithdrawal && !it.isReopenRequest }
            }

            // The loan section appears while money is owed or when real loan history exists, so
            // History stays reachable after full repayment.
            if (loanBalance > 0.0 || hasLoanRecords) {
                HorizontalDivider(
                    modifier = Modifier.padding(vertical = 10.dp),
                    color = MaterialTheme.colorScheme.outlineVariant
                )
                if (loanBalance > 0.0) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp),
                        color = MaterialTheme.colorScheme.errorContainer,
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.error.copy(alpha = 0.3f))
                    ) {
                        Row(
                            modifier = Modifier.padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = "Outstanding Loan",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.error
                                )
                                Text(
                                    text = "₦${String.format(Locale.US, "%,.2f", loanBalance)}",
                                    style = MaterialTheme.typography.titleMedium,
                                    fontWeight = FontWeight.Bold,
                                    color = MaterialTheme.colorScheme.error
                                )
                            }
                            // History opens the same modal whether or not a balance is
                            // outstanding.
                            TextButton(onClick = { showLoanHistoryModal.value = true }) {
                                Text("History")
                            }
                            // Only customers can start a repayment. The amount and source method
                            // are reset to empty and 0 each time the modal opens.
                            if (isCustomer) {
                                Button(
                                    onClick = {
                                        repayAmountInput.value = ""
                                        repaySourceMethod.intValue = 0
                                        showRepayLoanModal.value = true
                                    }
                                ) {
                                    Text("Repay")
                                }
                            }
                        }
                    }
                } else {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp),
                        color = Color(0xFF2E7D32).copy(alpha = 0.12f),
                        border = BorderStroke(1.dp, Color(0xFF2E7D32).copy(alpha = 0.3f))
                    ) {
                        Row(
                            modifier = Modifier.padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = "No Outstanding Loan",
                                    style = MaterialTheme.typography.labelSmall,
                                    fontWeight = FontWeight.Bold,
                                    color = Color(0xFF2E7D32)
                                )
                                // The last repayment line is shown only for a positive amount.
                                if (recentRepaidLoanAmount > 0.0) {
                                    Text(
                                        text = "Last repaid: ₦${String.format(Locale.US, "%,.2f", recentRepaidLoanAmount)}",
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                            }
                            TextButton(onClick = { showLoanHistoryModal.value = true }) {
                                Text("History")
                            }
                        }
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(10.dp))

        // Recording deposits is limited to non-customers. The button stays visible on a closed
        // sheet but is disabled and relabelled.
        if (!isCustomer) {
            Button(
                onClick = {
                    if (sheet.isActive) {
                        enterAmount.value = ""
                        confirmAmount.value = ""
                        // Double.toString is used here, so a rate of 500.0 is prefilled as
                        // "500.0", not in the grouped format shown in the header.
                        customRateInput.value = if (sheet.dailyRate > 0.0) sheet.dailyRate.toString() else ""
                        showRecordDepositDialog.value = true
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp),
                enabled = sheet.isActive,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    disabledContainerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.35f),
                    disabledContentColor = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.6f)
                )
            ) {
                Text(
                    text = if (sheet.isActive) "Record Deposit" else "Tracker Closed",
                    fontWeight = FontWeight.Bold
                )
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Months run 1..12. Going back from January wraps to December and lowers the year by
            // one.
            IconButton(onClick = {
                if (currentMonth.intValue == 1) {
                    currentMonth.intValue = 12
                    currentYear.intValue--
                } else {
                    currentMonth.intValue--
                }
            }) {
                Icon(
                    Icons.Default.ChevronLeft,
                    contentDescription = null
                )
            }
            Text(
                "${getMonthName(currentMonth.intValue)} ${currentYear.intValue}",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            // Going forward from December wraps to January and raises the year by one.
            IconButton(onClick = {
                if (currentMonth.intValue == 12) {
                    currentMonth.intValue = 1
                    currentYear.intValue++
                } else {
                    currentMonth.intValue++
                }
            }) {
                Icon(
                    Icons.Default.ChevronRight,
                    contentDescription = null
                )
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        // Total and Balance are taken from the sheet being shown. The header's net balance is the
        // separate overallNetBalance.
        val currentSheetTotal = sheet.calculateMonthlyTotal()
        val currentSheetBalance = sheet.calculateMonthlyPayoutSavings()
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            BalanceStatCard(
                label = "Total",
                amount = currentSheetTotal,
                modifier = Modifier.weight(1f),
                amountColor = MaterialTheme.colorScheme.primary
            )
            BalanceStatCard(
                label = "Balance",
                amount = currentSheetBalance,
                modifier = Modifier.weight(1f),
                amountColor = if (currentSheetBalance < 0.0) {
                    MaterialTheme.colorScheme.error
                } else {
                    Color(0xFF2E7D32)
                },
                showInfo = true,
                onInfoClick = { showNetBalanceBreakdownModal.value = true }
            )
        }
        Spacer(modifier = Modifier.height(16.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Tapping the sheet id opens the tracker selector. The id takes what the button leaves.
            Card(
                modifier = Modifier.weight(1f, fill = false).clickable { showTrackerSelectorMenu.value = true },
                shape = RoundedCornerShape(8.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer
                )
            ) {
                Text(
                    text = sheet.id,
                )
            }

            // Close is offered for any active sheet, with confirmation handled by the dialog flag.
            if (sheet.isActive) {
                OutlinedButton(
                    onClick = { showCloseConfirmationDialog.value = true },
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
                ) {
                    Text("Close")
                }
            } else {
                // Only the ADMIN and BUSINESS_ADMIN roles get a direct Reopen; every other role
                // goes through the request path below.
                if (currentUser.role == UserRole.ADMIN || currentUser.role == UserRole.BUSINESS_ADMIN) {
                    // Admins can reopen a closed tracker after confirmation
                    Button(
                        onClick = { showReopenConfirmationDialog.value = true },
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
                    ) {
                        Text("Reopen")
                    }
                } else {
                    // A permanently closed tracker cannot be reopened by non-admins
                    // Only the exact string "PERMANENT" blocks a request; any other closeType,
                    // including an empty one, allows it.
                    if (sheet.closeType != "PERMANENT") {
                        // A request counts as made if this screen already sent one for the sheet,
                        // or if a pending reopen-request loan targets it. Remembered against all
                        // three inputs so the button state follows either source.
                        val isReopenRequested = remember(
                            requestedReopenSheetIds.value,
                            loans,
                            sheet
                        ) {
                            requestedReopenSheetIds.value.contains(sheet.id) ||
                                    loans.any { it.isReopenRequest && it.targetSheetId == sheet.id && it.status == LoanStatus.PENDING }
                        }
                        OutlinedButton(
                            onClick = {
                                if (!isReopenRequested) {
                                    // The id is recorded before the callback runs, so the button
                                    // disables at once and a second tap cannot send another
                                    // request before the loans list reloads. `+` builds a new set,
                                    // and assigning it is what triggers recomposition.
                                    requestedReopenSheetIds.value = requestedReopenSheetIds.value + sheet.id
                                    onRequestReopenTracker(sheet, customer, agentId)
                                }
                            },
                            enabled = !isReopenRequested,
                            colors = ButtonDefaults.outlinedButtonColors(
                                disabledContentColor = MaterialTheme.colorScheme.outline
                            ),
                            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
                        ) {
                            Text(if (isReopenRequested) "Reopen Requested" else "Request reopen")
                        }
                    } else {
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.5f)
                        ) {
                            Text(
                                text = "Permanently closed",
                            )
                        }
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(6.dp))

        // Start and closed dates
        val startDateStr = sheet.daysDates["1"] ?: SimpleDateFormat(
            "01/MM/yyyy",
            Locale.getDefault()
        ).format(Date(sheet.lastUpdated))
        // A closedTimestamp of 0 or below is treated as never closed, and no closed date is shown.
        val closedDateStr = if (sheet.closedTimestamp > 0) {
            SimpleDateFormat(
                "dd/MM/yyyy",
                Locale.getDefault()
            ).format(Date(sheet.closedTimestamp))
        } else null

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "Start Date: $startDateStr",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodySmall
            )
            // The closed date appears only for inactive sheets that also carry a closing
            // timestamp.
            if (!sheet.isActive && closedDateStr != null) {
                Text(
                    text = "Closed Date: $closedDateStr",
                    color = MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        Spacer(modifier = Modifier.height(8.dp))

        // Scroll the grid to the last marked day
        val gridState = rememberLazyGridState()
        // Finds the last day with a positive amount and turns it into a zero-based grid index
        // clamped to 0..30; with no paid day it falls back to 0. For example, payments on days 3
        // and 17 give index 16.
        val lastMarkedDayIndex = remember(sheet.daysPaid) {
            (1..31).lastOrNull { dayNum ->
                (sheet.daysPaid[dayNum.toString()] ?: 0.0) > 0
            }?.minus(1)?.coerceIn(0, 30) ?: 0
        }

        // Keyed on the index, so the grid animates only when the last paid day changes, not on
        // every recomposition.
        LaunchedEffect(lastMarkedDayIndex) {
            gridState.animateScrollToItem(lastMarkedDayIndex)
        }

        Box(
            modifier = Modifier.height(340.dp),
            contentAlignment = Alignment.TopStart
        ) {
            LazyVerticalGrid(
                columns = GridCells.Fixed(5),
                modifier = Modifier.fillMaxSize(),
                state = gridState,
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The grid always has 31 cells whatever the month; a day with no entry in daysPaid
                // counts as 0.0 and shows as unpaid.
                items(31) { index ->
                    with(ContributionSpreadsheetDayCell(sheet)) { invoke(index) }
                }
            }
        }

        Spacer(modifier = Modifier.height(16.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            Button(
                onClick = { showApplicationOptionsDialog.value = true },
                modifier = Modifier.weight(1f)
            ) {
                Text("Options")
            }

            // Delete is limited to admins. Otherwise a weighted spacer keeps Options at half the
            // row width.
            if (isAdmin) {
                Button(
                    onClick = {
                        deleteAmountInput.value = ""
                        showDeleteContributionModal.value = true
                    },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.errorContainer,
                        contentColor = MaterialTheme.colorScheme.error
                    )
                ) {
                    Text("Delete")
                }
            } else {
                Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
}
