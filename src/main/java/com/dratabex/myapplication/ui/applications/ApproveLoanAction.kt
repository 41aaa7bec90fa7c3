package com.dratabex.myapplication.ui.applications

import androidx.compose.runtime.MutableState

import com.dratabex.myapplication.data.model.Loan
import com.dratabex.myapplication.data.model.UserAccount
import com.dratabex.myapplication.ui.admin.AdminViewModel

class ApproveLoanAction(private val loan: Loan, private val adminViewModel: AdminViewModel, private val currentUser: UserAccount, private val processedLoanIds: MutableState<Set<String>>) : () -> Unit {
    override fun invoke() {
        // Recorded before the approval call; a new set is assigned so observers see the change,
        // and a repeated id adds nothing.
        processedLoanIds.value = processedLoanIds.value + loan.id
        adminViewModel.approveLoan(loan.id, currentUser.uid)
    }
}
