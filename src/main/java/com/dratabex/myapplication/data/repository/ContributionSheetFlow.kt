/*
 * Streams one customer's contribution sheet for a given month from a Firestore snapshot listener.
 * Each snapshot emits the parsed sheet, or an empty sheet when none is stored, or null on a
 * listener error.
 */
package com.dratabex.myapplication.data.repository

import com.dratabex.myapplication.data.model.ContributionSheet
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/** Real-time observation of a single contribution sheet. */
internal fun ContributionRepository.contributionSheetFlow(customerId: String, year: Int, month: Int): Flow<ContributionSheet?> = callbackFlow {
    // The document id joins the three keys with underscores and does not zero-pad the month, e.g.
    // customer "c7", 2024, month 3 gives "c7_2024_3".
    val docId = "${customerId}_${year}_$month"
    val ref = sheetsRef.document(docId)

    val listener = ref.addSnapshotListener { snapshot, error ->
        if (error != null) {
            trySend(null)
            return@addSnapshotListener
        }

        if (snapshot != null && snapshot.exists() && snapshot.data != null) {
            val sheet = ContributionSheet.fromMap(snapshot.id, snapshot.data!!)
            trySend(sheet)
        } else {
            // No stored sheet yet: emit an empty one for this month
            trySend(
                ContributionSheet(
                    id = docId,
                    customerId = customerId,
                    year = year,
                    month = month
                )
            )
        }
    }

    // Removing the listener when the collector cancels stops further snapshot callbacks.
    awaitClose { listener.remove() }
}
