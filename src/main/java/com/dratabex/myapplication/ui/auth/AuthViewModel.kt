/*
 * Keeps sign-in state for the screens in two StateFlows: uiState, which moves between Idle,
 * Loading, Success and Error, and currentUser, the signed-in UserAccount or null. On construction
 * it starts collecting the repository's current-user stream, so both flows follow sign-in changes
 * made elsewhere. The action methods write to the same flows from their own coroutines in
 * viewModelScope. Most actions set Loading, call one suspend AuthRepository method that returns a
 * Result, and map success or failure back to a state. Customer activation, code generation and the
 * password resets report their outcome to a caller-supplied callback instead.
 */
package com.dratabex.myapplication.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.dratabex.myapplication.data.model.UserAccount
import com.dratabex.myapplication.data.model.UserRole
import com.dratabex.myapplication.data.repository.AuthRepository
import com.dratabex.myapplication.ui.agent.AgentViewModel
import com.dratabex.myapplication.ui.customer.CustomerViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AuthViewModel(
    private val authRepository: AuthRepository = AuthRepository()
) : ViewModel() {

    /**
     * Starts at Idle; only this class writes to it, and screens read it through the read-only
     * uiState.
     */
    private val _uiState = MutableStateFlow<AuthUiState>(AuthUiState.Idle)
    val uiState: StateFlow<AuthUiState> = _uiState.asStateFlow()

    /**
     * Null means no account is held; every successful sign-in path stores the returned UserAccount
     * here.
     */
    private val _currentUser = MutableStateFlow<UserAccount?>(null)
    val currentUser: StateFlow<UserAccount?> = _currentUser.asStateFlow()

    /**
     * Observation must start at construction so a session that already exists is picked up before
     * any screen action runs.
     */
    init {
        observeUser()
    }

    private fun observeUser() {
        viewModelScope.launch {
            // The collector lives as long as viewModelScope, so each later emission overwrites
            // whatever state the action methods last set.
            authRepository.observeCurrentUser().collect { user ->
                _currentUser.value = user
                if (user != null) {
                    _uiState.value = AuthUiState.Success(user)
                } else {
                    _uiState.value = AuthUiState.Idle
                }
            }
        }
    }

    fun login(identifier: String, pass: String) {
        if (identifier.isBlank() || pass.isBlank()) {
            _uiState.value = AuthUiState.Error("Please enter your email or phone number, and password.")
            return
        }
        _uiState.value = AuthUiState.Loading
        viewModelScope.launch {
            val result = authRepository.login(identifier.trim(), pass.trim())
            result.onSuccess { user ->
                _currentUser.value = user
                _uiState.value = AuthUiState.Success(user)
            }.onFailure { error ->
                _uiState.value = AuthUiState.Error(error.message ?: "Authentication failed")
            }
        }
    }

    /**
     * Only identifier, password and full name are required; phoneInput and branch pass through
     * even when empty, and businessName defaults to "".
     */
    fun registerAdmin(identifier: String, pass: String, fullName: String, phoneInput: String, branch: String, businessName: String = "") {
        if (identifier.isBlank() || pass.isBlank() || fullName.isBlank()) {
            _uiState.value = AuthUiState.Error("Please fill in all required fields.")
            return
        }
        // Five characters are rejected and six are accepted. The password is trimmed, as sign-in
        // trims the one it is given.
        if (pass.trim().length < 6) {
            _uiState.value = AuthUiState.Error("Password must be at least 6 characters.")
            return
        }
        _uiState.value = AuthUiState.Loading
        viewModelScope.launch {
            // Only the password is trimmed here; identifier, name and the other fields reach the
            // repository exactly as typed.
            val result = authRepository.registerAdmin(identifier, pass.trim(), fullName, phoneInput, branch, businessName)
            // Success sets no user: the pending-approval notice is carried as an Error state and
            // currentUser is left as it was.
            result.onSuccess {
                _uiState.value = AuthUiState.Error("Your business account registration has been submitted! It is currently pending approval by the Platform Owner. Please log in once approved.")
            }.onFailure { error ->
                _uiState.value = AuthUiState.Error(error.message ?: "Registration failed")
            }
        }
    }

    /**
     * No repository call is made: the fixed account goes straight into both flows, and a later
     * emission from the observer replaces it.
     */
    fun loginAsDemo(role: UserRole) {
        val demoUser = UserAccount(
            uid = if (role == UserRole.ADMIN) "demo_admin_uid" else "demo_agent_uid",
            email = if (role == UserRole.ADMIN) "admin@demo.example" else "agent@demo.example",
            fullName = if (role == UserRole.ADMIN) "Demo Administrator" else "Demo Field Agent",
            phone = "08000000000",
            role = role,
            branch = "Main Office"
        )
        _currentUser.value = demoUser
        _uiState.value = AuthUiState.Success(demoUser)
    }

    /**
     * onComplete runs only after a successful clear, once currentUser is null and the state is
     * Idle; on failure it is never called.
     */
    fun clearDatabase(onComplete: () -> Unit) {
        _uiState.value = AuthUiState.Loading
        viewModelScope.launch {
            val result = authRepository.clearAllDatabaseData()
            result.onSuccess {
                _currentUser.value = null
                _uiState.value = AuthUiState.Idle
                onComplete()
            }.onFailure { error ->
                _uiState.value = AuthUiState.Error("Failed to clear database: ${error.localizedMessage}")
            }
        }
    }

    /**
     * On success the state is put back to Success with the cached user, or to Idle when none is
     * held.
     */
    fun resendVerificationEmail() {
        _uiState.value = AuthUiState.Loading
        viewModelScope.launch {
            val result = authRepository.sendEmailVerification()
            result.onSuccess {
                val user = _currentUser.value
                if (user != null) {
                    _uiState.value = AuthUiState.Success(user)
                } else {
                    _uiState.value = AuthUiState.Idle
                }
            }.onFailure { error ->
                _uiState.value = AuthUiState.Error("Failed to resend: ${error.message}")
            }
        }
    }

    fun reloadUser() {
        _uiState.value = AuthUiState.Loading
        viewModelScope.launch {
            val result = authRepository.reloadUser()
            result.onSuccess {
                // Sync email verification status with local user account
                val authUser = FirebaseAuth.getInstance().currentUser
                val currentUserAccount = _currentUser.value
                if (currentUserAccount != null) {
                    val updatedUserAccount = currentUserAccount.copy(
                        isEmailVerified = authUser?.isEmailVerified ?: false
                    )
                    _currentUser.value = updatedUserAccount
                    _uiState.value = AuthUiState.Success(updatedUserAccount)
                } else {
                    _uiState.value = AuthUiState.Idle
                }
            }.onFailure { error ->
                _uiState.value = AuthUiState.Error("Failed to verify status: ${error.message}")
            }
        }
    }

    /**
     * Neither uiState nor the input is checked here; the callback receives (true, null) on success
     * or (false, message) on failure.
     */
    fun activateCustomer(phone: String, code: String, pass: String, onResult: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            val result = authRepository.activateCustomerAccount(phone, code, pass)
            result.onSuccess {
                onResult(true, null)
            }.onFailure { error ->
                onResult(false, error.localizedMessage ?: "Activation failed")
            }
        }
    }

    /**
     * Unlike login, phone and password are passed on untrimmed.
     */
    fun loginCustomer(phone: String, pass: String) {
        if (phone.isBlank() || pass.isBlank()) {
            _uiState.value = AuthUiState.Error("Please enter your registered phone number and password.")
            return
        }
        _uiState.value = AuthUiState.Loading
        viewModelScope.launch {
            val result = authRepository.loginCustomer(phone, pass)
            result.onSuccess { user ->
                _currentUser.value = user
                _uiState.value = AuthUiState.Success(user)
            }.onFailure { error ->
                _uiState.value = AuthUiState.Error(error.message ?: "Authentication failed")
            }
        }
    }

    /**
     * The callback gets exactly one non-null value: the code on success, or an error message on
     * failure.
     */
    fun generateActivationCode(customerId: String, onResult: (String?, String?) -> Unit) {
        viewModelScope.launch {
            val result = authRepository.generateActivationCode(customerId)
            result.onSuccess { code ->
                onResult(code, null)
            }.onFailure { error ->
                onResult(null, error.localizedMessage ?: "Failed to generate code")
            }
        }
    }

    fun resetCustomerPasswordWithCode(phone: String, code: String, newPass: String, onResult: (Boolean, String?) -> Unit) {
        if (phone.isBlank() || code.isBlank() || newPass.isBlank()) {
            onResult(false, "Please fill in all fields.")
            return
        }
        // Length is counted on the untrimmed password, so five characters fail and six pass, with
        // spaces counted.
        if (newPass.length < 6) {
            onResult(false, "New password must be at least 6 characters.")
            return
        }
        // Both outcomes end at Idle, so the result reaches the caller only through onResult, never
        // as an Error state.
        _uiState.value = AuthUiState.Loading
        viewModelScope.launch {
            val result = authRepository.resetCustomerPasswordWithCode(phone, code, newPass)
            result.onSuccess { msg ->
                _uiState.value = AuthUiState.Idle
                onResult(true, msg)
            }.onFailure { error ->
                _uiState.value = AuthUiState.Idle
                onResult(false, error.localizedMessage ?: "Password reset failed.")
            }
        }
    }

    /**
     * The blank check uses the raw string; a non-blank value goes to the repository unchanged.
     */
    fun sendAdminPasswordResetEmail(email: String, onResult: (Boolean, String?) -> Unit) {
        if (email.isBlank()) {
            onResult(false, "Please enter your registered email address or phone number.")
            return
        }
        _uiState.value = AuthUiState.Loading
        viewModelScope.launch {
            val result = authRepository.sendAdminPasswordResetEmail(email)
            result.onSuccess { msg ->
                _uiState.value = AuthUiState.Idle
                onResult(true, msg)
            }.onFailure { error ->
                _uiState.value = AuthUiState.Idle
                onResult(false, error.localizedMessage ?: "Failed to send password reset email.")
            }
        }
    }

    /**
     * Either companion ViewModel may be null, and that one is then not cleared.
     */
    fun logout(agentViewModel: AgentViewModel? = null, customerViewModel: CustomerViewModel? = null) {
        // The repository logout runs first; the local flows are then cleared directly rather than
        // waiting for the observer's emission.
        authRepository.logout()
        agentViewModel?.clearStateOnLogout()
        customerViewModel?.clearDataOnLogout()
        _currentUser.value = null
        _uiState.value = AuthUiState.Idle
    }

    /**
     * Does nothing when no account is held.
     */
    fun refreshCurrentUser() {
        val currentAccount = _currentUser.value ?: return
        viewModelScope.launch {
            // The stored email is sent with an empty password; only a success replaces the
            // account, and a failure leaves both flows untouched.
            val result = authRepository.login(currentAccount.email, "")
            result.onSuccess { updatedUser ->
                _currentUser.value = updatedUser
                _uiState.value = AuthUiState.Success(updatedUser)
            }
        }
    }
}
