package com.dratabex.myapplication.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dratabex.myapplication.data.model.ContributionSheet
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.data.model.Loan
import com.dratabex.myapplication.data.model.LoanStatus
import com.dratabex.myapplication.data.model.TransactionRecord
import com.dratabex.myapplication.data.model.UserAccount
import com.dratabex.myapplication.data.repository.AuthRepository
import com.dratabex.myapplication.data.repository.ContributionRepository
import com.dratabex.myapplication.data.repository.CustomerRepository
import com.dratabex.myapplication.data.repository.LoanRepository
import com.dratabex.myapplication.ui.agent.CustomerAdvancedFilter
import com.dratabex.myapplication.ui.agent.CustomerQuickFilter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Holds admin screen state for one business at a time. Each public StateFlow is a read-only view
 * of a private MutableStateFlow that only this class writes.
 */
class AdminViewModel(
    private val customerRepository: CustomerRepository = CustomerRepository(),
    private val loanRepository: LoanRepository = LoanRepository(),
    private val contributionRepository: ContributionRepository = ContributionRepository(),
    private val authRepository: AuthRepository = AuthRepository()
) : ViewModel() {

    private val _allCustomers = MutableStateFlow<List<Customer>>(emptyList())
    val allCustomers: StateFlow<List<Customer>> = _allCustomers.asStateFlow()

    // Advanced search & filters state flows
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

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

    fun updateSearchQuery(query: String) { _searchQuery.value = query }
    fun clearSearchQuery() { _searchQuery.value = "" }
    fun updateQuickFilter(filter: CustomerQuickFilter) { _selectedQuickFilter.value = filter }
    fun updateAdvancedFilters(filters: Set<CustomerAdvancedFilter>) { _selectedAdvancedFilters.value = filters }

    fun updateAgentDetailQuickFilter(filter: CustomerQuickFilter) { _agentDetailQuickFilter.value = filter }
    fun updateAgentDetailAdvancedFilters(filters: Set<CustomerAdvancedFilter>) { _agentDetailAdvancedFilters.value = filters }
    fun updateAgentDetailSearchQuery(query: String) { _agentDetailSearchQuery.value = query }
    fun clearAgentDetailSearchQuery() { _agentDetailSearchQuery.value = "" }

    private val _allLoans = MutableStateFlow<List<Loan>>(emptyList())
    val allLoans: StateFlow<List<Loan>> = _allLoans.asStateFlow()

    private val _agents = MutableStateFlow<List<UserAccount>>(emptyList())
    val agents: StateFlow<List<UserAccount>> = _agents.asStateFlow()

    private val _allTransactions = MutableStateFlow<List<TransactionRecord>>(emptyList())
    val allTransactions: StateFlow<List<TransactionRecord>> = _allTransactions.asStateFlow()

    private val _allSheets = MutableStateFlow<List<ContributionSheet>>(emptyList())
    val allSheets: StateFlow<List<ContributionSheet>> = _allSheets.asStateFlow()

    private val _selectedAgentForAudit = MutableStateFlow<UserAccount?>(null)
    val selectedAgentForAudit: StateFlow<UserAccount?> = _selectedAgentForAudit.asStateFlow()

    // Dashboard System Metrics
    private val _todaySystemTotal = MutableStateFlow(0.0)
    val todaySystemTotal: StateFlow<Double> = _todaySystemTotal.asStateFlow()

    private val _adminPayoutBalance = MutableStateFlow(0.0)
    val adminPayoutBalance: StateFlow<Double> = _adminPayoutBalance.asStateFlow()

    private val _adminLoanBalance = MutableStateFlow(0.0)
    val adminLoanBalance: StateFlow<Double> = _adminLoanBalance.asStateFlow()

    private val _weekSystemTotal = MutableStateFlow(0.0)
    val weekSystemTotal: StateFlow<Double> = _weekSystemTotal.asStateFlow()

    private val _monthSystemTotal = MutableStateFlow(0.0)
    val monthSystemTotal: StateFlow<Double> = _monthSystemTotal.asStateFlow()

    // Per-agent today collection
    private val _agentTodayCollectionMap = MutableStateFlow<Map<String, Double>>(emptyMap())
    val agentTodayCollectionMap: StateFlow<Map<String, Double>> = _agentTodayCollectionMap.asStateFlow()

    // Success/Error toast states
    private val _operationMessage = MutableStateFlow<String?>(null)
    val operationMessage: StateFlow<String?> = _operationMessage.asStateFlow()

    // Track currently loaded businessId so refresh after CRUD operations always uses the right org
    private var currentLoadedBizId: String = ""

    /**
     * A blank argument falls back to the last loaded business. If both are blank, the lists and
     * totals are emptied and currentLoadedBizId is left unchanged.
     */
    fun loadAdminData(businessId: String = currentLoadedBizId) {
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
        // Stored before the collectors start so that later no-argument reloads after create,
        // update or delete calls target the same business.
        currentLoadedBizId = targetBizId

        // Sync loan agents onto all customers
        viewModelScope.launch {
            // Runs in its own coroutine and is not awaited, so the loads below do not wait for it.
            customerRepository.syncAllCustomerLoanAgents()
        }

        viewModelScope.launch {
            customerRepository.getCustomersForBusiness(targetBizId).collect { list ->
                _allCustomers.value = list
            }
        }
        viewModelScope.launch {
            loanRepository.getLoansForBusiness(targetBizId).collect { list ->
                _allLoans.value = list
            }
        }
        viewModelScope.launch {
            authRepository.getAgentsForBusiness(targetBizId).collect { list ->
                _agents.value = list
            }
        }
        
        // Calculate global transaction sums
        viewModelScope.launch {
            // Re-runs the whole block whenever any of the three sources emits, always using the
            // latest list from each. The block writes state itself, so the trailing collect only
            // keeps the combined flow running.
            combine(
                contributionRepository.getTransactionsForBusiness(targetBizId),
                contributionRepository.getContributionSheetsForBusiness(targetBizId),
                customerRepository.getCustomersForBusiness(targetBizId)
            ) { allTxs, sheets, customers ->
                // STRICT FILTER: Discard any transaction/sheet/customer mismatching this exact businessId
                val filteredTxs = allTxs.filter { it.businessId == targetBizId }
                val filteredSheets = sheets.filter { it.businessId == targetBizId }
                val filteredCustomers = customers.filter { it.businessId == targetBizId }

                _allTransactions.value = filteredTxs
                _allSheets.value = filteredSheets

                // Combine unique customer IDs from filtered sheets and transactions
                val relevantCustomerIds = filteredSheets.map { it.customerId }.toMutableSet()
                // Only CONTRIBUTION transactions add customer ids. Other transaction types do not
                // make a customer count toward the totals.
                relevantCustomerIds.addAll(filteredTxs.filter { it.type == "CONTRIBUTION" }.map { it.customerId })
                
                // Filter to ensure only valid customers (matching businessId) count
                val validCustomers = filteredCustomers.filter { 
                    it.businessId == targetBizId && !it.isArchived && !it.isDeleted 
                }
                val validCustomerIds = validCustomers.map { it.id }.toSet()
                // A customer seen in sheets or transactions is excluded if they are archived,
                // deleted, or missing from this business's customer list.
                val finalRelevantIds = relevantCustomerIds.filter { it in validCustomerIds }.toSet()

                // Group sheets and transactions for efficient per-customer lookups
                val sheetsByCust = filteredSheets.groupBy { it.customerId }
                val txsByCust = filteredTxs.filter { it.type == "CONTRIBUTION" }.groupBy { it.customerId }

                // Precompute Today's metrics across all customers
                val todayStr = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date())
                var totalToday = 0.0
                finalRelevantIds.forEach { custId ->
                    val custSheets = sheetsByCust[custId] ?: emptyList()
                    val custTxs = txsByCust[custId] ?: emptyList()
                    // Only the first sheet that is active today counts. If there is none, this
                    // part adds 0 for the customer, though the look-back below may still add an
                    // amount.
                    val todayY = custSheets.find { it.isActiveToday }?.let { sheet ->
                        var count = custTxs.filter { tx ->
                            val txDateStr = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date(tx.date))
                            txDateStr == todayStr && tx.sheetTitle == sheet.title && tx.parentSheetTitle == sheet.parentTitle
                        }.sumOf { tx -> tx.selfContributionPaidSoFar }
                        // A sheet counts as forwarded when its parentTitle is non-blank and does
                        // not contain "Secondary Savings", or when its title contains "Credit
                        // Balance Forwarded". The same test is repeated in the look-back, so keep
                        // both in step.
                        val isForwarded = (sheet.parentTitle.isNotBlank() && !sheet.parentTitle.contains("Secondary Savings")) || sheet.title.contains("Credit Balance Forwarded")
                        // A forwarded sheet with nothing paid today falls back to the cycle day
                        // times dailyPayment. For example, if getCurrentDayOfCycle returns 3 and
                        // dailyPayment is 500, the amount is 1500.
                        if (isForwarded && count == 0.0) {
                            count = (TimeUtils.getCurrentDayOfCycle(sheet.startDate) * sheet.dailyPayment)
                        }
                        count
                    } ?: 0.0
                    totalToday += todayY

                    // Look back if inactive
                    val hasInactiveToday = custSheets.any { TimeUtils.isToday(it.startDate) && !it.isActiveToday }
                    if (hasInactiveToday) {
                        // Starting at Long.MIN_VALUE lets the first candidate always win. The
                        // strict > keeps the earlier sheet when two days tie.
                        var latestDay = Long.MIN_VALUE
                        var latestSheet: ContributionSheet? = null
                        custSheets.filter { !TimeUtils.isToday(it.startDate) && !it.isReopened }
                            .forEach { sheet ->
                                val isForwarded = (sheet.parentTitle.isNotBlank() && !sheet.parentTitle.contains("Secondary Savings")) || sheet.title.contains("Credit Balance Forwarded")
                                val day = if (isForwarded) {
                                    val createdDate = TimeUtils.parseStartDate(sheet.startDate)
                                    // A forwarded sheet's day is the start of its start date plus
                                    // orderIndex whole days. For example, orderIndex 2 adds 2 ×
                                    // 86,400,000 = 172,800,000 ms.
                                    TimeUtils.getStartOfDay(createdDate) + (sheet.orderIndex.toLong() * 24L * 60L * 60L * 1000L)
                                } else TimeUtils.getPastContributionDay(sheet.startDate)
                                if (day > latestDay) {
                                    latestDay = day
                                    latestSheet = sheet
                                }
                            }
                        // If no earlier sheet qualifies, nothing is added for this customer.
                        if (latestSheet != null) {
                            // latestSheet is a var reassigned inside a lambda, so it cannot be
                            // smart-cast and each use needs !!.
                            var count = custTxs.filter { tx ->
                                val txDateStr = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date(tx.date))
                                txDateStr == todayStr && tx.sheetTitle == latestSheet!!.title && tx.parentSheetTitle == latestSheet!!.parentTitle
                            }.sumOf { tx -> tx.selfContributionPaidSoFar }
                            val latestIsForwarded = (latestSheet!!.parentTitle.isNotBlank() && !latestSheet!!.parentTitle.contains("Secondary Savings")) || latestSheet!!.title.contains("Credit Balance Forwarded")
                            // This fallback is a single dailyPayment, unlike the cycle-day
                            // multiple used for the active sheet.
                            if (latestIsForwarded && count == 0.0) {
                                count = latestSheet!!.dailyPayment
                            }
                            // The look-back amount is added on top of any active-sheet amount
                            // already counted for the same customer.
                            totalToday += count
                        }
                    }
                }
                _todaySystemTotal.value = totalToday

                // Compute Bank balances
                var payoutSum = 0.0
                var loanSum = 0.0
                // Per customer, the net is the sum over sheets of 0.80 × selfContributionPaidSoFar
                // + bonusGeneratedSoFar. For example, 1000 paid with a 50 bonus gives 850, which
                // goes to payout. A negative net goes to the loan sum as its absolute value, and a
                // net of exactly 0 goes to neither.
                finalRelevantIds.forEach { custId ->
                    val custSheets = sheetsByCust[custId] ?: emptyList()
                    val netSave = custSheets.sumOf { sheet ->
                        (sheet.selfContributionPaidSoFar * 0.80) + sheet.bonusGeneratedSoFar
                    }
                    if (netSave > 0) payoutSum += netSave
                    if (netSave < 0) loanSum += abs(netSave)
                }
                _adminPayoutBalance.value = payoutSum
                _adminLoanBalance.value = loanSum
            }.collect { }
        }
    }

    fun selectAgentForAudit(agent: UserAccount) {
        _selectedAgentForAudit.value = agent
    }

    fun createFieldAgent(adminId: String, businessId: String = "", fullName: String, phone: String, email: String, pass: String, branch: String) {
        viewModelScope.launch {
            // A blank businessId falls back to the currently loaded business.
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
                // Reloads with no argument, so the reload uses currentLoadedBizId.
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
            // A blank businessId falls back to the currently loaded business.
            val targetBizId = businessId.ifBlank { currentLoadedBizId }
            customerRepository.registerCustomer(
                fullName = fullName,
                phone = phone,
                address = address,
                bankName = bankName,
                bankAccountNumber = bankAccountNumber,
                bankAccountName = bankAccountName,
                dailyRate = dailyRate,
                assignedAgentId = assignedAgentId,
                assignedAgentName = assignedAgentName,
                businessId = targetBizId
            ).onSuccess { customer ->
                _operationMessage.value = "Customer ${customer.fullName} registered!"
                loadAdminData()
                // Runs right after the reload is launched, not after it finishes, because
                // loadAdminData only starts coroutines.
                onSuccess(customer)
            }.onFailure { e ->
                _operationMessage.value = "Registration failed: ${e.localizedMessage}"
            }
        }
    }

    fun approveLoan(loanId: String, adminId: String) {
        // Read before the optimistic update replaces the list, so the success message uses the
        // loan's original isWithdrawal.
        val targetLoan = _allLoans.value.find { it.id == loanId }
        // Withdrawal loans move straight to DISBURSED, and all other loans move to APPROVED. An
        // unknown id yields APPROVED, but the map below then changes nothing.
        val targetStatus = if (targetLoan?.isWithdrawal == true) LoanStatus.DISBURSED else LoanStatus.APPROVED

        // Optimistically update local StateFlow immediately so UI responds instantly
        _allLoans.value = _allLoans.value.map {
            if (it.id == loanId) it.copy(status = targetStatus) else it
        }

        viewModelScope.launch {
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
                    // toInt drops the fraction, so 150.75 is shown as 150.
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
                // toInt drops the fraction, so the message can show less than the amount actually
                // deleted.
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
            authRepository.updateAgentProfile(agent)
                .onSuccess {
                    _operationMessage.value = "Agent profile for ${agent.fullName} updated!"
                    loadAdminData()
                }.onFailure { e ->
                    _operationMessage.value = "Update failed: ${e.localizedMessage}"
                }
        }
    }

    /**
     * When onComplete is given, success is reported only through it and not through
     * operationMessage. On failure, both are set.
     */
    fun adminResetAgentPassword(agentId: String, newPass: String, onComplete: ((Boolean, String) -> Unit)? = null) {
        viewModelScope.launch {
            authRepository.resetAgentPassword(agentId, newPass)
                .onSuccess {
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
            // The flipped copy is what gets saved, and the message reports the new state from
            // updatedAgent.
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
            // Looks the customer up in the list already loaded. If the customer is not there, an
            // empty phone is passed.
            val cust = _allCustomers.value.find { it.id == customerId }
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

    /**
     * All checks use the lists already loaded and run before any repository call. Loan debt is
     * checked first, so its message wins when both checks would fail.
     */
    fun adminDeleteCustomerAccount(customer: Customer) {
        // Calculate their remaining savings and unpaid loan balance
        val custSheets = _allSheets.value.filter { it.customerId == customer.id }
        // Only APPROVED or DISBURSED loans that are neither withdrawals nor reopen requests count
        // as debt.
        val custLoans = _allLoans.value.filter { 
            it.customerId == customer.id && 
            (it.status == LoanStatus.APPROVED || it.status == LoanStatus.DISBURSED) && 
            !it.isWithdrawal && !it.isReopenRequest 
        }
        val netBalance = custSheets.sumOf { it.calculateMonthlyPayoutSavings() }
        val loanDebt = custLoans.sumOf { it.remainingBalance }

        if (loanDebt > 0.0) {
            // Locale.US with "%,.2f" formats 12345.5 as 12,345.50.
            _operationMessage.value = "Cannot Delete: ${customer.fullName} has an owing loan balance of ₦${String.format(java.util.Locale.US, "%,.2f", loanDebt)}. Clear the loan debt before deleting."
            return
        }

        // Only a positive net savings total blocks deletion. A zero or negative total lets it
        // proceed.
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
        val adminId = com.google.firebase.auth.FirebaseAuth.getInstance().currentUser?.uid ?: ""
        when (newStatus) {
            LoanStatus.APPROVED -> approveLoan(loan.id, adminId)
            LoanStatus.REJECTED -> rejectLoan(loan.id, adminId)
            else -> {}
        }
    }
}
