package com.dratabex.myapplication.data.service

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.util.Log
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.data.model.TransactionRecord
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Service to handle Bluetooth device connection and raw ESC/POS commands
 * for standard 58mm/80mm thermal printers.
 */
class PosPrinterService {

    /**
     * Persists the chosen printer's MAC in private app preferences. The getter returns null until
     * a MAC has been saved.
     */
    companion object {
        private const val PREFS_NAME = "bluetooth_printer_prefs"
        private const val KEY_PRINTER_MAC = "selected_printer_mac"

        fun saveSelectedPrinterMac(context: Context, mac: String) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit().putString(KEY_PRINTER_MAC, mac).apply()
        }

        fun getSelectedPrinterMac(context: Context): String? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getString(KEY_PRINTER_MAC, null)
        }
    }

    // Standard Serial Port Profile UUID
    private val printerUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    private val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())

    /**
     * Retrieves the list of currently bonded/paired Bluetooth devices.
     * Returns an empty list if there is no adapter or the lookup fails.
     */
    @Suppress("MissingPermission")
    fun getPairedPrinters(): List<BluetoothDevice> {
        return try {
            // With no Bluetooth adapter on the device there is nothing to list, so the result is
            // empty rather than an error.
            val adapter = BluetoothAdapter.getDefaultAdapter() ?: return emptyList()
            // A null bonded-device set also yields an empty list, as does any exception caught
            // below.
            adapter.bondedDevices?.toList() ?: emptyList()
        } catch (e: Exception) {
            Log.e("PosPrinterService", "Error getting paired printers: ${e.message}", e)
            emptyList()
        }
    }

    /**
     * Connects to the Bluetooth printer and prints a contribution receipt.
     */
    @Suppress("MissingPermission")
    fun printContributionReceipt(
        device: BluetoothDevice,
        customer: Customer,
        transaction: TransactionRecord,
        contributedAmount: Double,
        daysCollectedCount: Int,
        trackerBalance: Double,
        netBalance: Double,
        loanBalance: Double,
        agentName: String
    ): Result<Boolean> {
        var socket: BluetoothSocket? = null
        return try {
            // connect() blocks until the RFCOMM link is up or fails. Any failure from here on
            // closes the socket and returns Result.failure instead of throwing.
            socket = device.createRfcommSocketToServiceRecord(printerUuid)
            socket.connect()

            val outputStream: OutputStream = socket.outputStream

            // ESC/POS Command Constants
            val initCommand = byteArrayOf(0x1B, 0x40) // Initialize printer
            val alignCenter = byteArrayOf(0x1B, 0x61, 0x01) // ESC a 1 -> Center alignment
            val alignLeft = byteArrayOf(0x1B, 0x61, 0x00)   // ESC a 0 -> Left alignment
            val boldOn = byteArrayOf(0x1B, 0x45, 0x01)      // ESC E 1 -> Bold ON
            val boldOff = byteArrayOf(0x1B, 0x45, 0x00)     // ESC E 0 -> Bold OFF
            val lineFeed = "\n".toByteArray()

            // Transaction timestamp in lower case, e.g. "01 jan 2024, 09:30am"
            val receiptDateFormat = SimpleDateFormat("dd MMM yyyy, hh:mma", Locale.US)
            // Locale.US keeps English month names and AM/PM markers on any device. lowercase()
            // then turns "Jan" and "PM" into "jan" and "pm".
            val formattedDate = receiptDateFormat.format(Date(transaction.timestamp)).lowercase(Locale.US)

            // Send commands sequentially
            outputStream.write(initCommand)

            // 1. Print Header Info (Centered, Bold)
            outputStream.write(alignCenter)
            // ESC/POS alignment and bold are printer state. They stay on for every later byte
            // until sent again with the other value, so each section must set both explicitly.
            outputStream.write(boldOn)
            outputStream.write("SAVEASE\n".toByteArray())
            outputStream.write("Contribution Receipt\n".toByteArray())

            // Remove bold except for important values
            outputStream.write(boldOff)
            outputStream.write("--------------------------------\n".toByteArray())

            // Print Agent and date lines; agent falls back to the customer's agent, then a generic label
            val finalAgentName = agentName.ifBlank { customer.agentName.ifBlank { "FIELD AGENT" } }.uppercase(Locale.US)
            outputStream.write("AGENT: ${finalAgentName}\n".toByteArray())
            outputStream.write("Date: ${formattedDate}\n".toByteArray())
            outputStream.write("--------------------------------\n".toByteArray())

            // 2. Left alignment customer details
            outputStream.write(alignLeft)
            val custDetails = StringBuilder()
            custDetails.append("Customer: ${customer.fullName}\n")
            custDetails.append("Phone No :  ${customer.phone}\n")

            // Derives the daily rate of the customer, falling back to standard transaction amount
            val fetchedRate = if (customer.dailyContributionAmount > 0.0) {
                customer.dailyContributionAmount
            } else {
                transaction.amount
            }
            
            // toInt() truncates, so a rate of 499.99 prints as "N499". The currency is written as
            // the ASCII letter N rather than a naira sign.
            custDetails.append("Daily Contribution Amt: N${fetchedRate.toInt()}\n") 
            // toByteArray() encodes UTF-8, so only ASCII text in names and phone numbers reaches
            // the printer byte-for-byte.
            outputStream.write(custDetails.toString().toByteArray())
            outputStream.write("--------------------------------\n".toByteArray())

            // 3. Center bold active transaction summaries
            outputStream.write(alignCenter)
            outputStream.write(boldOn)
            
            val metricsDetails = StringBuilder()
            metricsDetails.append("Contributed Amt: N${contributedAmount.toInt()}\n")
            // The denominator is always 31, whatever the month.
            metricsDetails.append("Days Collected: ${daysCollectedCount}/31\n")
            outputStream.write(metricsDetails.toString().toByteArray())
            
            // Remove bold on values
            outputStream.write(boldOff)
            outputStream.write("--------------------------------\n".toByteArray())

            // 4. Remaining left-aligned balance lines
            outputStream.write(alignLeft)
            // Unlike toInt() above, "%,.0f" rounds to the nearest unit, so 1234.5 prints "1,235".
            // Locale.US fixes the comma as the grouping separator. Loan balance keeps two
            // decimals, so 1234.5 prints "1,234.50".
            val balanceDetails = StringBuilder()
            
            // Display balance formatted with thousands commas
            balanceDetails.append("Balance: N${String.format(Locale.US, "%,.0f", trackerBalance)}\n")
            
            // Net Balance with thousands separator
            balanceDetails.append("Net Balance: N${String.format(Locale.US, "%,.0f", netBalance)}\n")

            // Loan Balance with two decimals
            balanceDetails.append("Loan Balance: N ${String.format(Locale.US, "%,.2f", loanBalance)}\n")
            
            // The blank lines here and the final lineFeed feed paper past the last printed line.
            balanceDetails.append("--------------------------------\n\n\n")
            outputStream.write(balanceDetails.toString().toByteArray())

            // Flush and close stream connections
            outputStream.write(lineFeed)
            // Flush pushes any buffered bytes out before the socket is closed.
            outputStream.flush()
            socket.close()

            // Success always carries true. Callers tell outcomes apart by success or failure, not
            // by the value.
            Result.success(true)
        } catch (e: Exception) {
            Log.e("PosPrinterService", "Printing failed: ${e.message}", e)
            runCatching { socket?.close() }
            Result.failure(e)
        }
    }

    /**
     * Connects to the Bluetooth printer and prints a test receipt with hardcoded sample values.
     */
    @Suppress("MissingPermission")
    fun printTestReceipt(
        device: BluetoothDevice,
        agentName: String
    ): Result<Boolean> {
        // Uses the same command sequence and layout as printContributionReceipt, but with fixed
        // sample values, so the printer can be checked without a customer or transaction.
        var socket: BluetoothSocket? = null
        return try {
            socket = device.createRfcommSocketToServiceRecord(printerUuid)
            socket.connect()

            val outputStream: OutputStream = socket.outputStream

            // ESC/POS Command Constants
            val initCommand = byteArrayOf(0x1B, 0x40) // Initialize printer
            val alignCenter = byteArrayOf(0x1B, 0x61, 0x01) // ESC a 1 -> Center alignment
            val alignLeft = byteArrayOf(0x1B, 0x61, 0x00)   // ESC a 0 -> Left alignment
            val boldOn = byteArrayOf(0x1B, 0x45, 0x01)      // ESC E 1 -> Bold ON
            val boldOff = byteArrayOf(0x1B, 0x45, 0x00)     // ESC E 0 -> Bold OFF
            val lineFeed = "\n".toByteArray()

            val receiptDateFormat = SimpleDateFormat("dd MMM yyyy, hh:mma", Locale.US)
            // The date is the moment of printing, not a transaction time.
            val formattedDate = receiptDateFormat.format(Date()).lowercase(Locale.US)

            // Initialize printer
            outputStream.write(initCommand)

            // 1. Print Header Info (Centered, Bold)
            outputStream.write(alignCenter)
            outputStream.write(boldOn)
            outputStream.write("SAVEASE\n".toByteArray())
            outputStream.write("Contribution Receipt\n".toByteArray())

            // Remove bold except for important values
            outputStream.write(boldOff)
            outputStream.write("--------------------------------\n".toByteArray())

            // Print Agent and date lines
            val finalAgentName = agentName.ifBlank { "JANE DOE" }.uppercase(Locale.US)
            outputStream.write("AGENT: ${finalAgentName}\n".toByteArray())
            outputStream.write("Date: ${formattedDate}\n".toByteArray())
            outputStream.write("--------------------------------\n".toByteArray())

            // 2. Left alignment customer details
            outputStream.write(alignLeft)
            val custDetails = StringBuilder()
            custDetails.append("Customer: John Sample Doe\n")
            custDetails.append("Phone No :  08000000000\n")
            custDetails.append("Daily Contribution Amt: N500\n")
            outputStream.write(custDetails.toString().toByteArray())
            outputStream.write("--------------------------------\n".toByteArray())

            // 3. Center bold active transaction summaries
            outputStream.write(alignCenter)
            outputStream.write(boldOn)
            val metricsDetails = StringBuilder()
            metricsDetails.append("Contributed Amt: N500\n")
            metricsDetails.append("Days Collected: 10/31\n")
            outputStream.write(metricsDetails.toString().toByteArray())
            
            // Remove bold on values
            outputStream.write(boldOff)
            outputStream.write("--------------------------------\n".toByteArray())

            // 4. Remaining left-aligned balance lines
            outputStream.write(alignLeft)
            val balanceDetails = StringBuilder()
            balanceDetails.append("Balance: N100,000\n")
            balanceDetails.append("Net Balance: N1,000,000\n")
            balanceDetails.append("Loan Balance: N 0.00\n")
            balanceDetails.append("--------------------------------\n\n\n")
            outputStream.write(balanceDetails.toString().toByteArray())

            // Flush and close stream connections
            outputStream.write(lineFeed)
            outputStream.flush()
            socket.close()

            Result.success(true)
        } catch (e: Exception) {
            Log.e("PosPrinterService", "Test print failed: ${e.message}", e)
            runCatching { socket?.close() }
            Result.failure(e)
        }
    }
}
