/*
 * Shows one role's transaction records, newest first, with a type filter. TransactionsScreen picks
 * the admin, customer or agent state from the three view models by the user's role and starts a
 * one-time load. It then filters the records through matchesTypeCategory and sorts them by
 * timestamp. Each row is drawn by TransactionRow, which takes its tag text and colour from
 * statusTagFor. Clicking a row passes the record's customer, or null if none is found, to
 * SelectCustomerAction. The filter code sits in remembered state that the dropdown sets, and a
 * floating button scrolls back to the top once the first row has scrolled off.
 */
package com.dratabex.myapplication.ui.transactions

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.data.model.TransactionRecord
import com.dratabex.myapplication.data.model.TransactionType
import com.dratabex.myapplication.data.model.UserAccount
import com.dratabex.myapplication.data.model.UserRole
import com.dratabex.myapplication.ui.admin.AdminViewModel
import com.dratabex.myapplication.ui.agent.AgentViewModel
import com.dratabex.myapplication.ui.customer.CustomerViewModel
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun TransactionsScreen(
    currentUser: UserAccount,
    adminViewModel: AdminViewModel,
    agentViewModel: AgentViewModel,
    onNavigateToContribution: (Customer) -> Unit,
    customerViewModel: CustomerViewModel = viewModel()
) {
    // BUSINESS_ADMIN is handled exactly like ADMIN; any role other than these two and CUSTOMER
    // falls through to the agent branches below.
    val isAdmin = currentUser.role == UserRole.ADMIN || currentUser.role == UserRole.BUSINESS_ADMIN
    val isCustomer = currentUser.role == UserRole.CUSTOMER

    // All six flows are collected whatever the role, so a change in any of them recomposes the
    // screen, though only one role's pair is shown.
    val adminTransactions by adminViewModel.allTransactions.collectAsState()
    val agentTransactions by agentViewModel.agentAllTransactions.collectAsState()
    val customerTransactions by customerViewModel.transactions.collectAsState()
    val adminCustomers by adminViewModel.allCustomers.collectAsState()
    val agentCustomers by agentViewModel.customers.collectAsState()
    val customerProfile by customerViewModel.customerProfile.collectAsState()

    // Loads the role's data only when no other screen has loaded it yet.
    LaunchedEffect(currentUser) {
        when {
            // An empty list counts as not loaded, so a business with no transactions at all is
            // loaded again each time this effect starts.
            isAdmin -> if (adminViewModel.allTransactions.value.isEmpty()) adminViewModel.loadAdminData(currentUser.businessId)
            // The customer branch tests the profile instead of the list, so a customer with a
            // loaded profile but no transactions is not reloaded.
            isCustomer -> if (customerViewModel.customerProfile.value == null) customerViewModel.loadCustomerDataForUser(currentUser.uid)
            else -> if (agentViewModel.agentAllTransactions.value.isEmpty()) agentViewModel.loadAgentData(currentUser.uid)
        }
    }

    // This filter code is shared with FilterIconContent and TypeFilterMenuContent, and 0 makes
    // matchesTypeCategory keep every record. Because it is held by remember, it goes back to 0
    // when the screen leaves composition.
    val selectedTypeCategory = remember { mutableIntStateOf(0) }
    val showTypeFilterMenu = remember { mutableStateOf(false) }
    // The list state is hoisted here so the floating button can both read the first visible index
    // and scroll the list.
    val txListState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()

    val roleTransactions = if (isAdmin) adminTransactions else if (isCustomer) customerTransactions else agentTransactions
    // A customer's list holds at most their own profile, wrapped so that each row can use the same
    // find as the other roles. While the profile is null, every row click gets a null customer.
    val customers = if (isAdmin) adminCustomers else if (isCustomer) listOfNotNull(customerProfile) else agentCustomers
    val typeCode = selectedTypeCategory.intValue
    // The result is keyed on the records and the code, so filtering and sorting rerun only when
    // one of them changes, not when the list scrolls. sortedByDescending is stable, so records
    // with equal timestamps keep their source order.
    val transactions = remember(roleTransactions, typeCode) {
        roleTransactions.filter { matchesTypeCategory(it, typeCode) }.sortedByDescending { it.timestamp }
    }

    Scaffold(
        floatingActionButton = {
            if (txListState.firstVisibleItemIndex > 0) {
                // The button exists only while firstVisibleItemIndex is above 0, and reading that
                // index here recomposes the slot as the list scrolls. Scrolling suspends, so it is
                // launched in the scope remembered with this composition.
                FloatingActionButton(onClick = { coroutineScope.launch { scrollTransactionsToTop(txListState) } }) {
                    Icon(Icons.Default.KeyboardArrowUp, contentDescription = "Scroll to top")
                }
            }
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp)
        ) {
            // Inserts blank space as tall as the status bar above the header.
            Spacer(modifier = Modifier.statusBarsPadding())
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column {
                    Text("Transactions", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    // Counts the filtered records, so the number shown changes with the filter.
                    Text("${transactions.size} records", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
                }
                Box {
                    // FilterIconContent returns a composable that is invoked at once. The
                    // DropdownMenu below is anchored to this Box.
                    IconButton(onClick = { showTypeFilterMenu.value = true }, content = { FilterIconContent(selectedTypeCategory)() })
                    // The menu content gets both states, so it can change the filter code and
                    // close the menu. `this` passes on the menu's ColumnScope.
                    DropdownMenu(
                        expanded = showTypeFilterMenu.value,
                        onDismissRequest = { showTypeFilterMenu.value = false },
                        content = { TypeFilterMenuContent(selectedTypeCategory, showTypeFilterMenu)(this) }
                    )
                }
            }

            // The message replaces the list both when nothing has loaded and when the filter
            // removes every record.
            if (transactions.isEmpty()) {
                Text("No transactions found.", modifier = Modifier.padding(vertical = 24.dp), color = MaterialTheme.colorScheme.outline)
            } else {
                // The bottom padding lets the last row scroll clear of the floating button.
                LazyColumn(
                    state = txListState,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    contentPadding = PaddingValues(bottom = 80.dp)
                ) {
                    // ItemKeyAt takes each row's key from the record id, so rows keep their state
                    // when the filter or sort moves them, and ids must be unique in the list.
                    // NullContentType returns null for every item, so all rows share one content
                    // type.
                    items(
                        count = transactions.size,
                        key = ItemKeyAt({ (it as TransactionRecord).id }, transactions),
                        contentType = ItemContentTypeAt(NullContentType, transactions)
                    ) { index ->
                        val tx = transactions[index]
                        // The customer is found by customerId each time the row composes. A record
                        // whose customer is missing from the list gives SelectCustomerAction a
                        // null customer.
                        TransactionRow(tx, SelectCustomerAction(customers.find { it.id == tx.customerId }, agentViewModel, onNavigateToContribution))
                    }
                }
            }
        }
    }
}

