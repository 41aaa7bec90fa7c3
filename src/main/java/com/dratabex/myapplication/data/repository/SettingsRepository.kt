/*
 * Streams platform settings from a primary Firestore document, falling back to a secondary
 * document and then to default values when the primary is absent or unreadable. Updates write the
 * same stamped settings map to both documents and then record an audit entry. Only the primary
 * write decides whether an update reports success.
 */
package com.dratabex.myapplication.data.repository

import com.google.firebase.Firebase
import com.google.firebase.firestore.firestore
import com.google.firebase.functions.functions
import com.dratabex.myapplication.data.model.AuditLog
import com.dratabex.myapplication.data.model.PlatformSettings
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await
import java.util.UUID

class SettingsRepository {
    private val firestore = Firebase.firestore
    private val functions = Firebase.functions

    /**
     * The primary document is read by the live listener and written first on update. The second
     * document is only read as a fallback and written as a mirror.
     */
    private val liveSettingsRef = firestore.collection("businesses").document("platform_settings_global")
    private val altSettingsRef = firestore.collection("platform_settings").document("global")
    private val auditRef = firestore.collection("audit_logs")

    fun getPlatformSettings(): Flow<PlatformSettings> = callbackFlow {
        // Every listener event emits one value. A missing document, null data or a listener error
        // (null snapshot) triggers a one-time read of the fallback document instead.
        val listener = liveSettingsRef.addSnapshotListener { snapshot, _ ->
            if (snapshot != null && snapshot.exists() && snapshot.data != null) {
                trySend(PlatformSettings.fromMap(snapshot.id, snapshot.data!!))
            } else {
                // Fall back to the alternate settings document, then to defaults
                altSettingsRef.get()
                    .addOnSuccessListener { altSnap ->
                        if (altSnap != null && altSnap.exists() && altSnap.data != null) {
                            trySend(PlatformSettings.fromMap(altSnap.id, altSnap.data!!))
                        } else {
                            // The fallback document is also missing, so a default-constructed
                            // settings object is emitted.
                            trySend(PlatformSettings())
                        }
                    }
                    .addOnFailureListener {
                        trySend(PlatformSettings())
                    }
            }
        }
        // This keeps the flow open until the collector cancels, then detaches the Firestore
        // listener.
        awaitClose { listener.remove() }
    }

    suspend fun updatePlatformSettings(
        updatedSettings: PlatformSettings,
        actorUid: String,
        actorName: String,
        actorRole: String
    ): Result<Boolean> {
        return try {
            val now = System.currentTimeMillis()
            // The same timestamp is reused as the audit entry's time, so both records match.
            val finalSettings = updatedSettings.copy(lastUpdated = now, updatedByUid = actorUid)

            liveSettingsRef.set(finalSettings.toMap()).await()

            // A failed mirror write is swallowed, so the fallback document may hold older settings
            // than the primary.
            try {
                altSettingsRef.set(finalSettings.toMap()).await()
            } catch (e: Exception) {
                // Ignore
            }

            try {
                // The random id serves as both the audit document key and the entry's own id
                // field.
                val auditLogId = UUID.randomUUID().toString()
                val auditLog = AuditLog(
                    id = auditLogId,
                    eventType = "SYSTEM_SETTINGS",
                    actorUid = actorUid,
                    actorName = actorName,
                    actorRole = actorRole,
                    businessId = "global",
                    action = "UPDATE_PLATFORM_SETTINGS",
                    targetType = "SETTINGS",
                    affectedId = "global",
                    reason = "Updated platform settings (Support Email: ${finalSettings.supportEmail}, Registration Open: ${finalSettings.isRegistrationOpen})",
                    timestamp = now,
                    outcome = "SUCCESS"
                )
                auditRef.document(auditLogId).set(auditLog.toMap()).await()
            } catch (e: Exception) {
                // Ignore errors
            }

            Result.success(true)
        } catch (e: Exception) {
            // This is reached only when the primary write or the settings conversion throws.
            Result.failure(Exception("Failed to update platform settings: ${e.localizedMessage}"))
        }
    }
}
