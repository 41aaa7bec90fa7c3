/*
 * Renders the agent's customer list: the view model's customers and active-month sheets are
 * collected as Compose state, and a header shows the count above a lazy list of cards keyed by
 * customer id. Each card's click handler is built by SelectCustomerAction from the view model, the
 * customer and the calendar year and month read during composition. The list state and coroutine
 * scope are shared with ScrollToTopFab, which fades in once the list has scrolled a few items
 * down.
 */
package com.dratabex.myapplication.ui.agent

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dratabex.myapplication.data.model.Customer
import java.util.Calendar

/** All of the agent's customers; a tap opens the customer's contribution sheet for this month. */
@Composable
fun CustomerListScreen(
    viewModel: AgentViewModel,
    onCustomerSelected: (Customer) -> Unit,
    onRegisterCustomer: () -> Unit,
    onBack: () -> Unit
) {
    // customers is unwrapped by delegation, so each new emission recomposes this screen, while
    // activeMonthSheets stays a State object and is handed down unread.
    val customers by viewModel.customers.collectAsState()
    val activeMonthSheets = viewModel.activeMonthSheets.collectAsState()
    val customersListState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    // derivedStateOf recomposes the FAB only when the boolean flips, not on every scroll step; the
    // button appears once item index 3 (the fourth customer) reaches the top.
    val showScrollToTop by remember { derivedStateOf { customersListState.firstVisibleItemIndex > 2 } }

    // Read again on every recomposition in the device's default time zone; Calendar.MONTH is
    // zero-based, so March gives 2 and month becomes 3.
    val cal = Calendar.getInstance()
    val year = cal.get(Calendar.YEAR)
    val month = cal.get(Calendar.MONTH) + 1

    Scaffold(
        floatingActionButton = {
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The scroll-to-top button sits above the register button, 10dp apart, and slides
                // in and out with showScrollToTop.
                AnimatedVisibility(visible = showScrollToTop) {
                    ScrollToTopFab(coroutineScope, customersListState)(this)
                }
                ExtendedFloatingActionButton(onClick = onRegisterCustomer) { Text("Register Customer") }
            }
        }
    ) { paddingValues ->
        Column(modifier = Modifier.fillMaxSize().padding(paddingValues).padding(horizontal = 16.dp)) {
            Spacer(modifier = Modifier.statusBarsPadding())
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
                Text(
                    "Customers (${customers.size})",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
            // The empty message is drawn above the LazyColumn, which still composes with zero
            // items.
            if (customers.isEmpty()) {
                Text("No customers yet.", color = MaterialTheme.colorScheme.outline)
            }
            LazyColumn(
                state = customersListState,
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Keys must be unique within a LazyColumn, so two customers sharing an id would
                // throw; the !! below throws NullPointerException if keyAt gives null for an
                // index.
                val keyAt = CustomerListItemKey({ (it as Customer).id }, customers)
                items(
                    count = customers.size,
                    key = { index -> keyAt(index)!! },
                    contentType = CustomerListItemContentType(CustomerListDefaultContentType.INSTANCE, customers)
                ) { index ->
                    val customer = customers[index]
                    // The click handler captures year and month from this composition, so a tap
                    // uses the date read at the last recomposition.
                    Card(
                        onClick = SelectCustomerAction(viewModel, customer, year, month, onCustomerSelected),
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // The State object itself is passed rather than its value, so reading the
                        // sheets happens inside the card content.
                        CustomerListCardContent(customer, activeMonthSheets)
                    }
                }
            }
        }
    }
}
