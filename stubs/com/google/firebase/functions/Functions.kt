// Stand-in for Cloud Functions for Firebase (com.google.firebase:firebase-functions), which no registry here
// serves: the callable functions this project names, run in-process on the in-memory Firestore and Auth
// (StandInBackend). Each does the server-side work its callers hand it and returns what they read.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import com.google.firebase.StandInBackend
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions

val Firebase.functions: FirebaseFunctions get() = FirebaseFunctions.getInstance()

class FirebaseFunctionsException(message: String, val code: Code) : FirebaseException(message) {
    enum class Code { NOT_FOUND, INVALID_ARGUMENT, ALREADY_EXISTS, INTERNAL }
}

class HttpsCallableResult internal constructor(val data: Any?)

class HttpsCallableReference internal constructor(private val name: String) {
    fun call(): Task<HttpsCallableResult> = call(null)

    /**
     * The handler runs in-process on the calling thread, and the returned Task is already
     * complete, whereas Firebase sends an HTTPS request and completes the Task later.
     */
    fun call(data: Any?): Task<HttpsCallableResult> = try {
        val handler = CallableFunctions.handlers[name]
            ?: throw FirebaseFunctionsException("Function $name not found", FirebaseFunctionsException.Code.NOT_FOUND)
        // Any argument that is not a map, such as a list or a plain value, reaches the handler as
        // an empty map here, while the Firebase client sends any JSON-encodable value as it is.
        Tasks.forResult(HttpsCallableResult(handler(data as? Map<*, *> ?: emptyMap<String, Any>())))
    } catch (e: FirebaseFunctionsException) {
        Tasks.forException(e)
    } catch (e: Exception) {
        Tasks.forException(FirebaseFunctionsException(e.message ?: "INTERNAL", FirebaseFunctionsException.Code.INTERNAL))
    }
}

class FirebaseFunctions private constructor() {
    fun getHttpsCallable(name: String): HttpsCallableReference = HttpsCallableReference(name)

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseFunctions = getInstance(FirebaseApp.getInstance())

        @JvmStatic
        fun getInstance(app: FirebaseApp): FirebaseFunctions = app.service("functions") { FirebaseFunctions() }
    }
}

private object CallableFunctions {
    private val db get() = FirebaseFirestore.getInstance()

    val handlers: Map<String, (Map<*, *>) -> Any?> = mapOf(
        "createBusiness" to ::createBusiness,
        "setBusinessStatus" to ::setBusinessStatus,
        "initializeDefaultBusiness" to { _ -> initializeDefaultBusiness() },
        "updateCustomerPasswordDirectly" to ::updateCustomerPasswordDirectly,
    )

    /** The stand-in's tasks are complete when returned. */
    private fun <T> awaitTask(task: Task<T>): T = task.exception?.let { throw it } ?: task.result

    private fun Map<*, *>.text(key: String) = (this[key] as? String)?.trim().orEmpty()

    private fun invalid(message: String): Nothing =
        throw FirebaseFunctionsException(message, FirebaseFunctionsException.Code.INVALID_ARGUMENT)

    /** Creates the business, its admin's sign-in account and user profile; returns the business. */
    private fun createBusiness(data: Map<*, *>): Any {
        val name = data.text("businessName").ifBlank { invalid("businessName is required") }
        val email = data.text("businessEmail").ifBlank { invalid("businessEmail is required for the admin account") }
        val account = try {
            FirebaseAuth.createAccount(email, data.text("adminPassword"), mapOf("role" to "BUSINESS_ADMIN"))
        } catch (e: Exception) {
            throw FirebaseFunctionsException(e.message ?: "", FirebaseFunctionsException.Code.ALREADY_EXISTS)
        }
        synchronized(StandInBackend.lock) {
            account.emailVerified = true
            account.displayName = data.text("adminName").ifBlank { null }
        }
        val now = System.currentTimeMillis()
        val businessId = "biz_${account.uid}"
        val business = mapOf(
            "id" to businessId,
            "businessName" to name,
            "businessPhone" to data.text("businessPhone"),
            "businessEmail" to account.email,
            "businessStatus" to "active",
            "createdBy" to account.uid,
            "createdAt" to now,
            "updatedAt" to now,
        )
        awaitTask(db.collection("businesses").document(businessId).set(business))
        awaitTask(
            db.collection("users").document(account.uid).set(
                mapOf(
                    "uid" to account.uid,
                    "email" to account.email,
                    "fullName" to data.text("adminName"),
                    "phone" to data.text("businessPhone"),
                    "role" to "BUSINESS_ADMIN",
                    "businessId" to businessId,
                    "branch" to "Main Branch",
                    "isActive" to true,
                ),
            ),
        )
        return mapOf("success" to true, "business" to business)
    }

    private fun setBusinessStatus(data: Map<*, *>): Any {
        val businessId = data.text("businessId").ifBlank { invalid("businessId is required") }
        val status = data.text("status").lowercase()
        if (status !in setOf("active", "pending", "suspended", "deactivated")) invalid("Unknown status: $status")
        val ref = db.collection("businesses").document(businessId)
        if (!awaitTask(ref.get()).exists()) {
            throw FirebaseFunctionsException("Business $businessId not found", FirebaseFunctionsException.Code.NOT_FOUND)
        }
        awaitTask(ref.update(mapOf("businessStatus" to status, "updatedAt" to System.currentTimeMillis())))
        return mapOf("success" to true)
    }

    /** Makes sure the primary operating business exists. */
    private fun initializeDefaultBusiness(): Any {
        val ref = db.collection("businesses").document("default_biz_001")
        if (!awaitTask(ref.get()).exists()) {
            val now = System.currentTimeMillis()
            awaitTask(
                ref.set(
                    mapOf(
                        "id" to "default_biz_001",
                        "businessName" to "Primary Operating Business",
                        "businessStatus" to "active",
                        "createdAt" to now,
                        "updatedAt" to now,
                    ),
                    SetOptions.merge(),
                ),
            )
        }
        return mapOf("success" to true)
    }

    /** Sets the sign-in password of the customer's own account, where the customer has one. */
    private fun updateCustomerPasswordDirectly(data: Map<*, *>): Any {
        val customerId = data.text("customerId").ifBlank { invalid("customerId is required") }
        val password = data["newPassword"] as? String ?: invalid("newPassword is required")
        val customer = awaitTask(db.collection("customers").document(customerId).get())
        if (!customer.exists()) {
            throw FirebaseFunctionsException("Customer $customerId not found", FirebaseFunctionsException.Code.NOT_FOUND)
        }
        val authUid = customer.getString("authUid").orEmpty()
        synchronized(StandInBackend.lock) { StandInBackend.accounts[authUid]?.password = password }
        return mapOf("success" to true)
    }
}
