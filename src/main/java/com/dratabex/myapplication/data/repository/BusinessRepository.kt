/*
 * Manages business records for a multi-business platform by combining Cloud Function calls with
 * direct Firestore reads and writes. The business list is a live stream built from a snapshot
 * listener. Every other operation is a suspend function that awaits its Firebase tasks and returns
 * a Result, so thrown errors come back as failures. Status changes and default-business setup call
 * their Cloud Function first and write to Firestore themselves only if that call succeeds. The
 * stats methods read whole collections and filter on the client, and they treat a missing or blank
 * businessId as "default_biz_001".
 */
package com.dratabex.myapplication.data.repository

import com.google.firebase.Firebase
import com.google.firebase.firestore.firestore
import com.google.firebase.functions.functions
import com.dratabex.myapplication.data.model.Business
import com.dratabex.myapplication.data.model.Loan
import com.dratabex.myapplication.data.model.LoanStatus
import java.util.Locale
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

/**
 * Holds no state of its own beyond two Firebase handles, so each method reads current server data
 * on every call.
 */
class BusinessRepository {

    /**
     * Shared by every direct read and write below, covering the businesses, users, customers,
     * loans, contribution_sheets and transactions collections.
     */
    private val firestore       = Firebase.firestore
    /**
     * Used only to get the named callables "createBusiness", "setBusinessStatus" and
     * "initializeDefaultBusiness".
     */
    private val functions       = Firebase.functions

    // ──────────────────────────────────────────────────────────
    // Read all businesses (real-time)
    // ──────────────────────────────────────────────────────────

    fun getAllBusinesses(): Flow<List<Business>> = callbackFlow {
        // Each snapshot re-emits the whole filtered list. A listener error sends an empty list and
        // leaves the flow open instead of failing the collector.
        val listener = firestore.collection("businesses")
            .addSnapshotListener { snapshot, error ->
                if (error != null) { trySend(emptyList()); return@addSnapshotListener }
                // A null snapshot also gives an empty list through the trailing elvis operator.
                val businesses = snapshot?.documents
                    ?.mapNotNull { doc ->
                        if (doc.id.startsWith("platform_settings") || doc.id.startsWith("_")) return@mapNotNull null
                        Business.fromMap(doc.id, doc.data ?: return@mapNotNull null)
                    }
                    ?.filter { b ->
                        val email = b.businessEmail.trim().lowercase(Locale.getDefault())
                        // The email is trimmed and lowercased with the default locale before the
                        // substring test. Businesses with a blank name are also dropped.
                        !email.contains("owner@platform.example") && b.businessName.isNotBlank()
                    } ?: emptyList()
                // trySend does not suspend, and its result is ignored, so an emission the channel
                // cannot take is not retried.
                trySend(businesses)
            }
        // Keeps the flow running until the collector cancels, then removes the Firestore listener
        // so it stops receiving updates.
        awaitClose { listener.remove() }
    }

    // ──────────────────────────────────────────────────────────
    // Create business (calls Cloud Function)
    // ──────────────────────────────────────────────────────────

    suspend fun createBusiness(
        businessName: String,
        businessPhone: String = "",
        businessEmail: String = "",
        adminName: String = "",
        adminPassword: String = ""
    ): Result<Business> {
        return try {
            // Every field is trimmed before sending. Omitted arguments go out as empty strings
            // rather than being left out of the payload.
            val callable = functions.getHttpsCallable("createBusiness")
            val data = hashMapOf(
                "businessName" to businessName.trim(),
                "businessPhone" to businessPhone.trim(),
                "businessEmail" to businessEmail.trim(),
                "adminName" to adminName.trim(),
                "adminPassword" to adminPassword.trim()
            )
            // Suspends until the function returns. Network or function errors throw here and fall
            // through to the catch.
            val result = callable.call(data).await()
            // The response must be a map holding a "business" map. Anything else throws, and the
            // catch turns it into a failure.
            @Suppress("UNCHECKED_CAST")
            val resultMap = result.data as? Map<String, Any>
                ?: throw Exception("Invalid response from server")

            @Suppress("UNCHECKED_CAST")
            val bizData = resultMap["business"] as? Map<String, Any>
                ?: throw Exception("Business payload missing")

            // A missing or non-string "id" gives an empty id to Business.fromMap instead of
            // failing.
            val bizId = bizData["id"] as? String ?: ""
            Result.success(Business.fromMap(bizId, bizData))
        } catch (e: Exception) {
            // Catches every Exception, including the two thrown above, so callers only ever see a
            // Result.
            Result.failure(e)
        }
    }

