/*
 * Holds the admin screen's state for one business as read-only StateFlows backed by private
 * MutableStateFlows, and runs the admin's actions against the customer, loan, contribution and
 * auth repositories. loadAdminData starts collectors that copy repository lists into these flows.
 * One collector combines transactions, contribution sheets and customers and hands them to
 * applySheetsAndTransactions, which adds synthetic charge records and derives the today, week and
 * month cash totals plus a per-agent total. Most action methods launch one repository call, post a
 * text to operationMessage, and on success call loadAdminData with no argument, so the reload
 * reuses the last business id; approveLoan and rejectLoan edit the local loan list before the call
 * returns.
 */
package com.dratabex.myapplication.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dratabex.myapplication.data.model.ContributionSheet
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.data.model.Loan
import com.dratabex.myapplication.data.model.LoanStatus
import com.dratabex.myapplication.data.model.TransactionRecord
import com.dratabex.myapplication.data.model.TransactionType
import com.dratabex.myapplication.data.model.UserAccount
import com.dratabex.myapplication.data.repository.AuthRepository
import com.dratabex.myapplication.data.repository.ContributionRepository
import com.dratabex.myapplication.data.repository.CustomerRepository
import com.dratabex.myapplication.data.repository.LoanRepository
import com.dratabex.myapplication.ui.agent.CustomerAdvancedFilter
import com.dratabex.myapplication.ui.agent.CustomerQuickFilter
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlin.math.abs
import java.util.Calendar

/**
 * The repositories default to fresh instances, so the class can be built with no arguments, while
 * callers may pass their own instances.
 */