/**
 * Maps the type filter menu's codes onto the app's transaction types: 0 shows all, 10 (the
 * Transactions header) cash movements, 7 (the Settlements header) repayments and charges.
 */
internal fun matchesTypeCategory(tx: TransactionRecord, code: Int): Boolean = when (code) {
    // Zero amounts are left out, so closures and reopenings of these types drop away, while
    // negative amounts stay in.
    10 -> tx.type in setOf(TransactionType.CONTRIBUTION, TransactionType.WITHDRAWAL, TransactionType.LOAN_DISBURSEMENT) && tx.amount != 0.0
    // Codes 1 and 2 require a positive amount, so a negative CONTRIBUTION appears under neither of
    // them.
    1 -> (tx.type == TransactionType.WITHDRAWAL || tx.type == TransactionType.LOAN_DISBURSEMENT) && tx.amount > 0
    2 -> tx.type == TransactionType.CONTRIBUTION && tx.amount > 0
    3 -> tx.amount == 0.0 // closures and reopenings: status changes without money
    4 -> tx.type == TransactionType.CHARGES_DEDUCTION
    5 -> tx.type == TransactionType.CHARGES_REFUND
    // Keeps any type with a negative amount.
    6 -> tx.amount < 0
    7 -> tx.type in setOf(TransactionType.LOAN_REPAYMENT, TransactionType.CHARGES_DEDUCTION, TransactionType.CHARGES_REFUND)
    // Codes 8 and 11 split LOAN_REPAYMENT by the note test in isRepaidFromSavings, so between them
    // they cover every repayment.
    8 -> tx.type == TransactionType.LOAN_REPAYMENT && !isRepaidFromSavings(tx)
    9 -> tx.type == TransactionType.CHARGES_DEDUCTION || tx.type == TransactionType.CHARGES_REFUND
    // Codes not listed here, 0 among them, reach the else branch and keep every record.
    11 -> tx.type == TransactionType.LOAN_REPAYMENT && isRepaidFromSavings(tx)
    else -> true
}

