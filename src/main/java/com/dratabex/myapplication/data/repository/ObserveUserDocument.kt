/*
 * Sends the signed-in user's account each time their users document changes, combining the
 * Firestore data, a role from the refreshed ID-token claims and the status of the user's business.
 * The token is fetched once, before the listener is registered, so a claim change after that point
 * is not picked up. The registration is stored in the shared AtomicReference so the caller can
 * remove the listener. For every role except platform owner, each send waits on an extra read of
 * the businesses collection, so it arrives asynchronously.
 */
package com.dratabex.myapplication.data.repository

import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.ListenerRegistration
import com.dratabex.myapplication.data.model.UserAccount
import com.dratabex.myapplication.data.model.UserRole
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.tasks.await
import java.util.concurrent.atomic.AtomicReference

internal suspend fun ProducerScope<UserAccount?>.observeUserDocument(
    firebaseUser: FirebaseUser,
    firestoreListener: AtomicReference<ListenerRegistration?>,
    repository: AuthRepository,
    uid: String,
) {
    // This forces a token refresh, and any failure leaves the claim null so the stored role stays
    // in effect.
    val customRoleClaim: String? = try {
        val tokenResult = firebaseUser.getIdToken(true).await()
        tokenResult.claims["role"] as? String
    } catch (e: Exception) {
        null
    }

    firestoreListener.set(repository.firestore.collection("users").document(uid)
        .addSnapshotListener { snapshot, error ->
            val isVerified = firebaseUser.isEmailVerified

            // A missing document produces a default AGENT account, named from the display name or
            // else from the text before the @ in the email.
            var user: UserAccount = if (snapshot != null && snapshot.exists()) {
                UserAccount.fromMap(snapshot.id, snapshot.data ?: emptyMap(), isVerified)
            } else {
                val email = firebaseUser.email ?: ""
                UserAccount(
                    uid = uid,
                    email = email,
                    fullName = firebaseUser.displayName?.takeIf { it.isNotBlank() } ?: email.substringBefore("@"),
                    role = UserRole.AGENT,
                    isEmailVerified = isVerified,
                )
            }

            // A recognised claim overrides the stored role, and any other value leaves it
            // unchanged.
            when (customRoleClaim) {
                "PLATFORM_OWNER" -> user = user.copy(role = UserRole.PLATFORM_OWNER)
                "BUSINESS_ADMIN" -> user = user.copy(role = UserRole.BUSINESS_ADMIN)
                "AGENT" -> user = user.copy(role = UserRole.AGENT)
                "CUSTOMER" -> user = user.copy(role = UserRole.CUSTOMER)
            }

            if (user.role == UserRole.BUSINESS_ADMIN || user.role == UserRole.ADMIN) {
                val email = user.email
                // Primary admins always manage the default business
                val isPrimaryAdmin = email.equals("primary.admin@example.com", ignoreCase = true) ||
                    email.equals("primary.admin2@example.com", ignoreCase = true)
                // The two listed admins get the default business. Other admins keep their own
                // non-default id, or get biz_ followed by their uid.
                val targetBizId = if (isPrimaryAdmin) {
                    "default_biz_001"
                } else {
                    user.businessId.takeIf { it.isNotBlank() && it != "default_biz_001" } ?: "biz_${user.uid}"
                }
                if (user.businessId != targetBizId) {
                    user = user.copy(businessId = targetBizId)
                }
            }

            // Platform owners skip the business lookup.
            if (user.role == UserRole.PLATFORM_OWNER) {
                trySend(user)
            } else {
                val bizId = user.businessId.ifBlank { "default_biz_001" }
                // Every snapshot triggers a one-time read of the business, and if that read fails
                // the user is sent without status fields.
                repository.firestore.collection("businesses").document(bizId).get()
                    .addOnSuccessListener { bizDoc ->
                        val status = bizDoc.getString("businessStatus")?.lowercase() ?: "active"
                        trySend(
                            user.copy(
                                isActive = status == "active",
                                businessStatus = status,
                            ),
                        )
                    }
                    .addOnFailureListener { trySend(user) }
            }
        })
}
