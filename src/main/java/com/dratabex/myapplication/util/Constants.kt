package com.dratabex.myapplication.util

/** Firestore collection names shared by the repositories. */
object Constants {
    const val CollectionSheets = "contribution_sheets"
    const val CollectionTransactions = "transactions"
}
