/*
 * Reads and writes customer records in the Firestore "customers" collection, and keeps the related
 * loans, contribution sheets and transactions pointing at the right agent. The three getters wrap
 * snapshot listeners in callbackFlow. Each emits a fresh list on every change and an empty list on
 * error, and removes its listener when the collector stops. The suspend methods return Result, so
 * an exception from an awaited Firestore or Cloud Functions call becomes a failure. Agent
 * reassignment and the sync pass send their batched updates through nextBatch, which commits at
 * every 500th write.
 */
package com.dratabex.myapplication.data.repository

import com.google.firebase.Firebase
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.WriteBatch
import com.google.firebase.firestore.firestore
import com.google.firebase.functions.functions
import com.dratabex.myapplication.data.cache.AppMemoryCache
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.data.model.UserAccount
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.tasks.await
import java.util.UUID

class CustomerRepository {
    private val firestore = Firebase.firestore
    private val functions = Firebase.functions

    /**
     * Shared by every method. Each getter attaches its own listener to this collection or to a
     * query on it, so several flows can be active at once.
     */
    private val customersRef = firestore.collection("customers")

    /**
     * Keeps only customers whose agentId equals agentId exactly. The query filters on the server,
     * unlike getCustomersForBusiness, which listens to the whole collection and filters on the
     * device.
     */
    fun getCustomersForAgent(agentId: String): Flow<List<Customer>> = callbackFlow {
        val listener = customersRef
            .whereEqualTo("agentId", agentId)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    // An error emits an empty list instead of closing the flow, so collectors
                    // cannot tell a failed listen from an agent with no customers.
                    trySend(emptyList())
                    return@addSnapshotListener
                }
                // Documents with no data are dropped, and a null snapshot yields an empty list.
                val customers = snapshot?.documents?.mapNotNull { doc ->
                    doc.data?.let { Customer.fromMap(doc.id, it) }
                } ?: emptyList()
                trySend(customers)
            }
        // Keeps the flow open until the collector cancels, then detaches the listener.
        awaitClose { listener.remove() }
    }

    fun getCustomersForBusiness(businessId: String): Flow<List<Customer>> = callbackFlow {
        // A blank businessId is treated as "default_biz_001", which switches both filters below to
        // their default rules.
        val targetBiz = businessId.ifBlank { "default_biz_001" }
        // Assigned only inside the users query callbacks. If the collector cancels before that
        // query finishes, it is still null and awaitClose has nothing to remove.
        var firestoreListener: ListenerRegistration? = null
        
        // Collect the agents and admins of this business, so customers assigned
        // to one of them are included even if their businessId differs.
        firestore.collection("users").get().addOnSuccessListener { usersSnap ->
            val bizAgentUids = usersSnap.documents.filter { doc ->
                val b = doc.getString("businessId") ?: ""
                // Only users with role AGENT, ADMIN or BUSINESS_ADMIN count. The users collection
                // is read once, so later user changes do not update bizAgentUids for this flow.
                val role = doc.getString("role") ?: ""
                (role == "AGENT" || role == "ADMIN" || role == "BUSINESS_ADMIN") && (b == targetBiz || (targetBiz == "default_biz_001" && (b.isBlank() || b == "default_biz_001")))
            }.map { it.id }.toSet()

            // The listener covers the entire customers collection, and each snapshot is filtered
            // locally.
            firestoreListener = customersRef.addSnapshotListener { snapshot, error ->
                if (error != null) {
                    trySend(emptyList())
                    return@addSnapshotListener
                }
                val customers = snapshot?.documents?.mapNotNull { doc ->
                    doc.data?.let { Customer.fromMap(doc.id, it) }
                }?.filter { cust ->
                    val b = cust.businessId
                    val matchesExactBiz = b == targetBiz
                    // Agent matching applies only to a non-default target. Example: with target
                    // "biz_A", a customer with businessId "" and agentId "u1", where u1 is an
                    // AGENT of biz_A, matches on this flag alone and is kept.
                    val matchesAgentInBiz = targetBiz != "default_biz_001" && cust.agentId.isNotBlank() && bizAgentUids.contains(cust.agentId)
                    // For the default target, customers with a blank or default businessId are
                    // kept, and agent membership is ignored.
                    val matchesPrimaryDefault = targetBiz == "default_biz_001" && (b.isBlank() || b == "default_biz_001")
                    
                    // A customer matched through an agent of this business gets its businessId set to this business
                    if (matchesAgentInBiz && b != targetBiz) {
                        try {
                            // The update is not awaited, so filtering goes on at once. When the
                            // write lands, the collection listener fires again and the customer
                            // then matches exactly on businessId.
                            customersRef.document(cust.id).update("businessId", targetBiz)
                        } catch (e: Exception) {}
                    }
                    
                    // Any one of the three conditions keeps the customer.
                    matchesExactBiz || matchesAgentInBiz || matchesPrimaryDefault
                } ?: emptyList()
                trySend(customers)
            }
            // A collector that left before the users query came back never sees this listener
            if (!isActive) firestoreListener?.remove()
        }.addOnFailureListener {
            // Without the agent list, filter by businessId only
            firestoreListener = customersRef.addSnapshotListener { snapshot, error ->
                if (error != null) {
                    trySend(emptyList())
                    return@addSnapshotListener
                }
                val customers = snapshot?.documents?.mapNotNull { doc ->
                    doc.data?.let { Customer.fromMap(doc.id, it) }
                }?.filter { cust ->
                    val b = cust.businessId
                    // Same as the success path minus agent matching: an exact businessId, or a
                    // blank businessId when the target is the default.
                    b == targetBiz || (targetBiz == "default_biz_001" && b.isBlank())
                } ?: emptyList()
                trySend(customers)
            }
            if (!isActive) firestoreListener?.remove()
        }
        awaitClose { firestoreListener?.remove() }
    }


    /**
     * Listens to every customer with no filter, with the same error and null handling as
     * getCustomersForAgent.
     */
    fun getAllCustomers(): Flow<List<Customer>> = callbackFlow {
        val listener = customersRef.addSnapshotListener { snapshot, error ->
            if (error != null) {
                trySend(emptyList())
                return@addSnapshotListener
            }
            val customers = snapshot?.documents?.mapNotNull { doc ->
                doc.data?.let { Customer.fromMap(doc.id, it) }
            } ?: emptyList()
            trySend(customers)
        }
        awaitClose { listener.remove() }
    }

    suspend fun registerCustomer(customer: Customer): Result<Customer> {
        return try {
            // An existing id and account number are kept; only blank ones are generated.
            val customerId = customer.id.ifBlank { UUID.randomUUID().toString() }
            // The range is inclusive, so the suffix always has six digits, as in ACC-482913.
            val accountNum = customer.accountNumber.ifBlank { "ACC-${(100000..999999).random()}" }
            
            val finalCustomer = customer.copy(
                id = customerId,
                accountNumber = accountNum
            )
            
            // set without merge replaces any document already stored under customerId.
            customersRef.document(customerId).set(finalCustomer.toMap()).await()
            Result.success(finalCustomer)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Customers are processed one at a time, each with its own batches. The first exception stops
     * the loop and is returned, and updates from earlier customers or already committed batches
     * stay written.
     */
    suspend fun reassignCustomersToAgent(customerIds: Set<String>, targetAgent: UserAccount): Result<Boolean> {
        return try {
            val contributionSheetsRef = firestore.collection("contribution_sheets")
            val loansRef = firestore.collection("loans")
            val transactionsRef = firestore.collection("transactions")
            
            customerIds.forEach { customerId ->
                var batch = firestore.batch()
                // Starts at 1 for the customer update already queued. Example: a customer with 600
                // linked documents commits at the 499th linked document (write 500), and the
                // remaining 101 go in the final commit.
                var writes = 1
                
                // 1. Update customer record
                val customerDocRef = customersRef.document(customerId)
                // A Firestore update needs the customer document to exist; if it is missing, the
                // commit fails and the method returns failure.
                batch.update(customerDocRef, mapOf(
                    "agentId" to targetAgent.uid,
                    "agentName" to targetAgent.fullName
                ))
                
                // 2. Update contribution sheets assigned to this customer
                val sheetsSnapshot = contributionSheetsRef.whereEqualTo("customerId", customerId).get().await()
                sheetsSnapshot.documents.forEach { doc ->
                    batch.update(doc.reference, "agentId", targetAgent.uid)
                    batch = nextBatch(batch, ++writes)
                }
                
                // 3. Update loan applications assigned to this customer
                val loansSnapshot = loansRef.whereEqualTo("customerId", customerId).get().await()
                loansSnapshot.documents.forEach { doc ->
                    batch.update(doc.reference, "agentId", targetAgent.uid)
                    batch = nextBatch(batch, ++writes)
                }
                
                // 4. Update transaction records assigned to this customer
                val txSnapshot = transactionsRef.whereEqualTo("customerId", customerId).get().await()
                txSnapshot.documents.forEach { doc ->
                    batch.update(doc.reference, "agentId", targetAgent.uid)
                    batch = nextBatch(batch, ++writes)
                }
                
                // Commits the remainder. When the write count was an exact multiple of 500, this
                // batch is empty.
                batch.commit().await()
            }
            
            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Sets agentId on loans, contribution sheets and transactions to the owning customer's
     * agentId, and returns how many documents were changed.
     */
    suspend fun syncAllCustomerLoanAgents(): Result<Int> {
        return try {
            // 1. Fetch all customers to map customerId -> correct agentId
            val allCustomersSnapshot = customersRef.get().await()
            // Customers with a blank agentId are left out of the map, so records belonging to them
            // are never touched.
            val customerAgentMap = allCustomersSnapshot.documents.mapNotNull { doc ->
                val cust = Customer.fromMap(doc.id, doc.data ?: emptyMap())
                if (cust.agentId.isNotBlank()) cust.id to cust.agentId else null
            }.toMap()
            
            val contributionSheetsRef = firestore.collection("contribution_sheets")
            val loansRef = firestore.collection("loans")
            val transactionsRef = firestore.collection("transactions")
            
            var fixedCount = 0
            
            // 2. Fetch all loans and their documents, compare agent IDs and update
            val loansSnapshot = loansRef.get().await()
            // One batch chain is shared across all three collections, so fixedCount also serves as
            // the running write count that nextBatch checks.
            var batch = firestore.batch()
            loansSnapshot.documents.forEach { doc ->
                val customerId = doc.getString("customerId") ?: ""
                val currentAgentId = doc.getString("agentId") ?: ""
                val correctAgentId = customerAgentMap[customerId]
                // Records whose customerId is missing or not in the map get null here and are
                // skipped.
                if (correctAgentId != null && correctAgentId != currentAgentId) {
                    batch.update(doc.reference, "agentId", correctAgentId)
                    fixedCount++
                    batch = nextBatch(batch, fixedCount)
                }
            }
            
            // 3. Fetch all contribution sheets and compare agent IDs and update
            val sheetsSnapshot = contributionSheetsRef.get().await()
            sheetsSnapshot.documents.forEach { doc ->
                val customerId = doc.getString("customerId") ?: ""
                val currentAgentId = doc.getString("agentId") ?: ""
                val correctAgentId = customerAgentMap[customerId]
                if (correctAgentId != null && correctAgentId != currentAgentId) {
                    batch.update(doc.reference, "agentId", correctAgentId)
                    fixedCount++
                    batch = nextBatch(batch, fixedCount)
                }
            }
            
            // 4. Fetch all transactions and compare agent IDs and update
            val txSnapshot = transactionsRef.get().await()
            txSnapshot.documents.forEach { doc ->
                val customerId = doc.getString("customerId") ?: ""
                val currentAgentId = doc.getString("agentId") ?: ""
                val correctAgentId = customerAgentMap[customerId]
                if (correctAgentId != null && correctAgentId != currentAgentId) {
                    batch.update(doc.reference, "agentId", correctAgentId)
                    fixedCount++
                    batch = nextBatch(batch, fixedCount)
                }
            }
            
            // Commits the last partial batch. Example: with 1,203 fixes, nextBatch commits at 500
            // and 1,000 and the remaining 203 are committed here. With 0 or exactly 1,000 fixes,
            // nothing is left to commit.
            if (fixedCount % 500 > 0) {
                batch.commit().await()
            }
            
            // An exception after some batches committed still returns failure, while those
            // committed updates stay written.
            Result.success(fixedCount)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Commits [batch] once it holds [writes] writes, a multiple of Firestore's 500-write limit, and gives the batch to go on with. */
    private suspend fun nextBatch(batch: WriteBatch, writes: Int): WriteBatch =
        if (writes % 500 == 0) { batch.commit().await(); firestore.batch() } else batch

    suspend fun updateCustomerProfile(customer: Customer): Result<Boolean> {
        return try {
            // merge leaves fields that are absent from toMap untouched instead of deleting them.
            customersRef.document(customer.id).set(customer.toMap(), com.google.firebase.firestore.SetOptions.merge()).await()
            // Runs only after the write succeeds; a failed write skips the invalidation.
            AppMemoryCache.invalidate("customers_")
            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun resetCustomerPassword(customerId: String, phone: String, newPassword: String): Result<Boolean> {
        return try {
            // Keeps only digits and plus signs, after trimming.
            val cleanPhone = phone.trim().replace(Regex("[^0-9+]"), "")
            // Example: "0801 234" becomes "0801234", then "+234801234". "234801" becomes
            // "+234801", and a value that already starts with + is kept as it is.
            val normPhone = when {
                cleanPhone.startsWith("0") -> "+234" + cleanPhone.substring(1)
                cleanPhone.startsWith("+") -> cleanPhone
                else -> "+$cleanPhone"
            }

            // 1. Clear any plain text password left in the customers collection; sign-in checks the hash below
            customersRef.document(customerId).update("password", "").await()

            // 2. Compute a salted SHA-256 hash for the auth_credentials collection
            val salt = UUID.randomUUID().toString().replace("-", "").take(16)
            val digest = java.security.MessageDigest.getInstance("SHA-256")
            // The trimmed password is followed by the salt, which is the first 16 hex characters
            // of a random UUID with its hyphens removed.
            val rawString = "${newPassword.trim()}$salt"
            val bytes = digest.digest(rawString.toByteArray(Charsets.UTF_8))
            // Each byte becomes two lowercase hex digits, giving a 64-character hash.
            val hashString = bytes.joinToString("") { "%02x".format(it) }

            // failedAttempts is reset to 0 and lockoutUntil to null. merge keeps any other fields
            // already on the credential document.
            val authData = mapOf(
                "phone" to normPhone,
                "passwordHash" to hashString,
                "salt" to salt,
                "customerId" to customerId,
                "failedAttempts" to 0,
                "lockoutUntil" to null,
                "updatedAt" to System.currentTimeMillis()
            )

            // Update both normalized and original key documents
            try {
                // Written under the normalized phone. When the input already started with +, the
                // cleaned and normalized keys are equal and the second write goes to the same
                // document.
                firestore.collection("auth_credentials").document(normPhone)
                    .set(authData, com.google.firebase.firestore.SetOptions.merge()).await()
            } catch (e: Exception) {
                // Ignore
            }
            // Each credential write fails on its own without changing the method's result.
            try {
                firestore.collection("auth_credentials").document(cleanPhone)
                    .set(authData, com.google.firebase.firestore.SetOptions.merge()).await()
            } catch (e: Exception) {
                // Ignore
            }

            // 3. Also call the password update cloud function; failures are ignored
            try {
                // Sends the phone as passed in and the password untrimmed, unlike the hash above.
                val requestData = hashMapOf(
                    "customerId" to customerId,
                    "phone" to phone,
                    "newPassword" to newPassword
                )
                functions.getHttpsCallable("updateCustomerPasswordDirectly").call(requestData).await()
            } catch (e: Exception) {
                // Ignore
            }

            // Only the customers password update and the hashing steps can turn the result into a
            // failure.
            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun deleteCustomerAccount(customerId: String): Result<Boolean> {
        return try {
            // Deletes only the customer document; loans, sheets and transactions that reference
            // customerId stay in place.
            customersRef.document(customerId).delete().await()
            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
