/*
 * Receives each emitted list of an agent's transactions, publishes it to the view model, then
 * recomputes the agent's cash collection totals for today, this week and this month. Only records
 * accepted by isCashCollected count, and each total sums amounts timestamped at or after the start
 * of its period in the default time zone.
 */
package com.dratabex.myapplication.ui.agent

import com.dratabex.myapplication.data.model.TransactionRecord
import com.dratabex.myapplication.data.model.TransactionType
import java.util.Calendar
import kotlinx.coroutines.flow.FlowCollector

/**
 * Keeps no state of its own: every emission overwrites the four view model values, so only the
 * latest list decides them.
 */
internal class AgentTransactionsCollector(
    private val agentViewModel: AgentViewModel,
    private val agentId: String
) : FlowCollector<List<TransactionRecord>> {

    override suspend fun emit(txList: List<TransactionRecord>) {
        agentViewModel._agentAllTransactions.value = txList

        // Sync calculations for cash collections
        val cashCollectedTxs = txList.filter { isCashCollected(it, agentId) }
        // Starts from the current moment and zeroes each time field, giving local midnight of
        // today.
        val cal = Calendar.getInstance()
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        val startOfToday = cal.timeInMillis

        val weekCal = Calendar.getInstance()
        // Moves back to the locale's first day of the current week; with Monday first, on a
        // Thursday this goes back three days before midnight is applied.
        weekCal.set(Calendar.DAY_OF_WEEK, weekCal.firstDayOfWeek)
        weekCal.set(Calendar.HOUR_OF_DAY, 0)
        weekCal.set(Calendar.MINUTE, 0)
        weekCal.set(Calendar.SECOND, 0)
        weekCal.set(Calendar.MILLISECOND, 0)
        val startOfWeek = weekCal.timeInMillis

        val monthCal = Calendar.getInstance()
        // Day 1 of the current month, then local midnight.
        monthCal.set(Calendar.DAY_OF_MONTH, 1)
        monthCal.set(Calendar.HOUR_OF_DAY, 0)
        monthCal.set(Calendar.MINUTE, 0)
        monthCal.set(Calendar.SECOND, 0)
        monthCal.set(Calendar.MILLISECOND, 0)
        val startOfMonth = monthCal.timeInMillis

        // The windows nest, so a record from today counts in all three totals; an empty filtered
        // list sums to zero.
        agentViewModel._todayAgentCollections.value = cashCollectedTxs.filter { it.timestamp >= startOfToday }.sumOf { it.amount }
        agentViewModel._weekAgentCollections.value = cashCollectedTxs.filter { it.timestamp >= startOfWeek }.sumOf { it.amount }
        agentViewModel._monthAgentCollections.value = cashCollectedTxs.filter { it.timestamp >= startOfMonth }.sumOf { it.amount }
    }
}

/**
 * Cash the agent took in person: contributions and cash loan repayments (not those paid from the
 * net balance or deducted from a contribution), leaving out entries made by an admin.
 */
internal fun isCashCollected(tx: TransactionRecord, agentId: String): Boolean =
            (tx.type == TransactionType.CONTRIBUTION ||
            (tx.type == TransactionType.LOAN_REPAYMENT && !tx.note.contains("Net Balance", ignoreCase = true) && !(tx.note.contains("Auto loan repayment", ignoreCase = true) || (tx.note.contains("loan repayment", ignoreCase = true) && tx.note.contains("contribution", ignoreCase = true))))) &&
            (tx.agentId == agentId && !tx.note.contains("(Admin)", ignoreCase = true))
