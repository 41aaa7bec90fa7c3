package com.dratabex.myapplication.data.repository

import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.auth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.firestore
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.data.model.PlatformSettings
import com.dratabex.myapplication.data.model.UserAccount
import com.dratabex.myapplication.data.model.UserRole
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicReference

class AuthRepository {
    val firestore = Firebase.firestore
    private val auth = Firebase.auth
    private val customerRepository = CustomerRepository()

    private val usersRef = firestore.collection("users")
    private val customersRef = firestore.collection("customers")
    private val credentialsRef = firestore.collection("auth_credentials")
    private val activationCodesRef = firestore.collection("activation_codes")

    /** Signed-in account with its profile, role and business status; null while signed out. */
    fun observeCurrentUser(): Flow<UserAccount?> = callbackFlow {
        val firestoreListener = AtomicReference<ListenerRegistration?>()
        var userJob: Job? = null
        val authListener = FirebaseAuth.AuthStateListener { firebaseAuth ->
            firestoreListener.get()?.remove()
            firestoreListener.set(null)
            userJob?.cancel()
            val firebaseUser = firebaseAuth.currentUser
            if (firebaseUser == null) {
                trySend(null)
            } else {
                userJob = launch {
                    this@callbackFlow.observeUserDocument(firebaseUser, firestoreListener, this@AuthRepository, firebaseUser.uid)
                }
            }
        }
        auth.addAuthStateListener(authListener)
        awaitClose {
            auth.removeAuthStateListener(authListener)
            firestoreListener.get()?.remove()
        }
    }

    /** One reading of the account as observeCurrentUser gives it. */
    private suspend fun readUser(firebaseUser: FirebaseUser): UserAccount = callbackFlow<UserAccount?> {
        val firestoreListener = AtomicReference<ListenerRegistration?>()
        observeUserDocument(firebaseUser, firestoreListener, this@AuthRepository, firebaseUser.uid)
        awaitClose { firestoreListener.get()?.remove() }
    }.filterNotNull().first()

