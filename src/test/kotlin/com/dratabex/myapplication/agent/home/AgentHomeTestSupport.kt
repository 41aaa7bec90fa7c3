/*
 * Shared fixtures for the agent-home tests: one agent account plus top-level functions that write
 * customers, trackers, loans and transactions to Firestore. Each function blocks until its write
 * finishes, so the data exists before a screen is composed.
 */
package com.dratabex.myapplication.agent.home

import com.dratabex.myapplication.data.model.ContributionSheet
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.data.model.Loan
import com.dratabex.myapplication.data.model.TransactionRecord
import com.dratabex.myapplication.data.model.UserAccount
import com.dratabex.myapplication.data.model.UserRole
import com.dratabex.myapplication.data.repository.CustomerRepository
import com.google.firebase.Firebase
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await

val agent = UserAccount(uid = "agent1", fullName = "Bola Agent", role = UserRole.AGENT, businessId = "biz1")

/**
 * set replaces the whole document with the map, and runBlocking with await makes the caller wait
 * for the write task.
 */
fun put(collection: String, id: String, data: Map<String, Any?>) =
    runBlocking { Firebase.firestore.collection(collection).document(id).set(data).await() }

/**
 * build edits the default Customer before registration, for example { copy(isActive = false) }.
 * The customer the repository returns is passed back, and a failed result throws.
 */
fun customer(name: String, phone: String, agentId: String = agent.uid, build: Customer.() -> Customer = { this }): Customer =
    runBlocking {
        CustomerRepository().registerCustomer(
            Customer(fullName = name, phone = phone, agentId = agentId, businessId = "biz1", dailyContributionAmount = 500.0).build()
        ).getOrThrow()
    }

fun sheet(customer: Customer, id: String, active: Boolean) =
    put("contribution_sheets", id, ContributionSheet(id = id, customerId = customer.id, agentId = customer.agentId, dailyRate = 500.0, isActive = active).toMap())

fun loan(loan: Loan) = put("loans", loan.id, loan.toMap())

fun tx(tx: TransactionRecord) = put("transactions", tx.id, tx.toMap())
