/*
 * Opens an RFCOMM socket to a Bluetooth device and returns the socket as the Closeable together
 * with its input and output streams, reporting progress through say.
 */
package com.obtevan.myandroidauto.obd

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

/** Bluetooth transport: an RFCOMM socket on the serial-port profile. */
object ObdBluetooth {
    private val SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    @SuppressLint("MissingPermission")
    fun connect(context: Context, device: BluetoothDevice, say: (String) -> Unit):
            Pair<Closeable, Pair<InputStream, OutputStream>> {
        say("Connecting to ${device.address}…")
        // A running discovery slows the connection down.
        context.getSystemService(BluetoothManager::class.java)?.adapter?.cancelDiscovery()
        val socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT)
        // The socket is closed before the error is rethrown, so a failed connect leaves nothing
        // open for the caller.
        try { socket.connect() } catch (e: IOException) { socket.close(); throw e }
        return Pair(socket, Pair(socket.inputStream, socket.outputStream))
    }
}