    /**
     * Staff sign-in with an e-mail address or a phone number. An empty password re-reads the account
     * that is signed in (the pending-business refresh).
     */
    suspend fun login(identifier: String, pass: String): Result<UserAccount> {
        return try {
            val firebaseUser = if (pass.isEmpty()) {
                val current = auth.currentUser ?: throw Exception("You are not signed in.")
                current.reload().await()
                current
            } else {
                val profile = findStaffProfile(identifier)
                // Staff of a business that is not active sign in to see its pending or suspended screen
                val businessStatus = profile?.getString("businessId")?.ifBlank { null }?.let {
                    firestore.collection("businesses").document(it).get().await().getString("businessStatus")
                } ?: "active"
                if (profile?.getBoolean("isActive") == false && businessStatus.equals("active", ignoreCase = true)) {
                    throw Exception("This account has been deactivated. Please contact your administrator.")
                }
                val email = profile?.getString("email")?.ifBlank { null }
                    ?: if (identifier.contains("@")) identifier else phoneAccountEmail(identifier)
                if (profile == null) {
                    // Checked through the second app: signing in and out here would clear the error on the screen
                    val secondaryAuth = secondaryAuth()
                    val uid = try { signIn(email, pass, secondaryAuth).uid } finally { secondaryAuth.signOut() }
                    if (!usersRef.document(uid).get().await().exists()) throw Exception("No user profile was found for this account.")
                }
                signIn(email, pass)
            }
            if (!usersRef.document(firebaseUser.uid).get().await().exists()) {
                auth.signOut()
                throw Exception("No user profile was found for this account.")
            }
            Result.success(readUser(firebaseUser))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun registerAdmin(
        identifier: String,
        pass: String,
        fullName: String,
        phoneInput: String,
        branch: String,
        businessName: String
    ): Result<UserAccount> {
        return try {
            val settings = platformSettings()
            if (!settings.isRegistrationOpen) throw Exception("Business registration is currently closed.")
            val email = if (identifier.contains("@")) identifier.trim().lowercase() else phoneAccountEmail(identifier)
            val phone = phoneInput.ifBlank { if (identifier.contains("@")) "" else identifier }.trim()
            val uid = createAccount(email, pass)
            val businessId = "biz_$uid"
            val now = System.currentTimeMillis()
            firestore.collection("businesses").document(businessId).set(
                mapOf(
                    "id" to businessId,
                    "businessName" to businessName.trim().ifBlank { fullName.trim() },
                    "businessPhone" to phone,
                    "businessEmail" to email,
                    "businessStatus" to if (settings.registrationRequiresApproval) settings.defaultBusinessStatus else "active",
                    "createdBy" to uid,
                    "createdAt" to now,
                    "updatedAt" to now
                )
            ).await()
            val admin = UserAccount(
                uid = uid,
                email = email,
                fullName = fullName.trim(),
                phone = phone,
                role = UserRole.BUSINESS_ADMIN,
                businessId = businessId,
                branch = branch.trim()
            )
            usersRef.document(uid).set(admin.toMap()).await()
            Result.success(admin)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Deletes the app's data, keeping the platform owner's profile and the platform settings. */
    suspend fun clearAllDatabaseData(): Result<Boolean> {
        return try {
            listOf(
                "customers", "contribution_sheets", "transactions", "loans", "customer_accounts", "auth_credentials",
                "activation_codes", "support_cases", "audit_logs", "users", "businesses"
            ).forEach { collection ->
                firestore.collection(collection).get().await().documents.forEach { doc ->
                    val keep = (collection == "users" && doc.getString("role") == UserRole.PLATFORM_OWNER.name) ||
                        (collection == "businesses" && doc.id.startsWith("platform_settings"))
                    if (!keep) doc.reference.delete().await()
                }
            }
            logout()
            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun sendEmailVerification(): Result<Boolean> {
        return try {
            val user = auth.currentUser ?: throw Exception("You are not signed in.")
            user.sendEmailVerification().await()
            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun reloadUser(): Result<Boolean> {
        return try {
            val user = auth.currentUser ?: throw Exception("You are not signed in.")
            user.reload().await()
            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Gives the customer a sign-in account with the activation code that staff generated. */
    suspend fun activateCustomerAccount(phone: String, code: String, pass: String): Result<UserAccount> {
        return try {
            val customer = findCustomerByPhone(phone)
            if (customer.loginActivationStatus == "ACTIVE" && customer.authUid.isNotBlank()) {
                throw Exception("This account is already activated. Please sign in, or reset your password with a code.")
            }
            checkActivationCode(customer.id, code)
            val uid = createAccount(customerAccountEmail(customer.phone), pass)
            val user = UserAccount(
                uid = uid,
                email = customer.email,
                fullName = customer.fullName,
                phone = customer.phone,
                role = UserRole.CUSTOMER,
                businessId = customer.businessId
            )
            usersRef.document(uid).set(user.toMap()).await()
            customersRef.document(customer.id).update(mapOf("authUid" to uid, "loginActivationStatus" to "ACTIVE")).await()
            customerRepository.resetCustomerPassword(customer.id, customer.phone, pass).getOrThrow()
            activationCodesRef.document(customer.id).delete().await()
            Result.success(user)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Checks the phone and password against auth_credentials, then signs the customer's account in. */
    suspend fun loginCustomer(phone: String, pass: String): Result<UserAccount> {
        return try {
            val credentialRef = credentialsRef.document(normalizePhone(phone))
            val credential = credentialRef.get().await()
            if (!credential.exists()) {
                throw Exception("No activated account was found for this phone number. Please activate your account first.")
            }
            val now = System.currentTimeMillis()
            val lockoutUntil = credential.getLong("lockoutUntil") ?: 0L
            if (lockoutUntil > now) {
                throw Exception("Too many failed attempts. Please try again in ${(lockoutUntil - now) / 60_000 + 1} minute(s).")
            }
            if (sha256(pass.trim() + (credential.getString("salt") ?: "")) != credential.getString("passwordHash")) {
                val settings = platformSettings()
                val attempts = (credential.getLong("failedAttempts") ?: 0L) + 1
                val locked = attempts >= settings.maxActivationAttemptsDaily
                credentialRef.update(
                    mapOf(
                        "failedAttempts" to if (locked) 0L else attempts,
                        "lockoutUntil" to if (locked) now + settings.lockoutDurationMinutes * 60_000L else null
                    )
                ).await()
                throw Exception("Incorrect phone number or password.")
            }
            credentialRef.update(mapOf("failedAttempts" to 0L, "lockoutUntil" to null)).await()
            val firebaseUser = signIn(customerAccountEmail(phone), pass)
            Result.success(readUser(firebaseUser))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun generateActivationCode(customerId: String): Result<String> {
        return try {
            val customer = customersRef.document(customerId).get().await()
            if (!customer.exists()) throw Exception("Customer not found.")
            val code = (100000..999999).random().toString()
            val now = System.currentTimeMillis()
            activationCodesRef.document(customerId).set(
                mapOf(
                    "customerId" to customerId,
                    "phone" to normalizePhone(customer.getString("phone") ?: ""),
                    "code" to code,
                    "createdAt" to now,
                    "expiresAt" to now + platformSettings().activationCodeValidityHours * 3_600_000L
                )
            ).await()
            Result.success(code)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun resetCustomerPasswordWithCode(phone: String, code: String, newPass: String): Result<String> {
        return try {
            val customer = findCustomerByPhone(phone)
            if (customer.authUid.isBlank()) throw Exception("This account is not activated yet. Please activate it first.")
            checkActivationCode(customer.id, code)
            customerRepository.resetCustomerPassword(customer.id, customer.phone, newPass).getOrThrow()
            activationCodesRef.document(customer.id).delete().await()
            Result.success("Your password has been reset. You can now sign in with your new password.")
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun sendAdminPasswordResetEmail(email: String): Result<String> {
        return try {
            val address = if (email.contains("@")) email.trim() else findStaffProfile(email)?.getString("email")
                ?.takeIf { it.isNotBlank() && !it.endsWith(PHONE_ACCOUNT_DOMAIN) }
                ?: throw Exception("No e-mail address is registered for this phone number. Please contact your administrator.")
            auth.sendPasswordResetEmail(address).await()
            Result.success("A password reset link has been sent to $address.")
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    fun logout() {
        auth.signOut()
    }

    fun getAgentsForBusiness(businessId: String): Flow<List<UserAccount>> = callbackFlow {
        collectAgentsForBusiness(this@AuthRepository, businessId)
    }

    suspend fun createFieldAgent(
        adminId: String,
        businessId: String,
        fullName: String,
        phone: String,
        email: String,
        pass: String,
        branch: String
    ): Result<UserAccount> {
        return try {
            val accountEmail = email.trim().lowercase().ifBlank { phoneAccountEmail(phone) }
            val uid = createAccount(accountEmail, pass)
            val agent = UserAccount(
                uid = uid,
                email = accountEmail,
                fullName = fullName.trim(),
                phone = phone.trim(),
                role = UserRole.AGENT,
                businessId = businessId,
                branch = branch.trim(),
                password = pass
            )
            usersRef.document(uid).set(agent.toMap()).await()
            Result.success(agent)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun createAgentByAdmin(
        adminId: String,
        businessId: String,
        fullName: String,
        phone: String,
        email: String,
        pass: String,
        branch: String
    ): Result<UserAccount> = createFieldAgent(adminId, businessId, fullName, phone, email, pass, branch)

    suspend fun updateAgentProfile(agent: UserAccount): Result<Boolean> {
        return try {
            usersRef.document(agent.uid).set(agent.toMap(), SetOptions.merge()).await()
            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Signs the agent in on the second app with the stored password and sets the new one. */
    suspend fun resetAgentPassword(agentId: String, newPass: String): Result<Boolean> {
        return try {
            val agent = readProfile(agentId)
            val secondaryAuth = secondaryAuth()
            try {
                val user = secondaryAuth.signInWithEmailAndPassword(agent.email.ifBlank { phoneAccountEmail(agent.phone) }, agent.password)
                    .await().user ?: throw Exception("Agent sign-in account not found.")
                user.updatePassword(newPass).await()
            } finally {
                secondaryAuth.signOut()
            }
            usersRef.document(agentId).update("password", newPass).await()
            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun deleteAgentAccountAndUnassignCustomers(agentUid: String): Result<Boolean> {
        return try {
            val agent = readProfile(agentUid)
            val batch = firestore.batch()
            customersRef.whereEqualTo("agentId", agentUid).get().await().documents.forEach { doc ->
                batch.update(doc.reference, mapOf("agentId" to "", "agentName" to ""))
            }
            batch.delete(usersRef.document(agentUid))
            batch.commit().await()
            // The sign-in account goes too where the stored password still opens it
            val secondaryAuth = secondaryAuth()
            try {
                secondaryAuth.signInWithEmailAndPassword(agent.email.ifBlank { phoneAccountEmail(agent.phone) }, agent.password)
                    .await().user?.delete()?.await()
            } catch (e: Exception) {
            } finally {
                secondaryAuth.signOut()
            }
            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun toggleAgentActiveStatus(uid: String, newStatus: Boolean): Result<Boolean> {
        return try {
            usersRef.document(uid).update("isActive", newStatus).await()
            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private suspend fun signIn(email: String, pass: String, signInAuth: FirebaseAuth = auth): FirebaseUser {
        return try {
            signInAuth.signInWithEmailAndPassword(email, pass).await().user ?: throw Exception("Authentication failed")
        } catch (e: FirebaseAuthInvalidUserException) {
            throw Exception("No account was found for these details.")
        } catch (e: FirebaseAuthInvalidCredentialsException) {
            throw Exception("Incorrect password.")
        }
    }

    /** Creates a sign-in account through the second app, so whoever is signed in here stays signed in. */
    private suspend fun createAccount(email: String, pass: String): String {
        val secondaryAuth = secondaryAuth()
        try {
            return secondaryAuth.createUserWithEmailAndPassword(email, pass).await().user?.uid
                ?: throw Exception("Account creation failed")
        } finally {
            secondaryAuth.signOut()
        }
    }

    private fun secondaryAuth(): FirebaseAuth {
        val app = try {
            FirebaseApp.getInstance(SECONDARY_APP)
        } catch (e: IllegalStateException) {
            FirebaseApp.initializeApp(FirebaseApp.getInstance().applicationContext, FirebaseApp.getInstance().options, SECONDARY_APP)
        }
        return FirebaseAuth.getInstance(app)
    }

    private suspend fun readProfile(uid: String): UserAccount {
        val doc = usersRef.document(uid).get().await()
        return UserAccount.fromMap(doc.id, doc.data ?: throw Exception("Agent not found."))
    }

    /** The staff profile whose e-mail address or phone number is the identifier. */
    private suspend fun findStaffProfile(identifier: String): DocumentSnapshot? {
        val id = identifier.trim()
        return usersRef.get().await().documents.firstOrNull { doc ->
            if (id.contains("@")) {
                doc.getString("email").equals(id, ignoreCase = true)
            } else {
                doc.getString("role") != UserRole.CUSTOMER.name && normalizePhone(doc.getString("phone") ?: "") == normalizePhone(id)
            }
        }
    }

    private suspend fun findCustomerByPhone(phone: String): Customer {
        val doc = customersRef.get().await().documents.firstOrNull {
            normalizePhone(it.getString("phone") ?: "") == normalizePhone(phone)
        } ?: throw Exception("No customer record was found for this phone number.")
        return Customer.fromMap(doc.id, doc.data ?: emptyMap())
    }

    private suspend fun checkActivationCode(customerId: String, code: String) {
        val doc = activationCodesRef.document(customerId).get().await()
        if (!doc.exists() || doc.getString("code") != code.trim() || (doc.getLong("expiresAt") ?: 0L) < System.currentTimeMillis()) {
            throw Exception("Invalid or expired activation code.")
        }
    }

    private suspend fun platformSettings(): PlatformSettings = SettingsRepository().getPlatformSettings().first()

    /** The same normalisation CustomerRepository.resetCustomerPassword keys auth_credentials with. */
    private fun normalizePhone(phone: String): String {
        val cleanPhone = phone.trim().replace(Regex("[^0-9+]"), "")
        return when {
            cleanPhone.startsWith("0") -> "+234" + cleanPhone.substring(1)
            cleanPhone.startsWith("+") -> cleanPhone
            else -> "+$cleanPhone"
        }
    }

    private fun phoneAccountEmail(phone: String) = normalizePhone(phone).removePrefix("+") + PHONE_ACCOUNT_DOMAIN

    private fun customerAccountEmail(phone: String) = "customer_" + phoneAccountEmail(phone)

    private fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    companion object {
        private const val SECONDARY_APP = "secondary"
        private const val PHONE_ACCOUNT_DOMAIN = "@phone.example"
    }
}
