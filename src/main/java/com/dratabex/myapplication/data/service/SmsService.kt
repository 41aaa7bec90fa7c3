/*
 * Builds customer notification texts for account registration, contributions and loan
 * disbursements, and hands each one to a shared private sender. Each public method returns false
 * without sending when the phone number is blank. Otherwise it fills a fixed template and returns
 * what sendSms reports. sendSms splits long text into parts and catches any exception, turning it
 * into false.
 */
package com.dratabex.myapplication.data.service

import android.content.Context
import android.telephony.SmsManager
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SmsService(private val context: Context) {
    /**
     * Contribution and loan messages are stamped with the time of sending, in the device's default
     * locale, not with a stored transaction time.
     */
    private val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())

    fun sendCustomerRegistrationSms(phoneNumber: String, customerName: String, accountNumber: String, dailyAmount: Double, agentName: String): Boolean {
        if (phoneNumber.isBlank()) return false
        // Doubles use Kotlin's default string form, so a rate of 500 appears as "₦500.0".
        val message = "Welcome $customerName! Your Daily Contribution account #$accountNumber is created with Agent $agentName. Daily Rate: ₦$dailyAmount. Thank you!"
        return sendSms(phoneNumber, message)
    }

    fun sendContributionSms(
        phoneNumber: String,
        customerName: String,
        accountNumber: String,
        amountCollected: Double,
        dayNumber: Int,
        totalSaved: Double,
        daysCount: Int,
        dailyRate: Double
    ): Boolean {
        if (phoneNumber.isBlank()) return false
        val dateStr = dateFormat.format(Date())
        val message = "CREDIT ALERT: Recv ₦$amountCollected on Day $dayNumber ($dateStr). Acc: $accountNumber ($customerName). Total Saved: ₦$totalSaved (Days: $daysCount, Rate: ₦$dailyRate)."
        return sendSms(phoneNumber, message)
    }

    fun sendLoanDisbursementSms(
        phoneNumber: String,
        customerName: String,
        accountNumber: String,
        disbursedAmount: Double,
        totalRepayable: Double
    ): Boolean {
        if (phoneNumber.isBlank()) return false
        val dateStr = dateFormat.format(Date())
        val message = "LOAN DISBURSED: Amount ₦$disbursedAmount on $dateStr. Total Repayable: ₦$totalRepayable. Acc: $accountNumber ($customerName)."
        return sendSms(phoneNumber, message)
    }

    private fun sendSms(phoneNumber: String, message: String): Boolean {
        return try {
            val smsManager = context.getSystemService(SmsManager::class.java) ?: SmsManager.getDefault()
            val parts = smsManager.divideMessage(message)
            // divideMessage returns more than one part when the text is too long for a single SMS,
            // so only the multipart call can carry it.
            if (parts.size > 1) {
                smsManager.sendMultipartTextMessage(phoneNumber, null, parts, null, null)
            } else {
                smsManager.sendTextMessage(phoneNumber, null, message, null, null)
            }
            // Success means only that no exception was thrown. No sent or delivery intents are
            // passed, so delivery is never confirmed.
            Log.d("SmsService", "SMS sent successfully to $phoneNumber")
            true
        } catch (e: Exception) {
            Log.e("SmsService", "Failed to send SMS to $phoneNumber: ${e.message}")
            false
        }
    }
}