class AdminViewModel(
    private val customerRepository: CustomerRepository = CustomerRepository(),
    private val loanRepository: LoanRepository = LoanRepository(),
    private val contributionRepository: ContributionRepository = ContributionRepository(),
    private val authRepository: AuthRepository = AuthRepository()
) : ViewModel() {

    /**
     * Replaced wholesale on every emission of the customer collector; adminResetCustomerPassword
     * also reads it to find a customer's phone.
     */
    private val _allCustomers = MutableStateFlow<List<Customer>>(emptyList())
    val allCustomers: StateFlow<List<Customer>> = _allCustomers.asStateFlow()

    // Advanced search & filters state flows
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    /**
     * The quick filter, advanced filters and search query are only set and exposed here; no method
     * of this class reads them, so any filtering of the lists happens where these flows are
     * collected.
     */
    private val _selectedQuickFilter = MutableStateFlow(CustomerQuickFilter.ALL)
    val selectedQuickFilter: StateFlow<CustomerQuickFilter> = _selectedQuickFilter.asStateFlow()

    private val _selectedAdvancedFilters = MutableStateFlow<Set<CustomerAdvancedFilter>>(emptySet())
    val selectedAdvancedFilters: StateFlow<Set<CustomerAdvancedFilter>> = _selectedAdvancedFilters.asStateFlow()

    // Filters for AgentDetailPanel
    private val _agentDetailQuickFilter = MutableStateFlow(CustomerQuickFilter.ALL)
    val agentDetailQuickFilter: StateFlow<CustomerQuickFilter> = _agentDetailQuickFilter.asStateFlow()

    private val _agentDetailAdvancedFilters = MutableStateFlow<Set<CustomerAdvancedFilter>>(emptySet())
    val agentDetailAdvancedFilters: StateFlow<Set<CustomerAdvancedFilter>> = _agentDetailAdvancedFilters.asStateFlow()

    // Search query for AgentDetailPanel
    private val _agentDetailSearchQuery = MutableStateFlow("")
    val agentDetailSearchQuery: StateFlow<String> = _agentDetailSearchQuery.asStateFlow()

    /**
     * Each setter replaces the whole value; a StateFlow does not emit when the new value equals
     * the current one, so setting the same filter twice does not notify collectors.
     */
    fun updateSearchQuery(query: String) { _searchQuery.value = query }
    fun clearSearchQuery() { _searchQuery.value = "" }
    fun updateQuickFilter(filter: CustomerQuickFilter) { _selectedQuickFilter.value = filter }
    fun updateAdvancedFilters(filters: Set<CustomerAdvancedFilter>) { _selectedAdvancedFilters.value = filters }

    fun updateAgentDetailQuickFilter(filter: CustomerQuickFilter) { _agentDetailQuickFilter.value = filter }
    fun updateAgentDetailAdvancedFilters(filters: Set<CustomerAdvancedFilter>) { _agentDetailAdvancedFilters.value = filters }
    fun updateAgentDetailSearchQuery(query: String) { _agentDetailSearchQuery.value = query }
    fun clearAgentDetailSearchQuery() { _agentDetailSearchQuery.value = "" }

    /**
     * Written both by the loan collector and by the optimistic edits in approveLoan and
     * rejectLoan; the next repository emission overwrites any optimistic edit.
     */
    private val _allLoans = MutableStateFlow<List<Loan>>(emptyList())
    val allLoans: StateFlow<List<Loan>> = _allLoans.asStateFlow()

    private val _agents = MutableStateFlow<List<UserAccount>>(emptyList())
    val agents: StateFlow<List<UserAccount>> = _agents.asStateFlow()

    private val _allTransactions = MutableStateFlow<List<TransactionRecord>>(emptyList())
    val allTransactions: StateFlow<List<TransactionRecord>> = _allTransactions.asStateFlow()

    private val _allSheets = MutableStateFlow<List<ContributionSheet>>(emptyList())
    val allSheets: StateFlow<List<ContributionSheet>> = _allSheets.asStateFlow()

    /**
     * Set only by selectAgentForAudit and never reset to null by this class.
     */
    private val _selectedAgentForAudit = MutableStateFlow<UserAccount?>(null)
    val selectedAgentForAudit: StateFlow<UserAccount?> = _selectedAgentForAudit.asStateFlow()

    // Dashboard System Metrics
    private val _todaySystemTotal = MutableStateFlow(0.0)
    val todaySystemTotal: StateFlow<Double> = _todaySystemTotal.asStateFlow()

    /**
     * Also set inside applySheetsAndTransactions, as the sum of calculateMonthlyPayoutSavings over
     * all sheets of the loaded business.
     */
    private val _adminPayoutBalance = MutableStateFlow(0.0)
    val adminPayoutBalance: StateFlow<Double> = _adminPayoutBalance.asStateFlow()

    /**
     * Set by the loan collector in loadAdminData, not by applySheetsAndTransactions.
     */
    private val _adminLoanBalance = MutableStateFlow(0.0)
    val adminLoanBalance: StateFlow<Double> = _adminLoanBalance.asStateFlow()

    private val _weekSystemTotal = MutableStateFlow(0.0)
    val weekSystemTotal: StateFlow<Double> = _weekSystemTotal.asStateFlow()

    private val _monthSystemTotal = MutableStateFlow(0.0)
    val monthSystemTotal: StateFlow<Double> = _monthSystemTotal.asStateFlow()

    // Per-agent today collection
    private val _agentTodayCollectionMap = MutableStateFlow<Map<String, Double>>(emptyMap())
    /**
     * Keys are the agentId values of today's qualifying transactions; an agent who collected
     * nothing today has no key rather than a 0.0 entry.
     */
    val agentTodayCollectionMap: StateFlow<Map<String, Double>> = _agentTodayCollectionMap.asStateFlow()

    // Success/Error toast states
    private val _operationMessage = MutableStateFlow<String?>(null)
    /**
     * A message stays until clearMessage runs or the next action overwrites it.
     */
    val operationMessage: StateFlow<String?> = _operationMessage.asStateFlow()

    // Track currently loaded businessId so refresh after CRUD operations always uses the right org
    private var currentLoadedBizId: String = ""
    /**
     * Holds the collector jobs started by the latest loadAdminData call so the next call can
     * cancel them before starting new ones.
     */
    private val loadJobs = mutableListOf<Job>()

    /**
     * Both the default argument and the blank check fall back to the last loaded business.
     * Example: after loadAdminData("b1"), both loadAdminData() and loadAdminData("") reload b1; if
     * nothing was loaded yet, both reset the lists and totals below and start no collectors.
     */
    fun loadAdminData(businessId: String = currentLoadedBizId) {
        // The previous load's listeners stop, so each reload leaves one set running.
        loadJobs.forEach { it.cancel() }
        loadJobs.clear()
        val targetBizId = if (businessId.isNotBlank()) businessId else currentLoadedBizId
        if (targetBizId.isBlank()) {
            // Clear all data when no active business selected
            _allCustomers.value = emptyList()
            _allLoans.value = emptyList()
            _agents.value = emptyList()
            _allSheets.value = emptyList()
            _allTransactions.value = emptyList()
            _todaySystemTotal.value = 0.0
            _weekSystemTotal.value = 0.0
            _monthSystemTotal.value = 0.0
            _adminLoanBalance.value = 0.0
            _adminPayoutBalance.value = 0.0
            return
        }
        // Stored before any collector starts, so the parameterless reloads and the ifBlank
        // fallbacks in the action methods target this business.
        currentLoadedBizId = targetBizId

        // Sync loan agents onto all customers
        viewModelScope.launch {
            // This launch is not added to loadJobs, so a later reload does not cancel it; each
            // loadAdminData call starts one more run of the sync.
            customerRepository.syncAllCustomerLoanAgents()
        }

        // Each collector replaces its flow's value on every emission, so the UI follows repository
        // changes until the next reload cancels the job or the ViewModel scope ends.
        loadJobs += viewModelScope.launch {
            customerRepository.getCustomersForBusiness(targetBizId).collect { list ->
                _allCustomers.value = list
            }
        }
        loadJobs += viewModelScope.launch {
            loanRepository.getLoansForBusiness(targetBizId).collect { list ->
                _allLoans.value = list
                // Sums remainingBalance over DISBURSED or APPROVED loans that are neither
                // withdrawals nor reopen requests. Example: a DISBURSED loan owing 5000, an
                // APPROVED withdrawal of 2000 and a REJECTED loan owing 1000 give 5000.
                _adminLoanBalance.value = list.filter { (it.status == LoanStatus.DISBURSED || it.status == LoanStatus.APPROVED) && !it.isWithdrawal && !it.isReopenRequest }.sumOf { it.remainingBalance }
            }
        }
        loadJobs += viewModelScope.launch {
            authRepository.getAgentsForBusiness(targetBizId).collect { list ->
                _agents.value = list
            }
        }
        
        // Calculate global transaction sums
        loadJobs += viewModelScope.launch {
            // combine emits only after all three flows have emitted once, then reruns
            // applySheetsAndTransactions with the latest value of each whenever any of them emits;
            // the empty collect only keeps the combined flow running. Customers are requested here
            // a second time, apart from the allCustomers collector, and this stream supplies the
            // names on synthetic charge records.
            combine(
                contributionRepository.getTransactionsForBusiness(targetBizId),
                contributionRepository.getContributionSheetsForBusiness(targetBizId),
                customerRepository.getCustomersForBusiness(targetBizId)
            ) { allTxs, sheets, customers ->
                applySheetsAndTransactions(targetBizId, allTxs, sheets, customers)
            }.collect { }
        }
    }

    fun selectAgentForAudit(agent: UserAccount) {
        _selectedAgentForAudit.value = agent
    }

    fun createFieldAgent(adminId: String, businessId: String = "", fullName: String, phone: String, email: String, pass: String, branch: String) {
        viewModelScope.launch {
            // With a blank businessId the agent is created under the loaded business; the
            // parameterless reload that follows always reloads currentLoadedBizId, which can
            // differ from an explicitly passed business.
            val targetBizId = businessId.ifBlank { currentLoadedBizId }
            authRepository.createFieldAgent(
                adminId = adminId,
                businessId = targetBizId,
                fullName = fullName,
                phone = phone,
                email = email,
                pass = pass,
                branch = branch
            ).onSuccess {
                _operationMessage.value = "Field Agent $fullName created!"
                loadAdminData()
            }.onFailure { e ->
                _operationMessage.value = "Agent creation failed: ${e.localizedMessage}"
            }
        }
    }

    fun registerCustomerByAdmin(
        fullName: String,
        phone: String,
        address: String,
        bankName: String = "",
        bankAccountNumber: String = "",
        bankAccountName: String = "",
        dailyRate: Double = 0.0,
        assignedAgentId: String,
        assignedAgentName: String,
        businessId: String = "",
        onSuccess: (Customer) -> Unit
    ) {
        viewModelScope.launch {
            val targetBizId = businessId.ifBlank { currentLoadedBizId }
            // Fields not passed here take the Customer defaults; dailyRate becomes
            // dailyContributionAmount.
            val newCustomer = Customer(
                businessId = targetBizId,
                agentId = assignedAgentId,
                agentName = assignedAgentName,
                fullName = fullName,
                phone = phone,
                address = address,
                bankName = bankName,
                bankAccountNumber = bankAccountNumber,
                bankAccountName = bankAccountName,
                dailyContributionAmount = dailyRate
            )
            customerRepository.registerCustomer(newCustomer).onSuccess { customer ->
                _operationMessage.value = "Customer ${customer.fullName} registered!"
                loadAdminData()
                // onSuccess gets the customer returned by registerCustomer, not newCustomer, and
                // runs right after loadAdminData has started new collectors without waiting for
                // them, so allCustomers may not yet hold the new customer when it runs.
                onSuccess(customer)
            }.onFailure { e ->
                _operationMessage.value = "Registration failed: ${e.localizedMessage}"
            }
        }
    }

    fun approveLoan(loanId: String, adminId: String) {
        // The loan is looked up before the optimistic edit because its isWithdrawal flag picks
        // both the local status and the message: a withdrawal goes straight to DISBURSED, anything
        // else to APPROVED. An unknown id gives null, so the map changes nothing and the
        // non-withdrawal message is used.
        val targetLoan = _allLoans.value.find { it.id == loanId }
        val targetStatus = if (targetLoan?.isWithdrawal == true) LoanStatus.DISBURSED else LoanStatus.APPROVED

        // Optimistically update local StateFlow immediately so UI responds instantly
        _allLoans.value = _allLoans.value.map {
            if (it.id == loanId) it.copy(status = targetStatus) else it
        }

        viewModelScope.launch {
            // Both outcomes reload, and the restarted loan collector's first emission replaces the
            // optimistic list with the repository's data.
            loanRepository.approveLoan(loanId, adminId)
                .onSuccess {
                    _operationMessage.value = if (targetLoan?.isWithdrawal == true) "Payout disbursement approved & completed!" else "Request approved!"
                    loadAdminData()
                }
                .onFailure { e ->
                    // Reload to revert the optimistic update
                    _operationMessage.value = "Approval failed: ${e.localizedMessage}"
                    loadAdminData()
                }
        }
    }

    fun rejectLoan(loanId: String, adminId: String) {
        // Optimistically update local StateFlow immediately
        _allLoans.value = _allLoans.value.map {
            // No lookup is needed here because REJECTED is set whatever kind of request the loan
            // is.
            if (it.id == loanId) it.copy(status = LoanStatus.REJECTED) else it
        }

        viewModelScope.launch {
            loanRepository.rejectLoan(loanId, adminId)
                .onSuccess {
                    _operationMessage.value = "Request rejected."
                    loadAdminData()
                }
                .onFailure { e ->
                    // Reload to revert the optimistic update
                    _operationMessage.value = "Rejection failed: ${e.localizedMessage}"
                    loadAdminData()
                }
        }
    }

    fun refundContributionCharge(sheet: ContributionSheet) {
        viewModelScope.launch {
            contributionRepository.refundContributionCharge(sheet)
                .onSuccess {
                    // toInt truncates toward zero, so a charge of 150.75 shows as ₦150. No reload
                    // is started, so updated sheets arrive only through the sheet collector that
                    // is already running.
                    _operationMessage.value = "Charge of ₦${sheet.chargesDeducted.toInt()} successfully refunded to customer's savings!"
                }
                .onFailure { e ->
                    _operationMessage.value = "Refund failed: ${e.localizedMessage}"
                }
        }
    }

    fun reassignCustomersToAgent(customerIds: Set<String>, targetAgent: UserAccount) {
        viewModelScope.launch {
            customerRepository.reassignCustomersToAgent(customerIds, targetAgent)
                .onSuccess {
                    // The count is the size of the requested id set, not a number reported back by
                    // the repository; both outcomes reload.
                    _operationMessage.value = "Successfully reassigned ${customerIds.size} customers to ${targetAgent.fullName}!"
                    loadAdminData()
                }
                .onFailure { e ->
                    _operationMessage.value = "Reassignment failed: ${e.localizedMessage}"
                    loadAdminData()
                }
        }
    }

    fun adminDeleteContribution(
        sheet: ContributionSheet,
        customer: Customer,
        amountToDelete: Double,
        adminId: String
    ) {
        viewModelScope.launch {
            contributionRepository.adminDeleteContributionFromSheet(
                sheet = sheet,
                customer = customer,
                amountToDelete = amountToDelete,
                adminId = adminId
            ).onSuccess {
                // amountToDelete is truncated the same way in the message, and both success and
                // failure reload.
                _operationMessage.value = "Successfully deleted ₦${amountToDelete.toInt()} contribution from ${sheet.title}!"
                loadAdminData()
            }.onFailure { e ->
                _operationMessage.value = "Deletion failed: ${e.localizedMessage}"
                loadAdminData()
            }
        }
    }

    fun adminUpdateAgentProfile(agent: UserAccount) {
        viewModelScope.launch {
            // Only a successful update reloads; a failure leaves the lists as they were.
            authRepository.updateAgentProfile(agent)
                .onSuccess {
                    _operationMessage.value = "Agent profile for ${agent.fullName} updated!"
                    loadAdminData()
                }.onFailure { e ->
                    _operationMessage.value = "Update failed: ${e.localizedMessage}"
                }
        }
    }

    fun adminResetAgentPassword(agentId: String, newPass: String, onComplete: ((Boolean, String) -> Unit)? = null) {
        viewModelScope.launch {
            authRepository.resetAgentPassword(agentId, newPass)
                .onSuccess {
                    // With a callback, success is reported only through onComplete and
                    // operationMessage is not set; on failure operationMessage is set and
                    // onComplete is also called when present, so such a caller sees both.
                    loadAdminData()
                    if (onComplete != null) {
                        onComplete(true, "Agent password successfully reset!")
                    } else {
                        _operationMessage.value = "Agent password successfully reset!"
                    }
                }.onFailure { e ->
                    _operationMessage.value = "Password reset failed: ${e.localizedMessage}"
                    onComplete?.invoke(false, e.localizedMessage)
                }
        }
    }

    fun adminDeleteAgentAccount(agent: UserAccount) {
        viewModelScope.launch {
            // Only agent.uid is passed to the repository; fullName is used only in the message.
            authRepository.deleteAgentAccountAndUnassignCustomers(agent.uid)
                .onSuccess {
                    _operationMessage.value = "Field Agent account ${agent.fullName} deleted! All assigned customers are now unassigned."
                    loadAdminData()
                }.onFailure { e ->
                    _operationMessage.value = "Delete failed: ${e.localizedMessage}"
                }
        }
    }

    fun adminToggleAgentActiveStatus(agent: UserAccount) {
        viewModelScope.launch {
            // The new state is the negation of the passed object's isActive, and the message reads
            // updatedAgent, so an agent passed as active is reported as inactive.
            val updatedAgent = agent.copy(isActive = !agent.isActive)
            authRepository.updateAgentProfile(updatedAgent)
                .onSuccess {
                    _operationMessage.value = "Agent ${agent.fullName} is now ${if (updatedAgent.isActive) "active" else "inactive"}."
                    loadAdminData()
                }.onFailure { e ->
                    _operationMessage.value = "Status update failed: ${e.localizedMessage}"
                }
        }
    }

    fun adminUpdateCustomerProfile(customer: Customer) {
        viewModelScope.launch {
            customerRepository.updateCustomerProfile(customer)
                .onSuccess {
                    _operationMessage.value = "Customer profile for ${customer.fullName} updated!"
                    loadAdminData()
                }.onFailure { e ->
                    _operationMessage.value = "Update failed: ${e.localizedMessage}"
                }
        }
    }

    fun adminResetCustomerPassword(customerId: String, newPass: String) {
        viewModelScope.launch {
            val cust = _allCustomers.value.find { it.id == customerId }
            // The phone comes from the cached customer list; when the id is not there, an empty
            // string is passed on.
            val phone = cust?.phone ?: ""
            customerRepository.resetCustomerPassword(customerId, phone, newPass)
                .onSuccess {
                    _operationMessage.value = "Customer password successfully reset!"
                    loadAdminData()
                }.onFailure { e ->
                    _operationMessage.value = "Password reset failed: ${e.localizedMessage}"
                }
        }
    }

    fun adminDeleteCustomerAccount(customer: Customer) {
        // Calculate their remaining savings and unpaid loan balance
        val custSheets = _allSheets.value.filter { it.customerId == customer.id }
        // Both guards read the cached sheet and loan lists, so they reflect the collectors' last
        // emissions. Example: loans owing 0.0 and 500.0 give loanDebt 500.0 and stop the delete;
        // debt is checked before savings, so a customer with both sees only the loan message.
        val custLoans = _allLoans.value.filter { 
            it.customerId == customer.id && 
            (it.status == LoanStatus.APPROVED || it.status == LoanStatus.DISBURSED) && 
            !it.isWithdrawal && !it.isReopenRequest 
        }
        val netBalance = custSheets.sumOf { it.calculateMonthlyPayoutSavings() }
        val loanDebt = custLoans.sumOf { it.remainingBalance }

        if (loanDebt > 0.0) {
            // Locale.US with "%,.2f" gives comma grouping and two decimals whatever the device
            // locale, so 12345.5 shows as 12,345.50.
            _operationMessage.value = "Cannot Delete: ${customer.fullName} has an owing loan balance of ₦${String.format(java.util.Locale.US, "%,.2f", loanDebt)}. Clear the loan debt before deleting."
            return
        }

        if (netBalance > 0.0) {
            _operationMessage.value = "Cannot Delete: ${customer.fullName} has an unpaid net savings balance of ₦${String.format(java.util.Locale.US, "%,.2f", netBalance)}. Disburse the savings balance before deleting."
            return
        }

        viewModelScope.launch {
            customerRepository.deleteCustomerAccount(customer.id)
                .onSuccess {
                    _operationMessage.value = "Customer account ${customer.fullName} deleted!"
                    loadAdminData()
                }.onFailure { e ->
                    _operationMessage.value = "Delete failed: ${e.localizedMessage}"
                }
        }
    }

    fun clearMessage() {
        _operationMessage.value = null
    }

    /**
     * Quick status change from the applications list, made as the signed-in admin: APPROVED goes
     * through approveLoan and REJECTED through rejectLoan; no other status is set from here.
     */
    fun updateLoanStatus(loan: Loan, newStatus: LoanStatus) {
        // With nobody signed in the admin id is an empty string, and it is still passed to
        // approveLoan or rejectLoan.
        val adminId = com.google.firebase.auth.FirebaseAuth.getInstance().currentUser?.uid ?: ""
        when (newStatus) {
            LoanStatus.APPROVED -> approveLoan(loan.id, adminId)
            LoanStatus.REJECTED -> rejectLoan(loan.id, adminId)
            else -> {}
        }
    }

    /**
     * Rebuilds allSheets, adminPayoutBalance, allTransactions, the three totals and the per-agent
     * map from the given lists; nothing carries over between runs.
     */
    private fun applySheetsAndTransactions(targetBizId: String, allTxList: List<TransactionRecord>, sheets: List<ContributionSheet>, customers: List<Customer>) {
        _allSheets.value = sheets
        _adminPayoutBalance.value = sheets.sumOf { it.calculateMonthlyPayoutSavings() }
    
        // Create missing CHARGES_DEDUCTION transactions for sheets whose charge has no logged transaction
        val syntheticChargeTxs = sheets.filter { it.chargesDeducted > 0 }.mapNotNull { sheet ->
            val hasLoggedCharge = allTxList.any { tx ->
                tx.type == TransactionType.CHARGES_DEDUCTION && (
                    tx.id == "charges_tx_${sheet.id}" ||
                    tx.note.contains(sheet.id) ||
                    (tx.customerId == sheet.customerId && tx.amount == sheet.chargesDeducted)
                )
            }
            // A sheet counts as logged when any CHARGES_DEDUCTION transaction has the synthetic
            // id, names the sheet id in its note, or matches the sheet's customer and exact
            // charge; otherwise a record is built from the sheet. Example: sheet s1 with a charge
            // of 200 and no match yields id charges_tx_s1, amount 200, timestamped with the
            // sheet's lastUpdated. The customer-and-amount test ignores which sheet, so one
            // transaction can satisfy two sheets with equal charges.
            if (!hasLoggedCharge) {
                // Falls back to the name "Customer" when the sheet's customer is not in the
                // combined customer list.
                val custName = customers.find { it.id == sheet.customerId }?.fullName ?: "Customer"
                TransactionRecord(
                    id = "charges_tx_${sheet.id}",
                    businessId = targetBizId,
                    type = TransactionType.CHARGES_DEDUCTION,
                    customerId = sheet.customerId,
                    customerName = custName,
                    agentId = sheet.agentId,
                    amount = sheet.chargesDeducted,
                    month = sheet.month,
                    year = sheet.year,
                    timestamp = sheet.lastUpdated,
                    note = "Charges Deduction: 1st unit creation charge for ${sheet.title} [${sheet.id}]"
                )
            } else null
        }
    
        // distinctBy keeps the first record of each id and stored transactions come first, so a
        // stored charges_tx_ record wins over a synthetic one; the merged list is then ordered
        // newest first.
        val fullTxList = (allTxList + syntheticChargeTxs).distinctBy { it.id }.sortedByDescending { it.timestamp }
        _allTransactions.value = fullTxList

        // 1. DYNAMIC SYSTEM CALCULATIONS
        // Filter for cash collected: cash contributions and manual loan repayments, NOT automated or net-balance repayments
        val cashInTxs = fullTxList.filter { tx ->
            val isAutoRepay = tx.note.contains("Auto loan repayment", ignoreCase = true) ||
                              (tx.note.contains("loan repayment", ignoreCase = true) && tx.note.contains("contribution", ignoreCase = true))
            // Note checks are case-insensitive substring matches: "auto loan repayment" anywhere,
            // or both "loan repayment" and "contribution", marks a repayment as automatic.
            val isNetBalanceRepay = tx.note.contains("Net Balance", ignoreCase = true)
            // CONTRIBUTION always counts as cash; LOAN_REPAYMENT counts unless marked automatic or
            // net-balance; every other type, including all CHARGES_DEDUCTION records, is left out.
            // Example: a repayment noted "Loan repayment from contribution" is excluded.
            when {
                tx.type == TransactionType.CONTRIBUTION -> true
                tx.type == TransactionType.LOAN_REPAYMENT -> !(isNetBalanceRepay || isAutoRepay)
                else -> false
            }
        }
    
        // Time limits for filters
        val calToday = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Midnight today in the device's default time zone; the totals test timestamp >= boundary,
        // so records dated later than now also count.
        val todayMillis = calToday.timeInMillis
    
        val calWeek = Calendar.getInstance().apply {
            set(Calendar.DAY_OF_WEEK, firstDayOfWeek)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Midnight on the first day of the current week as the default locale defines it, for
        // example Sunday in a US locale.
        val weekMillis = calWeek.timeInMillis
    
        val calMonth = Calendar.getInstance().apply {
            set(Calendar.DATE, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Midnight on the first day of the current month.
        val monthMillis = calMonth.timeInMillis
    
        // Each total sums amounts at or after its boundary, so a transaction from today is counted
        // in all three totals.
        _todaySystemTotal.value = cashInTxs.filter { it.timestamp >= todayMillis }.sumOf { it.amount }
        _weekSystemTotal.value = cashInTxs.filter { it.timestamp >= weekMillis }.sumOf { it.amount }
        _monthSystemTotal.value = cashInTxs.filter { it.timestamp >= monthMillis }.sumOf { it.amount }
    
        // Agent Today Collection map (today's collections per agent, excluding admin entries)
        val agentCollectionMap = cashInTxs.filter { 
            // Leaves out notes containing "(Admin)" in any case; groupBy then puts every record
            // with the same agentId, blank ones included, under one key whose value is the summed
            // amount.
            it.timestamp >= todayMillis && !it.note.contains("(Admin)", ignoreCase = true)
        }.groupBy { it.agentId }.mapValues { it.value.sumOf { tx -> tx.amount } }
    
        _agentTodayCollectionMap.value = agentCollectionMap
    }
}
