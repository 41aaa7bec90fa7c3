/*
 * Backs the platform owner's admin screens. It holds businesses, support cases, audit logs,
 * platform settings and overview stats as read-only StateFlows, filled from three repositories.
 * Construction starts the list and settings loads, which collect repository flows so each emitted
 * value replaces the held state; overview and per-business stats are fetched once per call. Each
 * write follows one pattern: isLoading goes true, the repository call runs in viewModelScope,
 * isLoading goes false, and operationMessage holds a success or failure text until clearMessage.
 * Selected business, support case and audit log are local state, patched in place after a
 * successful update to the same id.
 */
package com.dratabex.myapplication.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dratabex.myapplication.data.model.AuditLog
import com.dratabex.myapplication.data.model.Business
import com.dratabex.myapplication.data.model.PlatformSettings
import com.dratabex.myapplication.data.model.SupportCase
import com.dratabex.myapplication.data.model.TransactionRecord
import com.dratabex.myapplication.data.repository.BusinessRepository
import com.dratabex.myapplication.data.repository.BusinessStats
import com.dratabex.myapplication.data.repository.PlatformActivity
import com.dratabex.myapplication.data.repository.PlatformOverviewStats
import com.dratabex.myapplication.data.repository.SettingsRepository
import com.dratabex.myapplication.data.repository.SupportRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The repositories default to new instances, so tests can pass their own in through the
 * constructor.
 */
