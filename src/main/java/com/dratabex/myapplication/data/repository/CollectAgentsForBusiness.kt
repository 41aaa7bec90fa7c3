/*
 * Streams the agents of one business by listening to the whole users collection and filtering each
 * snapshot on the client, sending a new list on every change until the producer closes.
 */
package com.dratabex.myapplication.data.repository

import com.dratabex.myapplication.data.model.UserAccount
import com.dratabex.myapplication.data.model.UserRole
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

internal suspend fun ProducerScope<List<UserAccount>>.collectAgentsForBusiness(
    repository: AuthRepository,
    businessId: String,
) {
    // A blank id falls back to the default business, and agents with a blank businessId are
    // counted as belonging to that default business.
    val targetBiz = if (businessId.isBlank()) "default_biz_001" else businessId
    val firestoreListener = repository.firestore.collection("users")
        .addSnapshotListener { snapshot, error ->
            if (error != null) {
                // A listener error sends an empty list and leaves the flow open.
                trySend(emptyList())
                return@addSnapshotListener
            }

            val agents = snapshot?.documents?.mapNotNull { doc ->
                    doc.data?.let { data -> UserAccount.fromMap(doc.id, data) }
                }
                ?.filter { agent ->
                    val agentBiz = agent.businessId.ifBlank { "default_biz_001" }
                    agent.role == UserRole.AGENT && (
                        agentBiz == targetBiz ||
                            (targetBiz == "default_biz_001" && agentBiz.isBlank())
                        )
                } ?: emptyList()

            trySend(agents)
        }
    // Suspends until the consumer cancels, then removes the listener so no more trySend calls
    // happen.
    awaitClose { firestoreListener.remove() }
}
