/*
 * Merges a business's contributions and loans into one transaction feed, newest first, and sends
 * it again each time either source changes. Customer names come from a single snapshot of the
 * business's customers taken before combining, so customers added later show as Unknown. All work
 * runs on an IO coroutine that is cancelled when the channel closes.
 */
package com.dratabex.myapplication.data.repository

import com.google.firebase.firestore.ListenerRegistration
import com.dratabex.myapplication.data.model.TransactionRecord
import com.dratabex.myapplication.data.model.TransactionType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicReference

private suspend fun ProducerScope<List<TransactionRecord>>.transactionsForBusiness(
    repository: ContributionRepository,
    businessId: String
) {
    val finalBizId = businessId.ifBlank { "default_biz_001" }

    val firestoreListener = AtomicReference<ListenerRegistration?>()

    val collectJob = CoroutineScope(Dispatchers.IO).launch {
        val contributionsFlow = repository.getTransactionsForBusiness(finalBizId)
        // Loans come from a LoanRepository built from this repository, using the same resolved
        // business id.
        val loansFlow = LoanRepository(repository).getLoansForBusiness(finalBizId)

        // Customer names are resolved once per subscription
        val customers = repository.customerRepository.getCustomersForBusiness(finalBizId).first()
        // Maps customer id to full name; if ids repeat, the last entry wins.
        val customerMap = customers.associate { it.id to it.fullName }

        // combine waits until both flows have emitted once, then rebuilds the whole list on each
        // new value from either flow.
        val combinedFlow = kotlinx.coroutines.flow.combine(
            contributionsFlow,
            loansFlow
        ) { cons, lns ->
            val txs = mutableListOf<TransactionRecord>()
            
            // Map Contributions
            cons.forEach { c ->
                txs.add(TransactionRecord(
                    id = c.id,
                    customerId = c.customerId,
                    customerName = customerMap[c.customerId] ?: "Unknown",
                    type = c.type,
                    amount = c.amount,
                    timestamp = c.timestamp
                ))
            }
            
            // Map Loans
            lns.forEach { l ->
                // Repayment Entry
                txs.add(TransactionRecord(
                    id = "${l.id}_repay",
                    customerId = l.customerId,
                    customerName = customerMap[l.customerId] ?: "Unknown",
                    type = TransactionType.LOAN_REPAYMENT,
                    amount = l.remainingBalance,
                    timestamp = l.disbursementTimestamp.takeIf { it > 0 } ?: l.requestTimestamp
                ))
                
                // Disbursement Entry (if approved/completed)
                if (l.status == com.dratabex.myapplication.data.model.LoanStatus.APPROVED || 
                    l.status == com.dratabex.myapplication.data.model.LoanStatus.REPAID) {
                    // Every loan yields a repayment entry, and a disbursement entry only when
                    // APPROVED or REPAID; for example, an approved loan L1 produces L1_repay and
                    // L1_disb.
                    txs.add(TransactionRecord(
                        id = "${l.id}_disb",
                        customerId = l.customerId,
                        customerName = customerMap[l.customerId] ?: "Unknown",
                        type = TransactionType.LOAN_DISBURSEMENT,
                        amount = l.principalAmount,
                        timestamp = l.disbursementTimestamp
                    ))
                }
            }
            
            // The sort is stable, so entries with equal timestamps keep insertion order, with
            // contributions before loan entries.
            txs.sortedByDescending { it.timestamp }
        }.collect { trySend(it) }
    }

    // Cancelling the job stops combine and both upstream collections.
    awaitClose {
        collectJob.cancel()
        firestoreListener.get()?.remove()
    }
}
