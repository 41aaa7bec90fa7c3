/*
 * Holds an agent's screen state as StateFlows and turns UI actions into repository, Firestore, SMS
 * and Bluetooth printer calls. loadAgentData starts one parent job of agent-wide listeners for
 * customers, loans, sheets and transactions. selectCustomerAndLoadSheet starts a second set of
 * per-customer listeners, kept in customerSheetJobs and cancelled when another customer is chosen
 * or the selection is cleared. Write actions run in viewModelScope, often patch the local sheet
 * lists at once, and report their outcome through operationMessage, which the UI resets with
 * clearMessage. Every loan balance here uses the same rule: only approved or disbursed loans
 * count, and withdrawals and reopen requests are left out.
 */
package com.dratabex.myapplication.ui.agent

import android.bluetooth.BluetoothDevice
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.firestore.FirebaseFirestore
import com.dratabex.myapplication.data.model.ContributionSheet
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.data.model.CustomerAccount
import com.dratabex.myapplication.data.model.Loan
import com.dratabex.myapplication.data.model.LoanStatus
import com.dratabex.myapplication.data.model.TransactionRecord
import com.dratabex.myapplication.data.model.TransactionType
import com.dratabex.myapplication.data.repository.ContributionRepository
import com.dratabex.myapplication.data.repository.CustomerRepository
import com.dratabex.myapplication.data.repository.LoanRepository
import com.dratabex.myapplication.data.service.PosPrinterService
import com.dratabex.myapplication.data.service.SmsService
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * The repositories and the printer service default to new instances, so a no-argument constructor
 * works. contributionRepository, posPrinterService and several backing flows are internal, so code
 * anywhere in the module can reach them, for example through the instance handed to
 * AgentTransactionsCollector.
 */
