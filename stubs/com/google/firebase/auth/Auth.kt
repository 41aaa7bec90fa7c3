// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which no registry here serves: a
// plain e-mail and password sign-in over the in-memory accounts of StandInBackend. It sends no mail: a
// verification e-mail counts as followed at the user's next reload(), and a password-reset request only checks
// that the account exists. Only the members this project calls.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import com.google.firebase.StandInBackend
import java.util.UUID

val Firebase.auth: FirebaseAuth get() = FirebaseAuth.getInstance()

fun Firebase.auth(app: FirebaseApp): FirebaseAuth = FirebaseAuth.getInstance(app)

open class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)
class FirebaseAuthInvalidCredentialsException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)
class FirebaseAuthInvalidUserException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)
class FirebaseAuthUserCollisionException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)
class FirebaseAuthWeakPasswordException(errorCode: String, message: String, val reason: String?) :
    FirebaseAuthException(errorCode, message)

class GetTokenResult internal constructor(val claims: Map<String, Any>, val token: String)

class AuthResult internal constructor(val user: FirebaseUser?)

class FirebaseAuth private constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private val listeners = mutableListOf<AuthStateListener>()

    var currentUser: FirebaseUser? = null
        private set

    // The returned Task is already complete when this returns, whether it succeeded or failed,
    // unlike Firebase Authentication, whose tasks complete later after a network call.
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = result {
        val account = synchronized(StandInBackend.lock) { StandInBackend.accountByEmail(email) }
            ?: throw FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record for this e-mail.")
        if (account.password != password) {
            throw FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", "The password is invalid.")
        }
        signIn(account.uid)
    }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = result {
        val account = createAccount(email, password)
        signIn(account.uid)
    }

    fun sendPasswordResetEmail(email: String): Task<Void> = done {
        synchronized(StandInBackend.lock) { StandInBackend.accountByEmail(email) }
            ?: throw FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record for this e-mail.")
    }

    fun signOut() {
        currentUser = null
        notifyListeners()
    }

    /** The listener hears the current state at once, then every sign-in and sign-out. */
    fun addAuthStateListener(listener: AuthStateListener) {
        synchronized(listeners) { listeners += listener }
        // This first call and every later one run synchronously on the thread that adds the
        // listener or signs in or out, whereas Firebase Authentication posts listener calls to the
        // main thread.
        listener.onAuthStateChanged(this)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        synchronized(listeners) { listeners -= listener }
    }

    private fun signIn(uid: String): AuthResult {
        val user = FirebaseUser(this, uid)
        currentUser = user
        notifyListeners()
        return AuthResult(user)
    }

    internal fun userDeleted(uid: String) {
        if (currentUser?.uid == uid) signOut()
    }

    private fun notifyListeners() = synchronized(listeners) { listeners.toList() }.forEach { it.onAuthStateChanged(this) }

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseAuth = getInstance(FirebaseApp.getInstance())

        @JvmStatic
        fun getInstance(app: FirebaseApp): FirebaseAuth = app.service("auth") { FirebaseAuth() }

        /** Creates an account (as the Admin SDK or createUserWithEmailAndPassword would) without signing in. */
        fun createAccount(email: String, password: String, claims: Map<String, Any> = emptyMap()): StandInBackend.Account {
            if (!email.trim().matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) {
                throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
            }
            if (password.length < 6) {
                throw FirebaseAuthWeakPasswordException(
                    "ERROR_WEAK_PASSWORD", "The given password is invalid.", "Password should be at least 6 characters",
                )
            }
            return synchronized(StandInBackend.lock) {
                if (StandInBackend.accountByEmail(email) != null) {
                    throw FirebaseAuthUserCollisionException(
                        "ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.",
                    )
                }
                val uid = UUID.randomUUID().toString().replace("-", "").take(28)
                StandInBackend.Account(uid, email.trim().lowercase(), password, claims = claims)
                    .also { StandInBackend.accounts[uid] = it }
            }
        }
    }
}

class FirebaseUser internal constructor(private val auth: FirebaseAuth, val uid: String) {
    private fun account(): StandInBackend.Account = synchronized(StandInBackend.lock) { StandInBackend.accounts[uid] }
        ?: throw FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "The user account has been deleted.")

    private var verified = account().emailVerified

    /**
     * These are read live from the backend on every access, while Firebase keeps the profile
     * values from the last sign-in or reload().
     */
    val email: String? get() = synchronized(StandInBackend.lock) { StandInBackend.accounts[uid]?.email }
    val displayName: String? get() = synchronized(StandInBackend.lock) { StandInBackend.accounts[uid]?.displayName }
    val phoneNumber: String? get() = synchronized(StandInBackend.lock) { StandInBackend.accounts[uid]?.phoneNumber }

    /** As last read from the server: a reload() refreshes it. */
    val isEmailVerified: Boolean get() = verified

    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = result {
        val account = account()
        // The token is a fixed readable string built from the uid, not the signed JWT Firebase
        // returns, and forceRefresh is ignored.
        GetTokenResult(HashMap(account.claims), "stand-in-token-${account.uid}")
    }

    fun sendEmailVerification(): Task<Void> = done {
        synchronized(StandInBackend.lock) { account().verificationSent = true }
    }

    fun reload(): Task<Void> = done {
        synchronized(StandInBackend.lock) {
            val account = account()
            if (account.verificationSent) account.emailVerified = true
            verified = account.emailVerified
        }
    }

    /**
     * No recent sign-in is required here, whereas Firebase fails this call and delete() with
     * FirebaseAuthRecentLoginRequiredException when the last sign-in is too old.
     */
    fun updatePassword(password: String): Task<Void> = done {
        if (password.length < 6) {
            throw FirebaseAuthWeakPasswordException(
                "ERROR_WEAK_PASSWORD", "The given password is invalid.", "Password should be at least 6 characters",
            )
        }
        synchronized(StandInBackend.lock) { account().password = password }
    }

    fun delete(): Task<Void> = done {
        synchronized(StandInBackend.lock) { StandInBackend.accounts.remove(uid) }
        auth.userDeleted(uid)
    }
}

private fun done(block: () -> Unit): Task<Void> = try {
    block()
    Tasks.forResult(null)
} catch (e: Exception) {
    Tasks.forException(e)
}

private fun <T> result(block: () -> T): Task<T> = try {
    Tasks.forResult(block())
} catch (e: Exception) {
    Tasks.forException(e)
}
