/*
 * Streams the contribution sheets of one business by listening to the whole sheets collection and
 * filtering each snapshot on the client. Sheets with a blank businessId count as the default
 * business. A listener error emits an empty list, and the listener is removed when the collector
 * cancels.
 */
package com.dratabex.myapplication.data.repository

import com.dratabex.myapplication.data.model.ContributionSheet
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/** Real-time streaming of all contribution sheets for a specific business. */
internal fun ContributionRepository.contributionSheetsForBusinessFlow(businessId: String): Flow<List<ContributionSheet>> = callbackFlow {
    // A blank request maps to the default business, e.g. "" becomes "default_biz_001".
    val targetBizId = businessId.ifBlank { "default_biz_001" }

    val listener = sheetsRef.addSnapshotListener { snapshot, error ->
        if (error != null) {
            trySend(emptyList())
            return@addSnapshotListener
        }

        val sheets = snapshot?.documents?.mapNotNull { doc ->
            doc.data?.let { ContributionSheet.fromMap(doc.id, it) }
        }?.filter {
            val docBizId = it.businessId.ifBlank { "default_biz_001" }
            docBizId == targetBizId || (targetBizId == "default_biz_001" && docBizId.isBlank())
        } ?: emptyList()
        trySend(sheets)
    }

    awaitClose { listener.remove() }
}