class AgentViewModel(
    private val customerRepository: CustomerRepository = CustomerRepository(),
    internal val contributionRepository: ContributionRepository = ContributionRepository(),
    private val loanRepository: LoanRepository = LoanRepository(),
    internal val posPrinterService: PosPrinterService = PosPrinterService()
) : ViewModel() {

    /**
     * The customer_accounts collection is read, probed and written through this instance directly,
     * not through a repository.
     */
    private val firestore = FirebaseFirestore.getInstance()

    // ── Customers & loans state ──
    private val _customers = MutableStateFlow<List<Customer>>(emptyList())
    /**
     * Filled by the first listener in loadAgentData. disburseLoan looks up its SMS recipient in
     * this list, and updateCustomerInMemory patches entries in it by id.
     */
    val customers: StateFlow<List<Customer>> = _customers.asStateFlow()
    
    private val _loans = MutableStateFlow<List<Loan>>(emptyList())
    /**
     * Holds only loans whose customerId is in the agent's current customer list, and is recomputed
     * whenever either the loan stream or the customer stream emits.
     */
    val loans: StateFlow<List<Loan>> = _loans.asStateFlow()
    
    private val _selectedCustomer = MutableStateFlow<Customer?>(null)
    /**
     * When selectCustomerAndLoadSheet sets this to a customer with a different id, it first
     * empties the sheet, transaction and loan state of the previous customer.
     */
    val selectedCustomer: StateFlow<Customer?> = _selectedCustomer.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    /**
     * The quick filter starts at ALL. The advanced filters start as an empty set, and
     * updateAdvancedFilters replaces the whole set rather than adding to it.
     */
    private val _selectedQuickFilter = MutableStateFlow(CustomerQuickFilter.ALL)
    val selectedQuickFilter: StateFlow<CustomerQuickFilter> = _selectedQuickFilter.asStateFlow()

    private val _selectedAdvancedFilters = MutableStateFlow<Set<CustomerAdvancedFilter>>(emptySet())
    val selectedAdvancedFilters: StateFlow<Set<CustomerAdvancedFilter>> = _selectedAdvancedFilters.asStateFlow()

    fun updateSearchQuery(query: String) {
        // Stores the text exactly as given, with no trimming or case change.
        _searchQuery.value = query
    }

    fun clearSearchQuery() {
        _searchQuery.value = ""
    }

    fun updateQuickFilter(filter: CustomerQuickFilter) {
        _selectedQuickFilter.value = filter
    }

    fun updateAdvancedFilters(filters: Set<CustomerAdvancedFilter>) {
        _selectedAdvancedFilters.value = filters
    }

    private val _newlyRegisteredCustomer = MutableStateFlow<Customer?>(null)
    /**
     * Set after a successful registration and kept until clearNewlyRegisteredCustomer, so the UI
     * can react once and then reset it.
     */
    val newlyRegisteredCustomer: StateFlow<Customer?> = _newlyRegisteredCustomer.asStateFlow()

    internal val _activeSheet = MutableStateFlow<ContributionSheet?>(null)
    /**
     * The sheet that deposit and repayment actions refer to. Actions set it straight from their
     * results. The sheet listener replaces it only when it is null, closed, or belongs to another
     * customer.
     */
    val activeSheet: StateFlow<ContributionSheet?> = _activeSheet.asStateFlow()

    internal val _activeMonthSheets = MutableStateFlow<List<ContributionSheet>>(emptyList())
    /**
     * Sheets of the year and month passed to selectCustomerAndLoadSheet. Local creates, closes and
     * deposits patch this list, so the change shows before the listener emits again.
     */
    val activeMonthSheets: StateFlow<List<ContributionSheet>> = _activeMonthSheets.asStateFlow()

    private val _agentAllSheets = MutableStateFlow<List<ContributionSheet>>(emptyList())
    /**
     * Sheets the agent owns, plus sheets of any of the agent's customers. This is the base for
     * agentPayoutBalance.
     */
    val agentAllSheets: StateFlow<List<ContributionSheet>> = _agentAllSheets.asStateFlow()
    internal val _allTimeCustomerSheets = MutableStateFlow<List<ContributionSheet>>(emptyList())
    /**
     * Every sheet of the selected customer across all months. It is the source for account
     * filtering, payout-balance checks and the next sheet index.
     */
    val allTimeCustomerSheets: StateFlow<List<ContributionSheet>> = _allTimeCustomerSheets.asStateFlow()

    // Current customer loan balance
    private val _customerLoanBalance = MutableStateFlow(0.0)
    /**
     * Sum of remainingBalance over the selected customer's approved or disbursed loans, without
     * withdrawals and reopen requests. The loan listener recomputes it, and so does each repayment
     * path.
     */
    val customerLoanBalance: StateFlow<Double> = _customerLoanBalance.asStateFlow()
    private val _customerAllLoans = MutableStateFlow<List<Loan>>(emptyList())
    /**
     * All loans of the selected customer in any status, including withdrawals. The repayment paths
     * and the delete check read it as a cache.
     */
    val customerAllLoans: StateFlow<List<Loan>> = _customerAllLoans.asStateFlow()

    // Agent's payout balance
    private val _agentPayoutBalance = MutableStateFlow(0.0)
    /**
     * Sum of calculateMonthlyPayoutSavings over agentAllSheets, recomputed on each emission of the
     * sheet listener.
     */
    val agentPayoutBalance: StateFlow<Double> = _agentPayoutBalance.asStateFlow()

    // Agent's loan balance
    private val _agentLoanBalance = MutableStateFlow(0.0)
    /**
     * Uses the same status, withdrawal and reopen filter as the customer balance, applied to every
     * loan of the agent's customers.
     */
    val agentLoanBalance: StateFlow<Double> = _agentLoanBalance.asStateFlow()

    private val _customerTransactions = MutableStateFlow<List<TransactionRecord>>(emptyList())
    /**
     * Mirrors the repository stream for the selected customer. It is emptied on a customer change,
     * on clearing and on logout.
     */
    val customerTransactions: StateFlow<List<TransactionRecord>> = _customerTransactions.asStateFlow()

    internal val _agentAllTransactions = MutableStateFlow<List<TransactionRecord>>(emptyList())
    /**
     * This flow and the collection totals below are internal, so they can be written from outside
     * the class. Within this class, the transaction list is only reset, on logout.
     */
    val agentAllTransactions: StateFlow<List<TransactionRecord>> = _agentAllTransactions.asStateFlow()

    // Collections summary
    internal val _todayAgentCollections = MutableStateFlow(0.0)
    /**
     * The today, week and month totals start at zero. No method of this class assigns them, and
     * clearStateOnLogout leaves them as they are.
     */
    val todayAgentCollections: StateFlow<Double> = _todayAgentCollections.asStateFlow()
    
    internal val _weekAgentCollections = MutableStateFlow(0.0)
    val weekAgentCollections: StateFlow<Double> = _weekAgentCollections.asStateFlow()
    
    internal val _monthAgentCollections = MutableStateFlow(0.0)
    val monthAgentCollections: StateFlow<Double> = _monthAgentCollections.asStateFlow()

    internal val _operationMessage = MutableStateFlow<String?>(null)
    /**
     * A single slot for user feedback. Each action overwrites it with its latest success or
     * failure text, so a quick second action replaces a message not yet shown. clearMessage and
     * logout set it back to null.
     */
    val operationMessage: StateFlow<String?> = _operationMessage.asStateFlow()

    /**
     * Parent of the four agent listeners, so a single cancel stops all of them.
     */
    private var agentDataJob: Job? = null

    /**
     * Starts four child coroutines under one parent job: customers, loans of those customers,
     * sheets, and transactions. Each combine filters again when any of its inputs emits, so a
     * customer newly assigned to the agent brings its loans and sheets along on the next customer
     * emission. getCustomersForAgent is subscribed to separately by three of the listeners.
     */
    fun loadAgentData(agentId: String) {
        // A new load replaces the listeners of the previous one (another agent after a logout).
        agentDataJob?.cancel()
        agentDataJob = viewModelScope.launch {
        launch {
            customerRepository.getCustomersForAgent(agentId).collect { agentCustomers ->
                _customers.value = agentCustomers
            }
        }
        launch {
            // Loans are matched by customer id against the latest customer list. A loan whose
            // customer leaves the agent's list drops out on the next emission.
            combine(loanRepository.getAllLoans(), customerRepository.getCustomersForAgent(agentId)) { allLoans, agentCustomers ->
                val customerIds = agentCustomers.map { it.id }.toSet()
                allLoans.filter { it.customerId in customerIds }
            }.collect { agentLoans ->
                _loans.value = agentLoans
                // Example: a disbursed loan with 5,000 left, an approved loan with 2,000 left, and
                // a disbursed withdrawal with 3,000 left give a balance of 7,000, because the
                // withdrawal is excluded.
                _agentLoanBalance.value = agentLoans
                    .filter { (it.status == LoanStatus.DISBURSED || it.status == LoanStatus.APPROVED) && !it.isWithdrawal && !it.isReopenRequest }
                    .sumOf { it.remainingBalance }
            }
        }
        launch {
            combine(contributionRepository.getAllContributionSheets(), customerRepository.getCustomersForAgent(agentId)) { allSheets, agentCustomers ->
                val customerIds = agentCustomers.map { it.id }.toSet()
                // A sheet is kept if it carries this agentId or if its customer is in the agent's
                // list, so a sheet stamped with another agent still shows for a current customer.
                allSheets.filter { it.agentId == agentId || it.customerId in customerIds }
            }.collect { agentSheets ->
                _agentAllSheets.value = agentSheets
                _agentPayoutBalance.value = agentSheets.sumOf { it.calculateMonthlyPayoutSavings() }
            }
        }
        launch {
            // Runs again whenever agent transactions, any sheet or any customer changes. Each
            // result of agentTransactionsWithCharges goes to an AgentTransactionsCollector built
            // for this view model and agent.
            combine(
                contributionRepository.getTransactionsForAgent(agentId),
                contributionRepository.getAllContributionSheets(),
                customerRepository.getAllCustomers()
            ) { agentTxs, allSheets, allCustomers ->
                agentTransactionsWithCharges(agentTxs, allSheets, allCustomers, agentId)
            }.collect(AgentTransactionsCollector(this@AgentViewModel, agentId))
        }
        }
    }

    // Account State
    private val _customerAccounts = MutableStateFlow<List<CustomerAccount>>(emptyList())
    /**
     * Accounts of the selected customer. When the main account acc_<customerId>_1 has to be
     * created, it is put first in the list.
     */
    val customerAccounts: StateFlow<List<CustomerAccount>> = _customerAccounts.asStateFlow()

    internal val _selectedAccount = MutableStateFlow<CustomerAccount?>(null)
    /**
     * belongsToAccount compares sheets against this account in selectAccount,
     * closeContributionSheet and createNewContributionForCustomer. A null value means no account
     * is chosen.
     */
    val selectedAccount: StateFlow<CustomerAccount?> = _selectedAccount.asStateFlow()

    /**
     * Only changes the local selection. Nothing is written remotely, unlike selectAccount, which
     * also stamps the sheet's timestamp.
     */
    fun selectSheet(sheet: ContributionSheet) {
        _activeSheet.value = sheet
    }

    /**
     * Picks the sheet to show for an account from allTimeCustomerSheets: its active sheet,
     * otherwise its first sheet. If the account has no sheets and a customer is selected, it
     * builds a first sheet for the current month locally. If there is neither, only the account
     * selection changes.
     */
    fun selectAccount(account: CustomerAccount) {
        _selectedAccount.value = account
        
        val cust = _selectedCustomer.value
        val now = System.currentTimeMillis()

        // Existing sheets of this account
        val sheetsForAcc = _allTimeCustomerSheets.value.filter { it.belongsToAccount(account) }

        if (sheetsForAcc.isNotEmpty()) {
            // Example: sheets [closed A, active B] give B. Sheets [closed A, closed C] give A, the
            // first in list order.
            val targetSheet = sheetsForAcc.firstOrNull { it.isActive } ?: sheetsForAcc.first()
            // The UI is updated before the remote timestamp write, so the selection shows at once.
            // A failed write is ignored and only the local copy carries the new lastUpdated.
            val updatedSheet = targetSheet.copy(lastUpdated = now)
            
            // Update UI state immediately
            _activeSheet.value = updatedSheet
            // The stamped copy replaces the old entry by id, so the list and activeSheet show the
            // same lastUpdated.
            _allTimeCustomerSheets.value = _allTimeCustomerSheets.value.map {
                if (it.id == updatedSheet.id) updatedSheet else it
            }

            // Sync timestamp in the background
            if (updatedSheet.id.isNotBlank()) {
                viewModelScope.launch {
                    try {
                        contributionRepository.updateSheetTimestamp(updatedSheet.id)
                    } catch (_: Exception) {}
                }
            }
        } else if (cust != null) {
            // Create new 1st month sheet for this account locally
            val cal = Calendar.getInstance()
            // Calendar.MONTH is zero-based, hence the +1. d fixes the sheet index at 1, so the id
            // has the form <customerId>_<year>_<month>_1_<accountId>.
            val y = cal.get(Calendar.YEAR)
            val m = cal.get(Calendar.MONTH) + 1
            val d = 1
            // This sheet exists only in the local lists at this point, and its daily rate is 0.
            // Its id matches what createNewContributionForCustomer builds for tier 1. While the
            // sheet stays in allTimeCustomerSheets, a later create for the same account and month
            // counts it and takes tier 2.
            val newSheet = ContributionSheet(
                id = "${cust.id}_${y}_${m}_${d}_${account.id}",
                businessId = cust.businessId.ifBlank { "default_biz_001" },
                customerId = cust.id,
                accountId = account.id,
                agentId = cust.agentId,
                year = y, month = m, sheetIndex = d,
                title = "Contribution $d",
                dailyRate = 0.0,
                isActive = true,
                lastUpdated = now
            )
            _activeSheet.value = newSheet
            // Appended without a duplicate check. The account has no sheets in the list when this
            // branch runs.
            _allTimeCustomerSheets.value = _allTimeCustomerSheets.value + newSheet
        }
    }

    /**
     * Writes the account document, selects the account, then opens its first sheet through
     * createNewContributionForCustomer. That call launches its own coroutine, so the message set
     * here is usually replaced by the sheet-creation message once that coroutine finishes.
     */
    fun createNewCustomerAccount(
        customer: Customer, agentId: String, accountTitle: String,
        dailyRate: Double, year: Int, month: Int
    ) {
        viewModelScope.launch {
            val existingAccounts = _customerAccounts.value
            // The account index follows the count of loaded accounts. With two accounts loaded,
            // the new id is acc_<customerId>_3. The loaded list may be missing or a local
            // fallback, so an index whose stored account exists is passed over.
            var nextIdx = existingAccounts.size + 1
            try {
                // Each probe is one Firestore read. If a read throws, probing stops and the last
                // index tried is used as it is.
                while (firestore.collection("customer_accounts").document("acc_${customer.id}_$nextIdx").get().await().exists()) nextIdx++
            } catch (_: Exception) {}
            val accId = "acc_${customer.id}_$nextIdx"
            // A blank title becomes Contribution Account #<index>, for example Contribution
            // Account #3. The daily amount is the rate given for the first sheet.
            val newAccount = CustomerAccount(
                id = accId,
                customerId = customer.id,
                accountTitle = accountTitle.ifBlank { "Contribution Account #$nextIdx" },
                dailyAmount = dailyRate
            )
            
            // Save remotely and locally
            try {
                // A failed write is dropped, so the account is still added locally and selected
                // either way.
                firestore.collection("customer_accounts").document(accId).set(newAccount.toMap()).await()
            } catch (_: Exception) {}
            _customerAccounts.value = _customerAccounts.value + newAccount
            _selectedAccount.value = newAccount
            
            // Automatically create/open 1st Contribution for this new account
            createNewContributionForCustomer(customer, agentId, year, month, dailyRate, newAccount)
            _operationMessage.value = "New Contribution Account '${newAccount.accountTitle}' created successfully!"
        }
    }

    /**
     * Builds a Customer from the form fields and saves it through registerCustomer. On success,
     * the copy returned by the repository, not the one built here, is selected, stored as
     * newlyRegisteredCustomer and used for the SMS fields.
     */
    fun registerNewCustomer(
        agentId: String, agentName: String, fullName: String,
        phone: String, address: String,
        bankName: String = "", bankAccountNumber: String = "",
        bankAccountName: String = "",
        dailyRate: Double = 0.0,
        context: Context
    ) {
        viewModelScope.launch {
            val newCustomer = Customer(
                agentId = agentId,
                agentName = agentName,
                fullName = fullName,
                phone = phone,
                address = address,
                bankName = bankName,
                bankAccountNumber = bankAccountNumber,
                bankAccountName = bankAccountName,
                dailyContributionAmount = dailyRate
            )
            val result = customerRepository.registerCustomer(newCustomer)
            
            val calendar = Calendar.getInstance()
            val year = calendar.get(Calendar.YEAR)
            // Calendar.MONTH runs from 0 to 11, so the +1 gives the 1 to 12 range the sheets
            // store. Only the success path uses year and month.
            val month = calendar.get(Calendar.MONTH) + 1
            
            if (result.isSuccess) {
                val savedCustomer = result.getOrThrow()
                // Selecting first starts the new customer's account, sheet, loan and transaction
                // listeners before the message and the SMS go out.
                selectCustomerAndLoadSheet(savedCustomer, year, month)
                
                _newlyRegisteredCustomer.value = savedCustomer
                _operationMessage.value = "Customer registered successfully!"
                
                // The SMS is attempted after the success message is set, and its outcome is not
                // written to operationMessage.
                val smsService = SmsService(context)
                smsService.sendCustomerRegistrationSms(
                    phoneNumber = savedCustomer.phone,
                    customerName = savedCustomer.fullName,
                    accountNumber = savedCustomer.accountNumber,
                    dailyAmount = savedCustomer.dailyContributionAmount,
                    agentName = agentName
                )
            } else {
                _operationMessage.value = "Registration failed: ${result.exceptionOrNull()?.localizedMessage}"
            }
        }
    }

    fun clearNewlyRegisteredCustomer() {
        _newlyRegisteredCustomer.value = null
    }

    fun updateCustomerProfile(customer: Customer) {
        viewModelScope.launch {
            // Saves through registerCustomer, the same call used for new customers, and selects
            // the returned copy. The agent's customers list is not patched here;
            // updateCustomerInMemory does that elsewhere.
            customerRepository.registerCustomer(customer).onSuccess { updated ->
                _selectedCustomer.value = updated
                _operationMessage.value = "Customer details updated successfully!"
            }.onFailure { e ->
                _operationMessage.value = "Profile update failed: ${e.localizedMessage}"
            }
        }
    }

    /**
     * Replaces the per-customer listeners. It cancels the old jobs, launches new ones for
     * accounts, sheets, loans and transactions, and stores them in customerSheetJobs. Selecting
     * the same customer again keeps the current sheet and account selection while the listeners
     * restart, because the reset below runs only when the id changes.
     */
    fun selectCustomerAndLoadSheet(customer: Customer, year: Int, month: Int) {
        val previousCustomerId = _selectedCustomer.value?.id
        _selectedCustomer.value = customer
        
        // Reset dependent states if customer changed to prevent stale data leakage
        if (previousCustomerId != customer.id) {
            _activeSheet.value = null
            _allTimeCustomerSheets.value = emptyList()
            _activeMonthSheets.value = emptyList()
            _customerTransactions.value = emptyList()
            _customerAllLoans.value = emptyList()
            _customerLoanBalance.value = 0.0

            // Don't keep the previous customer's account selected
            _selectedAccount.value = null
        }

        // Listeners of the previously shown customer stop here
        customerSheetJobs.forEach { it.cancel() }

        // Fetch all accounts for this customer from Firestore
        val accountsJob = viewModelScope.launch {
            try {
                // A one-off query, not a listener. Accounts created later reach customerAccounts
                // only through local appends or a new selection.
                val accDocs = firestore.collection("customer_accounts")
                    .whereEqualTo("customerId", customer.id).get().await()
                val accList = accDocs.documents.mapNotNull { doc ->
                    doc.data?.let { CustomerAccount.fromMap(doc.id, it) }
                }.toMutableList()
                
                // Ensure the "Main Account" exists
                val mainAccId = "acc_${customer.id}_1"
                // The main account is matched by its fixed id or by its title, so an account
                // titled Main Account under another id counts and keeps that id.
                var mainAcc = accList.find { it.id == mainAccId || it.accountTitle == "Main Account" }
                if (mainAcc == null) {
                    mainAcc = CustomerAccount(mainAccId, customer.id, "Main Account", customer.dailyContributionAmount)
                    // Inserted at the front and then written remotely. If the write fails, it
                    // exists only in the local list.
                    accList.add(0, mainAcc)
                    try {
                        firestore.collection("customer_accounts").document(mainAccId).set(mainAcc.toMap()).await()
                    } catch (_: Exception) {}
                }

                _customerAccounts.value = accList
                // Preserve the current sub-account selection if staying on the same customer
                val currentAcc = _selectedAccount.value
                // A selection belonging to the same customer survives, so reloading that customer
                // does not jump back to the main account.
                if (currentAcc == null || currentAcc.customerId != customer.id) {
                    _selectedAccount.value = mainAcc
                }
            } catch (e: Exception) {
                // Fallback: Create default Main Account locally on exception
                val defaultAcc = CustomerAccount("acc_${customer.id}_1", customer.id, "Main Account", customer.dailyContributionAmount)
                // Any failure in the query or the mapping lands here. Unlike the success path,
                // this replaces the account list and overrides any current selection.
                _customerAccounts.value = listOf(defaultAcc)
                _selectedAccount.value = defaultAcc
            }
        }

        val sheetsJob = viewModelScope.launch {
            // On every emission the full list and the month subset are replaced. The active sheet
            // changes only under the rules below.
            contributionRepository.getAllContributionSheetsForCustomer(customer.id).collect { customerSheets ->
                _allTimeCustomerSheets.value = customerSheets
                _activeMonthSheets.value = customerSheets.filter { it.year == year && it.month == month }
                
                // The month's active sheet is used only when the current selection needs
                // replacing. A valid current sheet is never swapped for it.
                var active = customerSheets.find { it.isActive && it.month == month && it.year == year }
                
                // If currently selected active sheet changed or is missing, load appropriately
                val current = _activeSheet.value
                // A current sheet is kept only if it is still active and belongs to this customer.
                // Otherwise a replacement is picked, and the first match wins: the active sheet of
                // the given month, then an open sheet in that month without a payout, then that
                // month's highest sheetIndex, then the latest open sheet from any month.
                if (current == null || !current.isActive || current.customerId != customer.id) {
                    active = if (active != null) active else {
                        // A sheet is open when closedTimestamp is 0 or less, and only open sheets
                        // of the given month are candidates here.
                        val inMonth = customerSheets.filter { it.closedTimestamp <= 0L && it.month == month && it.year == year }
                        when {
                            // Example: month sheets with index 1 closed, index 2 open without
                            // payout, and index 3 open with a payout of 500 give index 2. If index
                            // 2 also had a payout, the highest index, 3, would win.
                            inMonth.any { it.disbursedSavings <= 0.0 } -> inMonth.firstOrNull { it.disbursedSavings <= 0.0 }
                            // On the final branch, year * 12 + month orders months across years,
                            // so December of one year (year * 12 + 12) comes before January of the
                            // next (year * 12 + 13).
                            inMonth.isNotEmpty() -> inMonth.maxByOrNull { it.sheetIndex }
                            else -> customerSheets.filter { it.closedTimestamp <= 0L }.maxByOrNull { it.year * 12 + it.month }
                        }
                    }
                    // When nothing qualifies, the previous value stays. After a customer change,
                    // that is the null set above.
                    if (active != null) {
                        _activeSheet.value = active
                    }
                }
            }
        }
        val loansJob = viewModelScope.launch {
            // Example: loans of this customer approved with 3,000 left and withdrawal with 1,000
            // left give a customerLoanBalance of 3,000, while customerAllLoans holds both.
            loanRepository.getAllLoans().collect { allLoans ->
                val customerLoans = allLoans.filter { it.customerId == customer.id }
                _customerAllLoans.value = customerLoans
                _customerLoanBalance.value = customerLoans
                    .filter { (it.status == LoanStatus.DISBURSED || it.status == LoanStatus.APPROVED) && !it.isWithdrawal && !it.isReopenRequest }
                    .sumOf { it.remainingBalance }
            }
        }
        val transactionsJob = viewModelScope.launch {
            contributionRepository.getCustomerTransactions(customer.id).collect { txs ->
                _customerTransactions.value = txs
            }
        }
        // Stored after all four launches, so the next selection or clear cancels exactly these
        // four jobs.
        customerSheetJobs = listOf(accountsJob, sheetsJob, loansJob, transactionsJob)
    }

    fun selectActiveContribution(sheet: ContributionSheet) {
        _activeSheet.value = sheet
    }

    /**
     * Only activeSheet is patched locally after the repository call succeeds. Both sheet lists are
     * left for the sheet listener to refresh.
     */
    fun activateContributionSheet(customerId: String, sheetToActivate: ContributionSheet) {
        viewModelScope.launch {
            contributionRepository.activateContributionSheet(
                customerId, sheetToActivate.year, sheetToActivate.month, sheetToActivate.id
            ).onSuccess {
                _activeSheet.value = sheetToActivate.copy(isActive = true)
                _operationMessage.value = "Activated '${sheetToActivate.title}'!"
            }.onFailure { e ->
                _operationMessage.value = "Failed to activate contribution: ${e.localizedMessage}"
            }
        }
    }

    /**
     * After a successful close, this patches the month list, moves the selection, re-reads the
     * customer's stored sheets to rebuild activeRates, and saves the customer. closeType defaults
     * to TEMPORARY.
     */
    fun closeContributionSheet(sheet: ContributionSheet, customer: Customer, userId: String, closeType: String = "TEMPORARY") {
        viewModelScope.launch {
            val now = System.currentTimeMillis()
            contributionRepository.closeContributionSheet(sheet, customer.fullName, userId, closeType)
                .onSuccess {
                    // now is read before the repository call, so the local closedTimestamp is the
                    // request time rather than a value returned by the repository.
                    val updatedSheet = sheet.copy(isActive = false, closedTimestamp = now, closeType = closeType)
                    val updatedActiveSheets = _activeMonthSheets.value.map {
                        if (it.id == sheet.id) updatedSheet else it
                    }
                    _activeMonthSheets.value = updatedActiveSheets
                    
                    // Switch to the next available tracker of the selected account
                    val currentAcc = _selectedAccount.value
                    val accountSheets = updatedActiveSheets.filter { it.belongsToAccount(currentAcc) }
                    // Prefers another active sheet of the same account in this month, then any
                    // other sheet of it in the month, even a closed one. With none, the closed
                    // sheet itself stays shown.
                    val nextActive = accountSheets.firstOrNull { it.id != sheet.id && it.isActive }
                        ?: accountSheets.firstOrNull { it.id != sheet.id }
                    if (nextActive != null) {
                        _activeSheet.value = nextActive
                    } else {
                        _activeSheet.value = updatedSheet
                    }
                    
                    // SYNC customer.activeRates from all of the customer's stored sheets, so open
                    // sheets of other months keep their rates
                    val remainingOpenRates = contributionRepository.getCustomerSheetsOnce(customer.id)
                        .filter { it.isActive && it.dailyRate > 0.0 }
                        .map { it.dailyRate }
                        .distinct()
                        .sorted()
                    // Example: open sheets at rates 200, 500 and 200 plus one at rate 0 give
                    // [200.0, 500.0].
                    val syncedCustomer = customer.copy(activeRates = remainingOpenRates)
                    // The save result is not checked, so the close message appears even if
                    // updating the customer fails.
                    customerRepository.registerCustomer(syncedCustomer)
                    
                    _operationMessage.value = "'${sheet.title}' closed!"
                }.onFailure { e ->
                    _operationMessage.value = "Failed to close contribution: ${e.localizedMessage}"
                }
        }
    }

    fun reopenContributionSheet(sheet: ContributionSheet, customer: Customer, userId: String) {
        viewModelScope.launch {
            contributionRepository.reopenContributionSheet(sheet, customer.fullName, userId)
                .onSuccess {
                    // closedTimestamp 0 marks the sheet as open for the sheet listener's
                    // open-sheet rules.
                    _activeSheet.value = sheet.copy(isActive = true, closedTimestamp = 0L)
                    
                    // SYNC customer.activeRates
                    val openRates = (customer.activeRates + sheet.dailyRate).filter { it > 0.0 }.distinct().sorted()
                    val syncedCustomer = customer.copy(activeRates = openRates)
                    customerRepository.registerCustomer(syncedCustomer)
                    
                    _operationMessage.value = "'${sheet.title}' reopened!"
                }.onFailure { e ->
                    _operationMessage.value = "Failed to reopen contribution: ${e.localizedMessage}"
                }
        }
    }

    fun requestReopenTracker(sheet: ContributionSheet, customer: Customer, agentId: String) {
        viewModelScope.launch {
            // Only files a request through the loan repository. The sheet and the customer are not
            // changed here.
            loanRepository.requestReopenTracker(
                customerId = customer.id,
                customerName = customer.fullName,
                agentId = agentId,
                sheetId = sheet.id
            ).onSuccess {
                _operationMessage.value = "Reopen request for '${sheet.title}' submitted to Admin for approval."
            }.onFailure { e ->
                _operationMessage.value = "Reopen request failed: ${e.localizedMessage}"
            }
        }
    }

    /**
     * Builds the next sheet for an account and month and shows it locally at once. It then saves
     * the customer's rates, then saves the sheet. If the sheet save fails, the local sheet and the
     * added rate stay.
     */
    fun createNewContributionForCustomer(
        customer: Customer,
        agentId: String,
        year: Int,
        month: Int,
        dailyRate: Double,
        customAccount: CustomerAccount? = null
    ) {
        viewModelScope.launch {
            val account = customAccount ?: _selectedAccount.value
            // With no account at all, accountId is empty, and the sheet id then ends with an
            // underscore.
            val accountId = account?.id ?: ""
            val accountSheets = _allTimeCustomerSheets.value.filter { it.belongsToAccount(account) }
            // Example: the account already has 2 loaded sheets this month, so nextTier is 3, the
            // title is Contribution 3 and the id is <customerId>_<year>_<month>_3_<accountId>.
            // Only sheets present in allTimeCustomerSheets are counted.
            val nextTier = accountSheets.count { it.year == year && it.month == month } + 1
            val newSheet = ContributionSheet(
                id = "${customer.id}_${year}_${month}_${nextTier}_$accountId",
                businessId = customer.businessId.ifBlank { "default_biz_001" },
                customerId = customer.id,
                accountId = accountId,
                agentId = agentId,
                year = year, month = month, sheetIndex = nextTier,
                title = "Contribution $nextTier",
                dailyRate = dailyRate,
                isActive = true,
                lastUpdated = System.currentTimeMillis()
            )
            _activeSheet.value = newSheet
            _allTimeCustomerSheets.value = _allTimeCustomerSheets.value + newSheet
            // Both lists get the sheet before any remote write, so the UI shows it immediately.
            _activeMonthSheets.value = _activeMonthSheets.value + newSheet

            // Add dailyRate to the positive, distinct, sorted active rates
            val newActiveRates = (customer.activeRates + dailyRate).filter { it > 0 }.distinct().sorted()
            // A rate of 0 is dropped by the filter, so creating a zero-rate sheet leaves the
            // customer's rates unchanged apart from sorting and de-duplication.
            customerRepository.registerCustomer(customer.copy(activeRates = newActiveRates))

            contributionRepository.createNewContributionSheet(newSheet)
                .onSuccess {
                    // toInt truncates, so a rate of 250.75 shows as ₦250.
                    _operationMessage.value = "Created ${newSheet.title} with daily rate ₦${dailyRate.toInt()}!"
                }
                .onFailure { e ->
                    _operationMessage.value = "Failed to create contribution: ${e.localizedMessage}"
                }
        }
    }

    /**
     * Records a deposit through the repository. On success it updates the active sheet, the
     * in-memory customer and both sheet lists, then sends an SMS if a context is given and prints
     * a receipt if a printer device is given. Each side step is skipped when its argument is null.
     */
    fun recordSequentialContribution(
        targetSheet: ContributionSheet, 
        customer: Customer, agentId: String, year: Int, month: Int, 
        amountCollected: Double, customDailyRate: Double,
        context: Context? = null, printerDevice: BluetoothDevice? = null
    ) {
        viewModelScope.launch {
            contributionRepository.recordSequentialContribution(targetSheet, customer, agentId, year, month, amountCollected, customDailyRate)
                .onSuccess { updatedSheet ->
                    _activeSheet.value = updatedSheet
                    // The deposit set the stored lastContributionTimestamp; later write-backs of this customer keep it
                    updateCustomerInMemory(customer.copy(lastContributionTimestamp = System.currentTimeMillis()))
                    _operationMessage.value = "Contribution deposit of ₦${amountCollected.toInt()} recorded on ${updatedSheet.title}!"

                    // Refresh allTimeCustomerSheets so the update shows on the UI immediately
                    val currentAllSheets = _allTimeCustomerSheets.value.map { 
                        // An updated sheet that is not yet in the list is appended rather than
                        // lost. The month list below gets the same treatment.
                        if (it.id == updatedSheet.id) updatedSheet else it 
                    }.let { sheets -> 
                        if (sheets.any { it.id == updatedSheet.id }) sheets else sheets + updatedSheet 
                    }
                    _allTimeCustomerSheets.value = currentAllSheets

                    // Also refresh activeMonthSheets
                    val currentActiveMonthSheets = _activeMonthSheets.value.map { 
                        if (it.id == updatedSheet.id) updatedSheet else it 
                    }.let { list ->
                        if (list.any { it.id == updatedSheet.id }) list else list + updatedSheet
                    }
                    _activeMonthSheets.value = currentActiveMonthSheets

                    // Credit alert to the customer
                    context?.let {
                        SmsService(it).sendContributionSms(
                            phoneNumber = customer.phone,
                            customerName = customer.fullName,
                            accountNumber = customer.accountNumber,
                            amountCollected = amountCollected,
                            dayNumber = (1..31).lastOrNull { d -> (updatedSheet.daysPaid[d.toString()] ?: 0.0) > 0.0 } ?: 0,
                            totalSaved = updatedSheet.calculateMonthlyTotal(),
                            daysCount = updatedSheet.daysCollectedCount(),
                            dailyRate = updatedSheet.dailyRate
                        )
                    }

                    // Print the receipt in the background
                    printerDevice?.let { device ->
                        // Calculate values locally
                        val allSheets = _allTimeCustomerSheets.value
                        val currentAcc = _selectedAccount.value
                        val filteredSheets = if (currentAcc != null) {
                            // With an account selected, sheets with a blank accountId also count
                            // toward an account id ending in _1, the form of the main account
                            // acc_<customerId>_1. With no account, every sheet counts.
                            allSheets.filter { it.accountId == currentAcc.id || (currentAcc.id.endsWith("_1") && it.accountId.isBlank()) }
                        } else allSheets
                        
                        // The receipt's net balance is the payout savings over the chosen sheets.
                        // The loan balance is the cached customer value at this moment.
                        val accountNetBal = filteredSheets.sumOf { it.calculateMonthlyPayoutSavings() }
                        val currentLoanBal = _customerLoanBalance.value
                        
                        val daysCollected = updatedSheet.daysCollectedCount()
                        val currentTrackerBal = updatedSheet.calculateMonthlyPayoutSavings()
                        
                        // Built only for the receipt, with a random id. This record is not saved
                        // through the repository here.
                        val tx = TransactionRecord(
                            id = UUID.randomUUID().toString(),
                            type = TransactionType.CONTRIBUTION,
                            customerId = customer.id,
                            customerName = customer.fullName,
                            customerPhone = customer.phone,
                            agentId = agentId,
                            amount = amountCollected,
                            timestamp = System.currentTimeMillis(),
                            note = "Contribution deposit"
                        )

                        // Printing runs on the IO dispatcher, and any exception is dropped, so the
                        // deposit message stands whether or not the receipt prints.
                        viewModelScope.launch(Dispatchers.IO) {
                            try {
                                posPrinterService.printContributionReceipt(
                                    device = device,
                                    // The daily rate printed is the tracker's, the custom one when it had none
                                    customer = customer.copy(dailyContributionAmount = updatedSheet.dailyRate),
                                    transaction = tx,
                                    contributedAmount = amountCollected,
                                    daysCollectedCount = daysCollected,
                                    trackerBalance = currentTrackerBal,
                                    netBalance = accountNetBal,
                                    loanBalance = currentLoanBal,
                                    agentName = customer.agentName
                                )
                            } catch (_: Exception) {}
                        }
                    }

                }.onFailure { e ->
                    _operationMessage.value = "Deposit failed: ${e.localizedMessage}"
                }
        }
    }

    fun recordOverfillContribution(
        targetSheet: ContributionSheet, 
        customer: Customer, agentId: String, year: Int, month: Int, 
        amountCollected: Double, customDailyRate: Double,
        selectedAccount: CustomerAccount?,
        context: Context? = null, printerDevice: BluetoothDevice? = null
    ) {
        viewModelScope.launch {
            // When an account is given, it is set before the overflow recording runs, so that code
            // sees it. A null keeps the current selection.
            if (selectedAccount != null) {
                _selectedAccount.value = selectedAccount
            }
            // A deposit beyond what fills the sheet completes it and opens the next tracker
            // (recordContributionWithOverflow in RecordContributionWithOverflow.kt).
            recordContributionWithOverflow(
                targetSheet, customDailyRate, amountCollected, customer, agentId, year, month,
                context, printerDevice, selectedAccount
            )
        }
    }

    fun updatePastSavingsAndLoans(
        customerId: String,
        agentId: String,
        year: Int,
        month: Int,
        pastSavings: Double,
        activeLoans: Double
    ) {
        viewModelScope.launch {
            // The result is only reported. No local state is refreshed here; the listeners pick up
            // the stored change.
            contributionRepository.updatePastSavingsAndLoans(
                customerId = customerId,
                agentId = agentId,
                year = year,
                month = month,
                pastSavings = pastSavings,
                activeLoans = activeLoans
            ).onSuccess {
                _operationMessage.value = "Balances updated!"
            }.onFailure { e ->
                _operationMessage.value = "Balance update failed: ${e.localizedMessage}"
            }
        }
    }

    /**
     * Checks the amount against savings before filing a withdrawal request: against one sheet when
     * targetSheetId is set, otherwise against the sum of all the customer's sheets. An unknown
     * target id gives 0 available, so any positive amount is refused.
     */
    fun requestDisbursementForCustomer(customer: Customer, agentId: String, amount: Double, targetSheetId: String = "", targetSheetTitle: String = "") {
        viewModelScope.launch {
            val allSheets = _allTimeCustomerSheets.value
            val availableNetBalance = if (targetSheetId.isNotBlank()) {
                val targetSheet = allSheets.find { it.id == targetSheetId }
                targetSheet?.calculateMonthlyPayoutSavings() ?: 0.0
            } else {
                allSheets.sumOf { it.calculateMonthlyPayoutSavings() }
            }

            // Example: 12,500 available and 15,000 requested gives a refusal showing ₦15,000.00
            // and ₦12,500.00. Locale.US keeps comma grouping and a dot as the decimal mark on any
            // device.
            if (amount > availableNetBalance) {
                val formatted = String.format(Locale.US, "%,.2f", availableNetBalance)
                _operationMessage.value = "Disbursement request (₦${String.format(Locale.US, "%,.2f", amount)}) exceeds available balance (₦$formatted)."
                return@launch
            }

            // The customer's own agent is preferred, and the caller's agentId is used only when
            // that field is blank.
            val effectiveAgentId = customer.agentId.ifBlank { agentId }
            // A withdrawal is filed as a loan with zero interest and zero duration, flagged
            // isWithdrawal. The loan balance filters in this class drop that flag, so it never
            // counts as debt.
            loanRepository.requestLoan(
                customerId = customer.id,
                customerName = customer.fullName,
                agentId = effectiveAgentId,
                principalAmount = amount,
                interestRatePercent = 0.0,
                durationDays = 0,
                isWithdrawal = true,
                targetSheetId = targetSheetId,
                targetSheetTitle = targetSheetTitle
            ).onSuccess {
                val targetText = if (targetSheetTitle.isNotBlank()) " from $targetSheetTitle" else ""
                _operationMessage.value = "Disbursement request of ₦${amount.toInt()}$targetText submitted to Admin for approval!"
            }.onFailure { e ->
                _operationMessage.value = "Disbursement request failed: ${e.localizedMessage}"
            }
        }
    }

    /**
     * Interest defaults to 0 percent and duration to 30 days. No balance check is made before
     * filing, unlike a disbursement request.
     */
    fun requestLoanForCustomer(
        customer: Customer,
        agentId: String,
        amount: Double,
        interestPercent: Double = 0.0,
        durationDays: Int = 30
    ) {
        viewModelScope.launch {
            loanRepository.requestLoan(
                customerId = customer.id,
                customerName = customer.fullName,
                agentId = customer.agentId.ifBlank { agentId },
                principalAmount = amount,
                interestRatePercent = interestPercent,
                durationDays = durationDays,
                isWithdrawal = false,
                targetSheetId = "",
                targetSheetTitle = ""
            ).onSuccess {
                _operationMessage.value = "Loan request of ₦${amount.toInt()} submitted to Admin for approval!"
            }.onFailure { e ->
                _operationMessage.value = "Loan request failed: ${e.localizedMessage}"
            }
        }
    }

    fun disburseLoan(loan: Loan, agentId: String, context: Context) {
        viewModelScope.launch {
            loanRepository.disburseLoan(loan, agentId).onSuccess {
                // principalAmount is printed as a raw Double, so 5000 shows as ₦5000.0.
                _operationMessage.value = if (loan.isWithdrawal) "Savings ₦${loan.principalAmount} disbursed to ${loan.customerName}!" else "Loan disbursed to ${loan.customerName}!"
                // Send disbursement SMS
                val customer = _customers.value.find { it.id == loan.customerId }
                // An SMS goes out only for a real loan, and only when its customer is in the
                // agent's loaded list.
                if (customer != null && !loan.isWithdrawal) {
                    val smsService = SmsService(context)
                    smsService.sendLoanDisbursementSms(
                        phoneNumber = customer.phone,
                        customerName = customer.fullName,
                        accountNumber = customer.accountNumber,
                        disbursedAmount = loan.principalAmount,
                        totalRepayable = loan.totalRepayable
                    )
                }
            }.onFailure { e ->
                _operationMessage.value = "Disbursement failed: ${e.localizedMessage}"
            }
        }
    }

    fun recordLoanRepayment(loan: Loan, amount: Double, agentId: String) {
        viewModelScope.launch {
            // Repays one given loan. Local balances are left to the loan listeners.
            loanRepository.recordRepayment(loan, amount, agentId).onSuccess {
                _operationMessage.value = "Loan repayment of ₦$amount recorded!"
            }.onFailure { e ->
                _operationMessage.value = "Repayment failed: ${e.localizedMessage}"
            }
        }
    }

    fun recordLoanRepayment(customer: Customer, amount: Double, agentId: String) {
        viewModelScope.launch {
            // Spreads a cash amount over the customer's loans. The note is fixed, and the
            // transaction is tagged with the active sheet id, or an empty id when no sheet is
            // shown.
            loanRepository.applyContributionToCustomerLoans(
                customerId = customer.id,
                repaymentAmount = amount,
                customerName = customer.fullName,
                agentId = customer.agentId.ifBlank { agentId },
                note = "Direct Cash Loan Repayment",
                sheetId = _activeSheet.value?.id ?: ""
            ).onSuccess {
                // Only disbursed or approved loans count, excluding withdrawals and reopen requests.
                _customerLoanBalance.value = _customerAllLoans.value.filter {
                    (it.status == LoanStatus.DISBURSED || it.status == LoanStatus.APPROVED)
                        && !it.isWithdrawal && !it.isReopenRequest
                }.sumOf { it.remainingBalance }
                // The recomputation above reads the cached loan list, which changes only when the
                // loan listener emits.
                _operationMessage.value = "Loan repayment of ₦${String.format(Locale.US, "%,.2f", amount)} recorded!"
            }.onFailure { e ->
                _operationMessage.value = "Repayment failed: ${e.localizedMessage}"
            }
        }
    }

    fun recordLoanRepaymentFromNetBalance(customer: Customer, amount: Double, agentId: String) {
        viewModelScope.launch {
            // The available amount covers all of the customer's sheets, not only the selected
            // account's. Example: balances of 3,000 and 2,000 against a repayment of 6,000 give a
            // refusal.
            val allSheetsBalance = _allTimeCustomerSheets.value.sumOf { it.calculateMonthlyPayoutSavings() }
            if (amount > allSheetsBalance) {
                _operationMessage.value = "Repayment amount (₦${String.format(Locale.US, "%,.2f", amount)}) exceeds available Net Balance (₦${String.format(Locale.US, "%,.2f", allSheetsBalance)})."
                return@launch
            }

            // Deduct from savings in FIFO order; the loan is credited only once they are deducted
            val deducted = contributionRepository.deductSavingsFifo(customer.id, amount)
            if (deducted.isFailure) {
                _operationMessage.value = "Repayment failed: ${deducted.exceptionOrNull()?.localizedMessage}"
                return@launch
            }

            val effectiveAgentId = customer.agentId.ifBlank { agentId }
            // A titled active sheet adds a suffix such as " (Contribution 2)" to the note; with no
            // sheet or a blank title, nothing is added.
            val activeSheetTitle = _activeSheet.value?.let { if (it.title.isNotBlank()) " (${it.title})" else "" } ?: ""
            val trackId = _activeSheet.value?.id ?: ""
            
            // %,.0f rounds the amount to whole Naira for the note, so 1234.6 becomes 1,235.
            loanRepository.applyContributionToCustomerLoans(
                customerId = customer.id,
                repaymentAmount = amount,
                customerName = customer.fullName,
                agentId = effectiveAgentId,
                note = "Loan Auto-Repayment with net balance: ₦${String.format(Locale.US, "%,.0f", amount)}$activeSheetTitle",
                sheetId = trackId
            ).onSuccess {
                // Recompute the customer's loan balance from the cached loans
                val updatedLoans = _customerAllLoans.value
                _customerLoanBalance.value = updatedLoans
                    .filter { (it.status == LoanStatus.DISBURSED || it.status == LoanStatus.APPROVED) && !it.isWithdrawal && !it.isReopenRequest }
                    .sumOf { it.remainingBalance }

                _operationMessage.value = "Loan repayment of ₦${String.format(Locale.US, "%,.2f", amount)} recorded using Net Balance!"
            }.onFailure { e ->
                _operationMessage.value = "Repayment failed: ${e.localizedMessage}"
            }
        }
    }

    fun getPairedPrinters(): List<BluetoothDevice> {
        // Returns whatever the printer service lists as paired; this method adds no filtering.
        return posPrinterService.getPairedPrinters()
    }

    fun adminDeleteContribution(
        sheet: ContributionSheet,
        customer: Customer,
        amountToDelete: Double,
        adminId: String
    ) {
        viewModelScope.launch {
            // The result is only reported. The sheet lists update through the sheet listener.
            contributionRepository.adminDeleteContributionFromSheet(
                sheet = sheet,
                customer = customer,
                amountToDelete = amountToDelete,
                adminId = adminId
            ).onSuccess {
                _operationMessage.value = "Successfully deleted ₦${amountToDelete.toInt()} contribution from ${sheet.title}!"
            }.onFailure { e ->
                _operationMessage.value = "Deletion failed: ${e.localizedMessage}"
            }
        }
    }

    /**
     * Checks run synchronously on cached state before anything is launched: loans first, then
     * savings. Deletion starts only when both totals are zero or less. The caches hold the
     * selected customer's data, so this should be called for the customer currently selected.
     */
    fun adminDeleteCustomerAccount(customer: Customer) {
        val allSheets = _allTimeCustomerSheets.value
        val pureLoans = _customerAllLoans.value.filter { (it.status == LoanStatus.APPROVED || it.status == LoanStatus.DISBURSED) && !it.isWithdrawal && !it.isReopenRequest }
        val totalSavings = allSheets.sumOf { it.calculateMonthlyPayoutSavings() }
        val totalLoans = pureLoans.sumOf { it.remainingBalance }

        // Example: 1,500 owed and 4,000 in savings shows only the loan message, because that check
        // returns first.
        if (totalLoans > 0) {
            _operationMessage.value = "Cannot Delete: ${customer.fullName} has an owing loan balance of ₦${String.format(Locale.US, "%,.2f", totalLoans)}. Clear the loan debt before deleting."
            return
        }

        if (totalSavings > 0) {
            _operationMessage.value = "Cannot Delete: ${customer.fullName} has an unpaid net savings balance of ₦${String.format(Locale.US, "%,.2f", totalSavings)}. Disburse the savings balance before deleting."
            return
        }

        viewModelScope.launch {
            customerRepository.deleteCustomerAccount(customer.id).onSuccess {
                _operationMessage.value = "Customer account ${customer.fullName} deleted!"
            }.onFailure { e ->
                _operationMessage.value = "Delete failed: ${e.localizedMessage}"
            }
        }
    }

    /**
     * activeSheet may be null. The repository returns the sheet it wrote to, and that sheet is
     * merged into both lists by id, the same way a deposit is.
     */
    fun recordQuickSave(
        customer: Customer,
        agentId: String,
        year: Int,
        month: Int,
        amount: Double,
        activeSheet: ContributionSheet?
    ) {
        viewModelScope.launch {
            contributionRepository.recordQuickSave(
                customer = customer,
                agentId = agentId,
                year = year,
                month = month,
                amount = amount,
                activeSheet = activeSheet
            ).onSuccess { updatedSheet ->
                _activeSheet.value = updatedSheet
                // The timestamp is the local time of success, matching what the deposit path keeps
                // in memory.
                updateCustomerInMemory(customer.copy(lastContributionTimestamp = System.currentTimeMillis()))
                
                // Update in allTimeCustomerSheets
                val currentAll = _allTimeCustomerSheets.value.map {
                    if (it.id == updatedSheet.id) updatedSheet else it
                }.let { if (it.any { s -> s.id == updatedSheet.id }) it else it + updatedSheet }
                _allTimeCustomerSheets.value = currentAll

                val currentActive = _activeMonthSheets.value.map {
                    if (it.id == updatedSheet.id) updatedSheet else it
                }.let { if (it.any { s -> s.id == updatedSheet.id }) it else it + updatedSheet }
                _activeMonthSheets.value = currentActive

                // %,.0f shows the amount rounded to whole Naira with comma grouping.
                _operationMessage.value = "Quick Save of ₦${String.format(Locale.US, "%,.0f", amount)} added to Net Savings Balance!"
            }.onFailure { e ->
                _operationMessage.value = "Quick Save failed: ${e.localizedMessage}"
            }
        }
    }

    /**
     * Returns the paired printer whose address matches the saved MAC, otherwise the first paired
     * printer, or null when none are paired.
     */
    fun getSavedPrinter(context: Context): BluetoothDevice? {
        val devices = posPrinterService.getPairedPrinters()
        val savedMac = PosPrinterService.getSelectedPrinterMac(context)
        return devices.find { it.address == savedMac } ?: devices.firstOrNull()
    }

    fun printTestReceipt(device: BluetoothDevice, agentName: String) {
        // Runs on the IO dispatcher, and the message is written from that thread, which
        // MutableStateFlow allows.
        viewModelScope.launch(Dispatchers.IO) {
            posPrinterService.printTestReceipt(device, agentName)
                .onSuccess {
                    _operationMessage.value = "Test receipt printed successfully!"
                }
                .onFailure { e ->
                    _operationMessage.value = "Test print failed: ${e.localizedMessage}"
                }
        }
    }

    /**
     * Replaces the customer by id in the agent list, and in the selection only when it is the same
     * customer. An id that is not in the list is not added.
     */
    fun updateCustomerInMemory(customer: Customer) {
        if (_selectedCustomer.value?.id == customer.id) {
            _selectedCustomer.value = customer
        }
        val currentCust = _customers.value
        _customers.value = currentCust.map { if (it.id == customer.id) customer else it }
    }

    fun clearSelectedCustomer() {
        // The per-customer listeners are cancelled before clearing, so a late emission cannot
        // refill the emptied state.
        customerSheetJobs.forEach { it.cancel() }
        _selectedCustomer.value = null
        _activeSheet.value = null
        _allTimeCustomerSheets.value = emptyList()
        _activeMonthSheets.value = emptyList()
        _customerAccounts.value = emptyList()
        _selectedAccount.value = null
        _customerTransactions.value = emptyList()
        _customerAllLoans.value = emptyList()
        _customerLoanBalance.value = 0.0
    }

    fun clearMessage() {
        _operationMessage.value = null
    }

    fun clearStateOnLogout() {
        // Clears per-customer and agent lists and the message. The agent listeners under
        // agentDataJob are not cancelled here; the next loadAgentData cancels them before starting
        // new ones.
        customerSheetJobs.forEach { it.cancel() }
        _selectedCustomer.value = null
        _activeSheet.value = null
        _allTimeCustomerSheets.value = emptyList()
        _activeMonthSheets.value = emptyList()
        _customerAccounts.value = emptyList()
        _selectedAccount.value = null
        
        _customers.value = emptyList()
        _agentAllSheets.value = emptyList()
        _agentAllTransactions.value = emptyList()
        _customerTransactions.value = emptyList()
        _customerAllLoans.value = emptyList()
        
        _customerLoanBalance.value = 0.0
        _loans.value = emptyList()
        
        _operationMessage.value = null
    }

    /**
     * Loan limit of a customer: the payout savings of the given sheet less the customer's
     * outstanding loan balance (approved and disbursed loans, without withdrawals and reopen
     * requests), in whole Naira and never below zero.
     */
    fun calculateCustomerMetrics(
        customer: Customer,
        sheet: ContributionSheet,
        activeYearContext: Int,
        rollingMonthsContext: Int,
        loans: List<Loan>
    ): CustomerMetrics {
        val savings = sheet.calculateMonthlyPayoutSavings()
        val loanBalance = loans
            .filter { it.customerId == customer.id && (it.status == LoanStatus.DISBURSED || it.status == LoanStatus.APPROVED) && !it.isWithdrawal && !it.isReopenRequest }
            .sumOf { it.remainingBalance }
        // Example: savings of 10,750.60 and a loan balance of 4,000 give 6,750 after toLong
        // truncation. Savings of 2,000 with 5,000 owed give 0.
        return CustomerMetrics(loanLimit = (savings - loanBalance).toLong().coerceAtLeast(0L))
    }

    // Listeners of the customer shown on the contribution sheet, stopped when another is selected
    // or the customer is cleared
    internal var customerSheetJobs: List<Job> = emptyList()
}