/**
 * This is a case-insensitive substring test on the note, so a repayment whose note contains
 * neither phrase counts as not repaid from savings.
 */
private fun isRepaidFromSavings(tx: TransactionRecord) =
    tx.note.contains("Net Balance", ignoreCase = true) || tx.note.contains("Auto loan repayment", ignoreCase = true)

/** Tag text and whether the record credits the customer's savings. */
private fun statusTagFor(tx: TransactionRecord): Pair<String, Boolean> = when (tx.type) {
    // The when lists every TransactionType without an else, so a new type will not compile until
    // it gets a tag here. A negative contribution is tagged REVERSAL and drawn as a debit.
    TransactionType.CONTRIBUTION -> if (tx.amount < 0) "REVERSAL" to false else "DEPOSIT" to true
    TransactionType.LOAN_REPAYMENT -> "REPAYMENT" to true
    // Zero-amount records carry status changes: a zero LOAN_DISBURSEMENT is tagged REOPENED and a
    // zero WITHDRAWAL is tagged CLOSED. TransactionRow's isClosure tests the same zero WITHDRAWAL.
    TransactionType.LOAN_DISBURSEMENT -> if (tx.amount == 0.0) "REOPENED" to true else "LOAN" to false
    TransactionType.WITHDRAWAL -> if (tx.amount == 0.0) "CLOSED" to false else "PAYOUT" to false
    TransactionType.CHARGES_DEDUCTION -> "CHARGES" to false
    TransactionType.CHARGES_REFUND -> "REFUND" to true
}

@Composable
private fun TransactionRow(tx: TransactionRecord, onClick: () -> Unit) {
    val statusTag = statusTagFor(tx)
    // The pair's Boolean sets the colour of both the amount and the tag. Credits get the fixed
    // colour and all other records get the theme's error colour.
    val tagColor = if (statusTag.second) Color(0xFF2E7D32) else MaterialTheme.colorScheme.error
    val isClosure = tx.type == TransactionType.WITHDRAWAL && tx.amount == 0.0
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives this column the width the amount column leaves, so a long note
            // wraps instead of pushing the amount off the row.
            Column(modifier = Modifier.weight(1f)) {
                // A blank name shows the word Customer instead.
                Text(tx.customerName.ifBlank { "Customer" }, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                if (tx.note.isNotBlank()) {
                    Text(tx.note, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
                }
                // The timestamp is read as epoch milliseconds. Locale.US keeps month names and
                // AM/PM in English on any device, while the time zone is the device default.
                Text(
                    SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US).format(Date(tx.timestamp)),
                    color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                // %,.2f adds comma grouping and two decimals, so 1500.0 shows as ₦1,500.00. A
                // negative amount keeps its sign after the symbol, so -500.0 shows as ₦-500.00.
                Text(
                    "₦${String.format(Locale.US, "%,.2f", tx.amount)}",
                    color = tagColor,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(modifier = Modifier.height(4.dp))
                // The tag background is the tag colour at 12% opacity.
                Surface(shape = RoundedCornerShape(8.dp), color = tagColor.copy(alpha = 0.12f)) {
                    StatusTagText(statusTag, tagColor)
                }
                // Only closures get a second label. PermanentCloseLabel is told whether the note
                // contains "Permanently", ignoring case.
                if (isClosure) {
                    Spacer(modifier = Modifier.height(4.dp))
                    Surface(shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.surface) {
                        PermanentCloseLabel(tx.note.contains("Permanently", ignoreCase = true))
                    }
                }
            }
        }
    }
}