    // ──────────────────────────────────────────────────────────
    // Activate / Suspend business (calls Cloud Function, then writes directly)
    // ──────────────────────────────────────────────────────────

    suspend fun setBusinessStatus(businessId: String, status: String): Result<Boolean> {
        // Staff are marked active only when status is "active" in any case. Any other value, such
        // as "suspended", sets their isActive to false.
        val staffActive = status.equals("active", ignoreCase = true)
        // 1. Call the Cloud Function; a failure here stops the update
        try {
            val callable = functions.getHttpsCallable("setBusinessStatus")
            val data = hashMapOf(
                "businessId" to businessId,
                "status" to status.lowercase()
            )
            // The status is lowercased before sending, matching the value written to the business
            // document below.
            callable.call(data).await()
        } catch (callErr: Exception) {
            // 2. Direct Firestore writes below run only after the call succeeds
            return Result.failure(callErr)
        }

        // Runs only after the callable succeeded. If the business update throws, the staff sync is
        // skipped entirely.
        return try {
            // Update business document
            firestore.collection("businesses").document(businessId).update(
                mapOf(
                    "businessStatus" to status.lowercase(),
                    "updatedAt" to System.currentTimeMillis()
                )
            ).await()

            // Synchronize direct staff accounts under this business (Admins & Agents)
            // to mirror the active/suspended state directly in the users collection
            val usersSnap = firestore.collection("users").get().await()
            // Reads the entire users collection and checks each document on the client. Each
            // matching user is updated in turn with its own await.
            usersSnap.documents.forEach { userDoc ->
                val bizId = userDoc.getString("businessId") ?: "default_biz_001"
                val role = userDoc.getString("role") ?: ""
                val email = userDoc.getString("email") ?: ""
                val isDefaultAdmin = email.equals("admin@primary-business.example", ignoreCase = true)

                // For businessId "default_biz_001", a user with a blank id or the fixed admin
                // email matches whatever id they store. For any other business, only an exact id
                // match counts.
                val belongsToThisBiz = bizId == businessId 
                    || (businessId == "default_biz_001" && (bizId.isBlank() || bizId == "default_biz_001"))
                    || (businessId == "default_biz_001" && isDefaultAdmin)
                
                // Role names are compared exactly and case-sensitively. Customers and other roles
                // keep their isActive unchanged.
                val isStaff = role == "ADMIN" || role == "BUSINESS_ADMIN" || role == "AGENT"

                if (belongsToThisBiz && isStaff) {
                    // A failed update for one user is swallowed, so the method can return success
                    // while some staff keep their old state.
                    try {
                        firestore.collection("users").document(userDoc.id).update("isActive", staffActive).await()
                    } catch (e: Exception) {
                        // Per-user update failures are ignored
                    }
                }
            }
            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ──────────────────────────────────────────────────────────
    // Migrate / initialize the default business (Primary Operating Business)
    // ──────────────────────────────────────────────────────────

    suspend fun initializeDefaultBusiness(): Result<Boolean> {
        // Invoke the Cloud Function first
        try {
            // Called with no payload. Its failure returns at once and nothing on the client is
            // written.
            val callable = functions.getHttpsCallable("initializeDefaultBusiness")
            callable.call().await()
        } catch (e: Exception) {
            // The client-side pass below runs only after the call succeeds
            return Result.failure(e)
        }

        // Client-side pass: link every admin account to a business id and
        // create the business document when it is missing
        return try {
            val usersSnap = firestore.collection("users").get().await()
            // Keeps ADMIN and BUSINESS_ADMIN users, minus anyone with the PLATFORM_OWNER role or
            // the excluded owner email.
            val adminUsers = usersSnap.documents.filter { doc ->
                val role = doc.getString("role") ?: ""
                val email = doc.getString("email") ?: ""
                val isPlatformOwner = role == "PLATFORM_OWNER" || email.equals("owner@platform.example", ignoreCase = true)
                !isPlatformOwner && (role == "ADMIN" || role == "BUSINESS_ADMIN")
            }

            // Admins are handled one after another. An exception while reading or creating a
            // business document aborts the rest, but writes already made stay in place.
            adminUsers.forEach { adminDoc ->
                val adminEmail = adminDoc.getString("email") ?: ""
                val adminUid = adminDoc.id
                val existingBusId = adminDoc.getString("businessId")

                // Generate a unique business card id
                val fallbackId = if (adminEmail.equals("admin@primary-business.example", ignoreCase = true)) {
                    "default_biz_001"
                } else {
                    "biz_${adminUid}"
                }
                // A stored non-blank id is kept. Otherwise the fixed admin email maps to
                // "default_biz_001" and everyone else to "biz_" plus their uid, so uid "u42" gives
                // "biz_u42".
                val businessId = if (existingBusId.isNullOrBlank()) fallbackId else existingBusId

                // Sync business ID to user profile if missing
                if (existingBusId != businessId) {
                    // Runs only when the stored id was null or blank. If this update fails, the
                    // business document below is still created under the new id.
                    try {
                        firestore.collection("users").document(adminUid).update("businessId", businessId).await()
                    } catch (ignored: Exception) {}
                }

                // Check if business card document exists for this ID
                val businessSnapshot = firestore.collection("businesses").document(businessId).get().await()
                // Existing business documents are left untouched, so running this again only fills
                // in missing ones.
                if (!businessSnapshot.exists()) {
                    val adminBranch = adminDoc.getString("branch")
                    // A branch of "Main Branch" counts as no preset branch name.
                    val presetName = if (!adminBranch.isNullOrBlank() && adminBranch != "Main Branch") adminBranch else null
                    val adminFullName = adminDoc.getString("fullName")?.takeIf { it.isNotBlank() } ?: "Business Admin"
                    val adminPhone = adminDoc.getString("phone") ?: ""

                    // For example, fullName "Admin One" with branch "North" gives "Admin One
                    // (North)". With no usable branch it gives "Admin One's Business". The default
                    // id always gets "Primary Operating Business".
                    val bizName = when {
                        businessId == "default_biz_001" -> "Primary Operating Business"
                        presetName != null -> "$adminFullName ($presetName)"
                        else -> "$adminFullName's Business"
                    }

                    // Register the missing business card
                    firestore.collection("businesses").document(businessId).set(
                        mapOf(
                            "id" to businessId,
                            "businessName" to bizName,
                            "businessPhone" to adminPhone,
                            "businessEmail" to adminEmail,
                            "businessStatus" to if (adminDoc.getBoolean("isActive") == false) "suspended" else "active",
                            "createdBy" to adminUid,
                            "createdAt" to System.currentTimeMillis(),
                            "updatedAt" to System.currentTimeMillis()
                        )
                    ).await()
                }
            }
            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ──────────────────────────────────────────────────────────
    // Business stats snapshot
    // ──────────────────────────────────────────────────────────

    suspend fun getBusinessStats(businessId: String): Result<BusinessStats> {
        // Fetch business document details
        val businessDoc = try {
            // A failed read is tolerated. Creator and email then become blank, and the admin
            // search below matches only on businessId.
            firestore.collection("businesses").document(businessId).get().await()
        } catch (e: Exception) { null }
        val businessCreatedBy = businessDoc?.getString("createdBy") ?: ""
        val businessEmail = businessDoc?.getString("businessEmail") ?: ""

        return try {
            // Find the admin: by creator uid, business email or businessId, then by businessId with default-business fallback
            val usersSnap = firestore.collection("users").get().await()
            val docs = usersSnap.documents
            
            // First pass: an admin matches by creator uid, by business email, or by businessId,
            // with both comparisons ignoring case. The second pass runs only when that finds
            // nobody, and it also accepts admins with a blank id for the default business.
            val adminDoc = docs.find { doc ->
                val role = doc.getString("role") ?: ""
                val email = doc.getString("email") ?: ""
                (role == "ADMIN" || role == "BUSINESS_ADMIN") && (
                    (businessCreatedBy.isNotBlank() && doc.id == businessCreatedBy) || 
                    (businessEmail.isNotBlank() && email.equals(businessEmail, ignoreCase = true)) ||
                    (doc.getString("businessId") ?: "").equals(businessId, ignoreCase = true)
                )
            } ?: docs.find { doc ->
                val role = doc.getString("role") ?: ""
                val bizId = doc.getString("businessId") ?: ""
                (role == "ADMIN" || role == "BUSINESS_ADMIN") && (bizId == businessId || (businessId == "default_biz_001" && bizId.isBlank()))
            }

            // Missing values fall back to fixed text. The admin email falls back first to the
            // business email, then to "N/A".
            val adminName = adminDoc?.getString("fullName")?.takeIf { it.isNotBlank() } ?: "Business Admin"
            val adminEmail = adminDoc?.getString("email")?.takeIf { it.isNotBlank() } ?: businessEmail.ifBlank { "N/A" }
            val adminBranch = adminDoc?.getString("branch")?.takeIf { it.isNotBlank() } ?: ""

            // Staff and customer counts
            val bizUsers = docs.filter { doc ->
                val bizId = doc.getString("businessId") ?: "default_biz_001"
                // A missing businessId counts as "default_biz_001", and a blank one counts only
                // when the requested id is the default.
                bizId == businessId || (businessId == "default_biz_001" && bizId.isBlank())
            }
            // Only the exact role "AGENT" is counted. Admins in bizUsers are not part of
            // totalAgents.
            val agentCount = bizUsers.count { doc ->
                doc.getString("role") == "AGENT"
            }
            // The whole customers collection is read and then filtered with the same businessId
            // rule as users.
            val custSnap = firestore.collection("customers").get().await()
            val custCount = custSnap.documents.count { doc ->
                val bizId = doc.getString("businessId") ?: "default_biz_001"
                bizId == businessId || (businessId == "default_biz_001" && bizId.isBlank())
            }

            // Financial aggregates
            val loansSnap = firestore.collection("loans").get().await()
            // Only loans whose status is exactly "APPROVED" or "DISBURSED" count as active.
            val activeLoans = loansSnap.documents.count { doc ->
                val bizId = doc.getString("businessId") ?: "default_biz_001"
                val belongsToBiz = bizId == businessId || (businessId == "default_biz_001" && bizId.isBlank())
                val status = doc.getString("status") ?: ""
                belongsToBiz && (status == "APPROVED" || status == "DISBURSED")
            }

            Result.success(BusinessStats(
                businessId = businessId,
                adminName = adminName,
                adminEmail = adminEmail,
                adminBranch = adminBranch,
                totalAgents = agentCount,
                totalCustomers = custCount,
                activeLoansCount = activeLoans
            ))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ──────────────────────────────────────────────────────────
    // Global Platform Overview stats
    // ──────────────────────────────────────────────────────────

    suspend fun getPlatformOverviewStats(): Result<PlatformOverviewStats> {
        return try {
            val bizSnap = firestore.collection("businesses").get().await()
            // Only businesses with null data or an email containing the excluded owner email are
            // removed. Unlike getAllBusinesses, id prefixes and blank names are not filtered, so
            // this total can differ from the listed count.
            val allBiz = bizSnap.documents.mapNotNull { doc ->
                Business.fromMap(doc.id, doc.data ?: return@mapNotNull null)
            }.filter { b ->
                !b.businessEmail.contains("owner@platform.example", ignoreCase = true)
            }
            val totalBiz = allBiz.size
            // Status checks ignore case. A status outside these four adds to totalBiz but to none
            // of the status counts.
            val activeBiz = allBiz.count { it.businessStatus.equals("active", ignoreCase = true) }
            val pendingBiz = allBiz.count { it.businessStatus.equals("pending", ignoreCase = true) }
            val suspendedBiz = allBiz.count { it.businessStatus.equals("suspended", ignoreCase = true) }
            val deactivatedBiz = allBiz.count { it.businessStatus.equals("deactivated", ignoreCase = true) }

            val usersSnap = firestore.collection("users").get().await()
            var totalAdmins = 0
            var totalAgents = 0
            // Users with the excluded owner email are skipped. Roles other than admin and agent
            // are not counted.
            usersSnap.documents.forEach { doc ->
                val role = doc.getString("role") ?: ""
                val email = doc.getString("email") ?: ""
                if (!email.equals("owner@platform.example", ignoreCase = true)) {
                    if (role == "ADMIN" || role == "BUSINESS_ADMIN") {
                        totalAdmins++
                    } else if (role == "AGENT") {
                        totalAgents++
                    }
                }
            }

            val custSnap = firestore.collection("customers").get().await()
            // Counts every customer document across all businesses.
            val totalCustomers = custSnap.size()
            val totalActiveCustomerLogins = custSnap.documents.count { doc ->
                doc.getString("loginActivationStatus") == "ACTIVE"
            }

            // Sum the remaining savings across all contribution sheets
            val sheetsSnap = firestore.collection("contribution_sheets").get().await()
            var totalPayoutSavingsVolume = 0.0

            // For example, daysPaid {1:100, 2:100} with pastSavings 50, disbursedSavings 120 and
            // chargesDeducted 40 gives 200+50-120-40 = 90. A negative result is clamped to 0, and
            // non-numeric values count as 0.
            sheetsSnap.documents.forEach { doc ->
                val daysPaidMap = doc.get("daysPaid") as? Map<*, *> ?: emptyMap<Any, Any>()
                val paidSum = daysPaidMap.values.sumOf { (it as? Number)?.toDouble() ?: 0.0 }
                
                val pastSavings = (doc.get("pastSavings") as? Number)?.toDouble() ?: 0.0
                val disbursedSavings = (doc.get("disbursedSavings") as? Number)?.toDouble() ?: 0.0
                val isRefunded = doc.getBoolean("isChargeRefunded") ?: false
                // When the charge is marked refunded, chargesDeducted is ignored.
                val deductedVal = if (isRefunded) 0.0 else (doc.get("chargesDeducted") as? Number)?.toDouble() ?: 0.0
                
                val payoutSavings = maxOf(0.0, paidSum + pastSavings - disbursedSavings - deductedVal)
                totalPayoutSavingsVolume += payoutSavings
            }

            // Platform debt across all approved/disbursed loans
            val loansSnap = firestore.collection("loans").get().await()
            var totalLoansDebt = 0.0
            loansSnap.documents.forEach { doc ->
                val loan = Loan.fromMap(doc.id, doc.data ?: return@forEach)
                val isWithdrawal = loan.isWithdrawal
                val isReopenRequest = loan.isReopenRequest
                // Withdrawals and reopen requests are left out. Only the remainingBalance of
                // approved or disbursed loans is added.
                if (!isWithdrawal && !isReopenRequest &&
                    (loan.status == LoanStatus.APPROVED ||
                            loan.status == LoanStatus.DISBURSED)
                ) {
                    totalLoansDebt += loan.remainingBalance
                }
            }

            // Overall transaction volume and the contribution share of it
            val txSnap = firestore.collection("transactions").get().await()
            var totalContribVolume = 0.0
            var totalTxVol = 0.0
            // Every transaction amount goes into the overall total whatever its type, so the
            // contribution volume is always part of totalTxVol.
            txSnap.documents.forEach { doc ->
                val amt = (doc.get("amount") as? Number)?.toDouble() ?: 0.0
                val type = doc.getString("type") ?: ""
                totalTxVol += amt
                if (type == "CONTRIBUTION") {
                    totalContribVolume += amt
                }
            }

            Result.success(PlatformOverviewStats(
                totalBusinesses = totalBiz,
                activeBusinesses = activeBiz,
                pendingBusinesses = pendingBiz,
                suspendedBusinesses = suspendedBiz,
                deactivatedBusinesses = deactivatedBiz,
                totalContributionVolume = totalContribVolume,
                totalNetPayoutSavings = totalPayoutSavingsVolume,
                totalOutstandingLoanDebt = totalLoansDebt,
                totalTransactionVolume = totalTxVol,
                totalBusinessAdmins = totalAdmins,
                totalFieldAgents = totalAgents,
                totalCustomers = totalCustomers,
                activatedCustomers = totalActiveCustomerLogins
            ))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ──────────────────────────────────────────────────────────
    // Platform Recent Activities
    // ──────────────────────────────────────────────────────────

    fun getRecentPlatformActivities(businesses: List<Business>): List<PlatformActivity> {
        // Built only from the given list's createdAt and updatedAt values, with no Firestore read.
        val activities = mutableListOf<PlatformActivity>()
        // Each business always adds one registration event, with id "reg_" plus the business id.
        businesses.forEach { biz ->
            // Log business registration event
            activities.add(
                PlatformActivity(
                    id = "reg_${biz.id}",
                    title = "New Business Registered",
                    description = "'${biz.businessName}' was registered.",
                    timestamp = biz.createdAt,
                    type = "REGISTRATION",
                    relatedBusinessId = biz.id
                )
            )
            // If business status is modified or updated
            if (biz.updatedAt > biz.createdAt) {
                // Added only when updatedAt is strictly later than createdAt. It reports the
                // current status, since no earlier value is known here.
                activities.add(
                    PlatformActivity(
                        id = "status_${biz.id}",
                        title = "Business Status Changed",
                        description = "'${biz.businessName}' status set to ${biz.businessStatus.uppercase()}.",
                        timestamp = biz.updatedAt,
                        type = "STATUS_CHANGE",
                        relatedBusinessId = biz.id
                    )
                )
            }
        }
        // Newest first and capped at 10. For example, six businesses that were all updated give 12
        // events, and the 10 latest are returned.
        return activities.sortedByDescending { it.timestamp }.take(10)
    }
}
