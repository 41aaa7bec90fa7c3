package com.dratabex.myapplication.data.repository

import com.google.firebase.firestore.ListenerRegistration
import com.dratabex.myapplication.data.model.TransactionRecord
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.launch

private suspend fun ProducerScope<List<TransactionRecord>>.transactionsForBusiness(
    repository: ContributionRepository,
    businessId: String
) {
    val finalBizId = businessId.ifBlank { "default_biz_001" }

    val firestoreListener = Ref.ObjectRef<ListenerRegistration?>()

    val collectJob = CoroutineScope(Dispatchers.IO).launch {
        val contributionsFlow = repository.getContributionsFlow(finalBizId)
        val loansFlow = repository.loanRepository.getLoansForBusiness(finalBizId)

        // Customer names are resolved once per subscription
        val customers = repository.getCustomers(finalBizId)
        val customerMap = customers.associate { it.id to it.name }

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
                    type = c.type.name,
                    amount = c.amount,
                    date = DateUtils.formatTimestamp(c.timestamp),
                    status = "Paid",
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
                    type = "LOAN REPAYMENT",
                    amount = l.remainingBalance,
                    date = DateUtils.formatTimestamp(l.disbursementTimestamp.takeIf { it > 0 } ?: l.createdAt),
                    status = l.status.name,
                    timestamp = l.disbursementTimestamp.takeIf { it > 0 } ?: l.createdAt
                ))
                
                // Disbursement Entry (if approved/completed)
                if (l.status == com.dratabex.myapplication.data.model.LoanStatus.APPROVED || 
                    l.status == com.dratabex.myapplication.data.model.LoanStatus.COMPLETED) {
                    txs.add(TransactionRecord(
                        id = "${l.id}_disb",
                        customerId = l.customerId,
                        customerName = customerMap[l.customerId] ?: "Unknown",
                        type = "LOAN DISBURSEMENT",
                        amount = l.amount,
                        date = DateUtils.formatTimestamp(l.disbursementTimestamp),
                        status = "Disbursed",
                        timestamp = l.disbursementTimestamp
                    ))
                }
            }
            
            txs.sortedByDescending { it.timestamp }
        }.collect { trySend(it) }
    }

    awaitClose {
        collectJob.cancel()
        firestoreListener.element?.remove()
    }
}
