/*
 * Holds the customer portal's state as read-only StateFlows and fills them from Firestore and
 * Firebase Auth. loadCustomerDataForUser finds the customer record for a signed-in account,
 * linking an unclaimed record found by phone or email, then starts three listeners for the sheets,
 * loans and transactions lists. Those listeners run inside loadJob, so the next load or
 * clearDataOnLogout stops them. updateCustomerProfile saves a changed profile and can also change
 * the password, and updateAccountPassword sends customers there while staff go straight to Auth
 * and their users document.
 */
package com.dratabex.myapplication.ui.customer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FirebaseFirestore
import com.dratabex.myapplication.data.model.ContributionSheet
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.data.model.Loan
import com.dratabex.myapplication.data.model.TransactionRecord
import com.dratabex.myapplication.data.repository.ContributionRepository
import com.dratabex.myapplication.data.repository.CustomerRepository
import com.dratabex.myapplication.data.repository.LoanRepository
import com.dratabex.myapplication.ui.agent.AgentViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Each repository defaults to a new instance, while Firestore and Auth are reached directly
 * through their shared instances inside the methods.
 */
class CustomerViewModel(
    private val customerRepository: CustomerRepository = CustomerRepository(),
    private val contributionRepository: ContributionRepository = ContributionRepository(),
    private val loanRepository: LoanRepository = LoanRepository()
) : ViewModel() {

    /**
     * Stays null until a load resolves a record and goes back to null on logout; a load that finds
     * no record or fails leaves the earlier value in place.
     */
    private val _customerProfile = MutableStateFlow<Customer?>(null)
    val customerProfile: StateFlow<Customer?> = _customerProfile.asStateFlow()

    private val _sheets = MutableStateFlow<List<ContributionSheet>>(emptyList())
    val sheets: StateFlow<List<ContributionSheet>> = _sheets.asStateFlow()

    private val _loans = MutableStateFlow<List<Loan>>(emptyList())
    val loans: StateFlow<List<Loan>> = _loans.asStateFlow()

    private val _transactions = MutableStateFlow<List<TransactionRecord>>(emptyList())
    val transactions: StateFlow<List<TransactionRecord>> = _transactions.asStateFlow()

    /**
     * Goes true when a load starts and false once the customer is resolved or the lookup ends,
     * which is before the three lists get their first values.
     */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Parent of the lookup and of the three collectors launched inside it, so cancelling it also
     * ends those collectors.
     */
    private var loadJob: Job? = null

    /**
     * Loads all portal context for the specified authenticated customer UID, matching the
     * customer by phone or email when no customer record carries that authUid and the matched
     * record is not yet linked to another account.
     */
    fun loadCustomerDataForUser(authUid: String, phoneInput: String = "", emailInput: String = "") {
        _isLoading.value = true
        // The previous load and its listeners stop, so only this customer's lists are filled.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            try {
                val db = FirebaseFirestore.getInstance()
                val authUser = Firebase.auth.currentUser
                
                // Keeps digits only, e.g. "+234 803-123-4567" becomes "2348031234567"; an empty
                // input falls back to the Auth account's phone.
                val cleanPhone = phoneInput.ifBlank { authUser?.phoneNumber ?: "" }
                    .replace(Regex("[^0-9]"), "")
                val cleanEmail = emailInput.ifBlank { authUser?.email ?: "" }
                    .trim().lowercase()

                // Lookup customer by matching authUid in customers collection
                var custQuery = db.collection("customers")
                    .whereEqualTo("authUid", authUid)
                    .get()
                    .await()

                // If several records carry this authUid, the first document in the query result is
                // used.
                var custDoc = custQuery.documents.firstOrNull()

                // If not found by authUid, try looking up by phone or email
                if (custDoc == null && (cleanPhone.isNotBlank() || cleanEmail.isNotBlank())) {
                    // Reads every customer document and tests them on the client; the first
                    // document in snapshot order that passes the check wins.
                    val allCustsSnap = db.collection("customers").get().await()
                    custDoc = allCustsSnap.documents.find { doc ->
                        val cPhone = (doc.getString("phone") ?: "").replace(Regex("[^0-9]"), "")
                        val cEmail = (doc.getString("email") ?: "").trim().lowercase()
                        
                        // Strips a leading "234" or "0", so "2348031234567" and "08031234567" both
                        // become "8031234567" and can match each other.
                        val normCPhone = when {
                            cPhone.startsWith("234") -> cPhone.substring(3)
                            cPhone.startsWith("0") -> cPhone.substring(1)
                            else -> cPhone
                        }
                        val normCleanPhone = when {
                            cleanPhone.startsWith("234") -> cleanPhone.substring(3)
                            cleanPhone.startsWith("0") -> cleanPhone.substring(1)
                            else -> cleanPhone
                        }

                        // An exact digit match counts at any length, but a match after
                        // normalisation needs at least 7 digits in the stored number.
                        val matchesPhone = cleanPhone.isNotBlank() && cPhone.isNotBlank() &&
                                (cPhone == cleanPhone ||
                                 (normCPhone.length >= 7 && normCPhone == normCleanPhone))

                        val matchesEmail = cleanEmail.isNotBlank() && cEmail.isNotBlank() && cEmail == cleanEmail

                        val boundUid = doc.getString("authUid") ?: ""
                        // A record already linked to a different authUid is never matched here,
                        // even when its phone or email agrees.
                        val isUnclaimed = boundUid.isBlank() || boundUid == authUid

                        isUnclaimed && (matchesPhone || matchesEmail)
                    }
                }

                if (custDoc != null && custDoc.data != null) {
                    val data = custDoc.data!!
                    val customer = Customer.fromMap(custDoc.id, data)
                    // The record is linked only when the caller gave a non-blank authUid that
                    // differs from the stored one.
                    val resolvedCustomer = if (customer.authUid != authUid && authUid.isNotBlank()) {
                        val updated = customer.copy(authUid = authUid)
                        try {
                            // A failed write is ignored, so the profile shown still carries the
                            // new authUid even if Firestore kept the old one.
                            db.collection("customers").document(custDoc.id).update("authUid", authUid).await()
                        } catch(e: Exception) {}
                        updated
                    } else {
                        customer
                    }

                    _customerProfile.value = resolvedCustomer
                    // Cleared before the lists below deliver anything, so the UI can show the
                    // profile while they are still empty.
                    _isLoading.value = false

                    // Start collecting child listing flows
                    launch {
                        // Each collector is a child of loadJob and keeps replacing its list on
                        // every emission until that job is cancelled.
                        contributionRepository.getAllContributionSheetsForCustomer(resolvedCustomer.id).collect { list ->
                            _sheets.value = list
                        }
                    }
                    launch {
                        loanRepository.getLoansForCustomer(resolvedCustomer.id).collect { list ->
                            _loans.value = list
                        }
                    }
                    launch {
                        contributionRepository.getCustomerTransactions(resolvedCustomer.id).collect { list ->
                            _transactions.value = list
                        }
                    }
                } else {
                    _isLoading.value = false
                }
            } catch (e: Exception) {
                // Any lookup error only ends the loading state; the profile and lists keep their
                // earlier values.
                _isLoading.value = false
            }
        }
    }

    /**
     * Update the customer profile and optionally sync the password in Firebase Auth.
     */
    fun updateCustomerProfile(
        updatedCustomer: Customer,
        newPassword: String?,
        agentViewModel: AgentViewModel? = null,
        onComplete: (Boolean, String) -> Unit
    ) {
        // This job is not kept in loadJob, so clearDataOnLogout does not cancel an update that is
        // in progress.
        viewModelScope.launch {
            try {
                // Persist the updated customer
                val res = customerRepository.updateCustomerProfile(updatedCustomer)
                if (res.isSuccess) {
                    // Update local customerProfile StateFlow
                    _customerProfile.value = updatedCustomer
                    
                    // Sync updates to AgentViewModel cache
                    agentViewModel?.updateCustomerInMemory(updatedCustomer)

                    // If a new password is provided, update Firebase Auth directly and the stored credential
                    if (!newPassword.isNullOrBlank() && newPassword.length >= 6) {
                        // Runs only for a password of at least 6 characters; a null, blank or
                        // shorter one is not applied, and the call still reports success once the
                        // profile is saved.
                        try {
                            // With no signed-in user the Auth step does nothing, and the flow
                            // still goes on to reset the stored password.
                            val currentUser = Firebase.auth.currentUser
                            // Only when a user is currently signed in with Firebase Auth
                            currentUser?.updatePassword(newPassword)?.await()
                        } catch (authEx: Exception) {
                            // The stored credential is left as it was and the caller is told
                            return@launch onComplete(false, authEx.localizedMessage ?: "Password update failed")
                        }
                        // Reset the stored password through the repository
                        customerRepository.resetCustomerPassword(
                            updatedCustomer.id,
                            updatedCustomer.phone,
                            newPassword
                        ).onFailure { return@launch onComplete(false, it.localizedMessage ?: "Password update failed") }
                    }
                    // Reached after a profile save alone or after both password steps succeed.
                    onComplete(true, "Profile updated successfully!")
                } else {
                    // The Result's exception message is passed on, with a fixed text when it has
                    // none.
                    onComplete(false, res.exceptionOrNull()?.localizedMessage ?: "Failed to update profile")
                }
            } catch (e: Exception) {
                onComplete(false, e.localizedMessage ?: "Update failed")
            }
        }
    }

    /**
     * Clear state on logout.
     */
    fun clearDataOnLogout() {
        // Stops the lookup and its listeners first, so the lists emptied below are not refilled by
        // them.
        loadJob?.cancel()
        _customerProfile.value = null
        _sheets.value = emptyList()
        _loans.value = emptyList()
        _transactions.value = emptyList()
        _isLoading.value = false
    }

    /**
     * Password change from the Me tab. A customer's goes through the customer record; a staff
     * member has none (blank id), so the signed-in account and its users document take it.
     */
    fun updateAccountPassword(
        updatedCustomer: Customer,
        newPassword: String,
        agentViewModel: AgentViewModel? = null,
        onComplete: (Boolean, String) -> Unit
    ) {
        // A customer record goes through the full profile save, which also rewrites the record and
        // applies the 6-character rule; staff get no length check here, and whatever Auth rejects
        // reaches onComplete as a failure.
        if (updatedCustomer.id.isNotBlank()) return updateCustomerProfile(updatedCustomer, newPassword, agentViewModel, onComplete)
        viewModelScope.launch {
            try {
                val user = Firebase.auth.currentUser ?: throw IllegalStateException("You are not signed in.")
                // Auth is changed before the users document, so if the document write then fails,
                // the account already uses the new password while the caller is told it failed.
                user.updatePassword(newPassword).await()
                FirebaseFirestore.getInstance().collection("users").document(user.uid).update("password", newPassword).await()
                onComplete(true, "Password updated successfully!")
            } catch (e: Exception) {
                onComplete(false, e.localizedMessage ?: "Failed to reset password.")
            }
        }
    }
}