class PlatformOwnerViewModel(
    private val businessRepository: BusinessRepository = BusinessRepository(),
    private val supportRepository: SupportRepository = SupportRepository(),
    private val settingsRepository: SettingsRepository = SettingsRepository()
) : ViewModel() {

    private val _businesses = MutableStateFlow<List<Business>>(emptyList())
    val businesses: StateFlow<List<Business>> = _businesses.asStateFlow()

    private val _selectedBusiness = MutableStateFlow<Business?>(null)
    val selectedBusiness: StateFlow<Business?> = _selectedBusiness.asStateFlow()

    private val _selectedBusinessStats = MutableStateFlow<BusinessStats?>(null)
    val selectedBusinessStats: StateFlow<BusinessStats?> = _selectedBusinessStats.asStateFlow()

    private val _platformOverviewStats = MutableStateFlow<PlatformOverviewStats?>(null)
    val platformOverviewStats: StateFlow<PlatformOverviewStats?> = _platformOverviewStats.asStateFlow()

    private val _recentActivities = MutableStateFlow<List<PlatformActivity>>(emptyList())
    val recentActivities: StateFlow<List<PlatformActivity>> = _recentActivities.asStateFlow()

    private val _supportCases = MutableStateFlow<List<SupportCase>>(emptyList())
    val supportCases: StateFlow<List<SupportCase>> = _supportCases.asStateFlow()

    private val _selectedSupportCase = MutableStateFlow<SupportCase?>(null)
    val selectedSupportCase: StateFlow<SupportCase?> = _selectedSupportCase.asStateFlow()

    private val _auditLogs = MutableStateFlow<List<AuditLog>>(emptyList())
    val auditLogs: StateFlow<List<AuditLog>> = _auditLogs.asStateFlow()

    private val _selectedAuditLog = MutableStateFlow<AuditLog?>(null)
    val selectedAuditLog: StateFlow<AuditLog?> = _selectedAuditLog.asStateFlow()

    /**
     * Holds a default PlatformSettings() until the repository flow emits for the first time.
     */
    private val _platformSettings = MutableStateFlow(PlatformSettings())
    val platformSettings: StateFlow<PlatformSettings> = _platformSettings.asStateFlow()

    /**
     * Each call launches another collector that runs until the flow completes or viewModelScope is
     * cancelled. Calling it again adds a second collector writing the same state.
     */
    fun loadPlatformSettings() {
        viewModelScope.launch {
            settingsRepository.getPlatformSettings().collect { settings ->
                _platformSettings.value = settings
            }
        }
    }

    fun updatePlatformSettings(
        updatedSettings: PlatformSettings,
        actorUid: String,
        actorName: String,
        actorRole: String
    ) {
        // This is set before launch, so the UI sees loading at once. It is cleared before the
        // result is checked, so both branches leave it false.
        _isLoading.value = true
        viewModelScope.launch {
            val result = settingsRepository.updatePlatformSettings(updatedSettings, actorUid, actorName, actorRole)
            _isLoading.value = false
            result.onSuccess {
                _operationMessage.value = "Platform Settings updated successfully!"
            }.onFailure {
                _operationMessage.value = "Failed to update platform settings: ${it.localizedMessage}"
            }
        }
    }

    /**
     * Property initializers and init blocks run in textual order, so _isLoading and
     * _operationMessage are not yet initialized here. Every method called below leaves both
     * untouched, and any call added here must do the same.
     */
    init {
        loadBusinesses()
        loadPlatformOverviewStats()
        loadSupportCases()
        loadAuditLogs()
        loadPlatformSettings()
    }

    /**
     * The loading pattern of loadPlatformSettings applies here as well: one collector per call,
     * each emission replacing the list.
     */
    fun loadSupportCases() {
        viewModelScope.launch {
            supportRepository.getAllSupportCases().collect { cases ->
                _supportCases.value = cases
            }
        }
    }

    fun loadAuditLogs() {
        viewModelScope.launch {
            supportRepository.getAuditLogs().collect { logs ->
                _auditLogs.value = logs
            }
        }
    }

    /**
     * This only stores the given object. It is not re-read from supportCases, so later list
     * emissions do not refresh it.
     */
    fun selectSupportCase(case: SupportCase) {
        _selectedSupportCase.value = case
    }

    fun clearSelectedSupportCase() {
        _selectedSupportCase.value = null
    }

    fun selectAuditLog(log: AuditLog) {
        _selectedAuditLog.value = log
    }

    fun clearSelectedAuditLog() {
        _selectedAuditLog.value = null
    }

    fun createSupportCase(
        businessId: String,
        category: String,
        affectedId: String,
        description: String,
        openedByUid: String,
        openedByName: String,
        actorRole: String
    ) {
        _isLoading.value = true
        viewModelScope.launch {
            val result = supportRepository.createSupportCase(businessId, category, affectedId, description, openedByUid, openedByName, actorRole)
            _isLoading.value = false
            result.onSuccess { newCase ->
                _operationMessage.value = "Support Case '${newCase.id}' opened successfully!"
            }.onFailure {
                _operationMessage.value = "Failed to open case: ${it.localizedMessage}"
            }
        }
    }

    /**
     * businessId is passed through to the repository alongside the case id.
     */
    fun updateSupportCaseStatus(
        caseId: String,
        newStatus: String,
        investigationNotes: String,
        reviewerUid: String,
        reviewerName: String,
        actorRole: String,
        businessId: String
    ) {
        _isLoading.value = true
        viewModelScope.launch {
            val result = supportRepository.updateSupportCaseStatus(caseId, newStatus, investigationNotes, reviewerUid, reviewerName, actorRole, businessId)
            _isLoading.value = false
            result.onSuccess {
                _operationMessage.value = "Case '$caseId' updated to status '$newStatus'!"
                // This patches only the open detail view. For example, if case "C1" is selected
                // and "C1" moves to "closed", the selection shows "closed" and the new notes at
                // once. If "C2" is selected it is left alone, and the list changes only through
                // the supportCases flow.
                val current = _selectedSupportCase.value
                if (current != null && current.id == caseId) {
                    _selectedSupportCase.value = current.copy(
                        status = newStatus,
                        investigationNotes = investigationNotes
                    )
                }
            }.onFailure {
                _operationMessage.value = "Case status update failed: ${it.localizedMessage}"
            }
        }
    }

    /**
     * originalTx may be null and is passed to the repository unchanged.
     */
    fun executeFinancialCorrection(
        supportCase: SupportCase,
        correctionReason: String,
        actorUid: String,
        actorName: String,
        actorRole: String,
        originalTx: TransactionRecord?
    ) {
        _isLoading.value = true
        viewModelScope.launch {
            val result = supportRepository.executeFinancialCorrection(supportCase, correctionReason, actorUid, actorName, actorRole, originalTx)
            _isLoading.value = false
            result.onSuccess {
                _operationMessage.value = "Auditable Financial Correction executed for Case '${supportCase.id}'!"
                // On success the case selection is cleared, which closes any detail view bound to
                // selectedSupportCase. On failure the selection is kept.
                clearSelectedSupportCase()
            }.onFailure {
                _operationMessage.value = "Financial correction failed: ${it.localizedMessage}"
            }
        }
    }

    /**
     * This is a single fetch. On failure nothing is written, so the previous value stays (null
     * before the first success) and no message is shown.
     */
    fun loadPlatformOverviewStats() {
        viewModelScope.launch {
            val result = businessRepository.getPlatformOverviewStats()
            result.onSuccess {
                _platformOverviewStats.value = it
            }
        }
    }

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * StateFlow drops a value equal to the current one. Setting the same text twice in a row emits
     * once, unless clearMessage runs in between.
     */
    private val _operationMessage = MutableStateFlow<String?>(null)
    val operationMessage: StateFlow<String?> = _operationMessage.asStateFlow()

    fun loadBusinesses() {
        viewModelScope.launch {
            // Make sure the default business exists before loading the list
            try {
                // The exception is caught so that a seeding error does not cancel the coroutine
                // before the business list is collected.
                businessRepository.initializeDefaultBusiness()
            } catch (e: Exception) {
                // Seeding failures are ignored
            }

            businessRepository.getAllBusinesses().collect { businessList ->
                _businesses.value = businessList
                // Recent activities are rebuilt from each emitted list, so they always match the
                // businesses currently held.
                _recentActivities.value = businessRepository.getRecentPlatformActivities(businessList)
            }
        }
    }

    fun selectBusiness(business: Business) {
        _selectedBusiness.value = business
        // Stats are reset first so the previous business's numbers are not shown while loading. If
        // the request fails they stay null, and a reply for a business no longer selected is dropped.
        _selectedBusinessStats.value = null
        viewModelScope.launch {
            val result = businessRepository.getBusinessStats(business.id)
            result.onSuccess {
                // For example, select A, then B before A's stats arrive. A's reply finds B
                // selected and is discarded, while B's reply is stored.
                if (_selectedBusiness.value?.id == business.id) _selectedBusinessStats.value = it
            }
        }
    }

    fun clearSelectedBusiness() {
        _selectedBusiness.value = null
        // Stats are cleared together with the selection. After clearing, a pending stats reply
        // finds a null selection id and is discarded.
        _selectedBusinessStats.value = null
    }

    fun createBusiness(
        businessName: String,
        businessPhone: String = "",
        businessEmail: String = "",
        adminName: String = "",
        adminPassword: String = ""
    ) {
        // The name check runs before isLoading is touched, so "  " only sets the message and sends
        // no request. The other fields default to "" and are passed as given.
        if (businessName.isBlank()) {
            _operationMessage.value = "Business name cannot be empty."
            return
        }
        _isLoading.value = true
        viewModelScope.launch {
            val result = businessRepository.createBusiness(businessName, businessPhone, businessEmail, adminName, adminPassword)
            _isLoading.value = false
            result.onSuccess { newBiz ->
                _operationMessage.value = "Business '${newBiz.businessName}' registered successfully!"
            }.onFailure {
                _operationMessage.value = "Registration failed: ${it.localizedMessage}"
            }
        }
    }

    fun setBusinessStatus(businessId: String, status: String) {
        _isLoading.value = true
        viewModelScope.launch {
            val result = businessRepository.setBusinessStatus(businessId, status)
            _isLoading.value = false
            result.onSuccess {
                // The message shows the status upper-cased, while the local copy stores it
                // lower-cased. For example, "Active" shows 'ACTIVE' and sets businessStatus to
                // "active".
                _operationMessage.value = "Business status updated to '${status.uppercase()}'!"
                // Update selected business locally
                val currentSelected = _selectedBusiness.value
                if (currentSelected != null && currentSelected.id == businessId) {
                    // Only the selected copy is patched here. The businesses list changes only
                    // when getAllBusinesses emits again.
                    _selectedBusiness.value = currentSelected.copy(businessStatus = status.lowercase())
                }
            }.onFailure {
                _operationMessage.value = "Status update failed: ${it.localizedMessage}"
            }
        }
    }

    /**
     * Null means no pending message. Clearing after display lets the same text be shown again
     * later.
     */
    fun clearMessage() {
        _operationMessage.value = null
    }
}
