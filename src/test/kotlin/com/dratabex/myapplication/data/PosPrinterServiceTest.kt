/*
 * Checks that a print that fails on its first socket write comes back as a failure and leaves the
 * printer's Bluetooth socket disconnected, for both the contribution receipt and the test receipt.
 * Each test prepares the socket on the shared shadow device before calling the service, then reads
 * that same socket's state after the call.
 */
package com.dratabex.myapplication.data

import android.bluetooth.BluetoothSocket
import com.dratabex.myapplication.data.model.Customer
import com.dratabex.myapplication.data.model.TransactionRecord
import com.dratabex.myapplication.data.service.PosPrinterService
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import java.io.PipedOutputStream
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class PosPrinterServiceTest {
    /**
     * A Robolectric shadow device with a fixed address; both tests pass this same device to the
     * service.
     */
    private val printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")

    /** The printer's socket, whose stream fails on the first write as a printer switched off does. */
    private fun failingSocket(): BluetoothSocket = printer.createRfcommSocketToServiceRecord(UUID.randomUUID())
        .also { shadowOf(it).setOutputStream(PipedOutputStream()) }

    @Test fun failedReceiptClosesTheSocket() {
        val socket = failingSocket()

        val result = PosPrinterService().printContributionReceipt(printer, Customer(), TransactionRecord(), 500.0, 1, 500.0, 500.0, 0.0, "Ada")

        assertTrue(result.isFailure)
        // isConnected is read on the socket made before the call; false after the failed print is
        // what counts as the socket having been closed.
        assertFalse(socket.isConnected)
    }

    @Test fun failedTestPrintClosesTheSocket() {
        val socket = failingSocket()

        assertTrue(PosPrinterService().printTestReceipt(printer, "Ada").isFailure)
        assertFalse(socket.isConnected)
    }
}
