/*
 * Robolectric glue for the ELM327 stand-in: a USB connection whose OUT bulk transfers go to an
 * Elm327 and whose IN bulk transfers are filled from its answers (Robolectric's own connection
 * ignores the endpoint's direction). Load it with @Config(shadows = ...).
 */
package com.obtevan.myandroidauto.stubs

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import java.io.IOException
import java.io.PipedInputStream
import java.io.PipedOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

@Implements(UsbDeviceConnection::class)
class ShadowElm327Usb : ShadowUsbDeviceConnection() {
    private val toAdapter = PipedOutputStream()
    private val fromAdapter = PipedInputStream()

    init {
        Elm327().serve(PipedInputStream(toAdapter), PipedOutputStream(fromAdapter))
    }

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int) =
        bulkTransfer(endpoint, buffer, 0, length, timeout)

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int =
        try {
            if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
                toAdapter.write(buffer, offset, length); toAdapter.flush(); length
            } else fromAdapter.read(buffer, offset, length)
        } catch (_: IOException) { -1 }

    @Implementation
    fun close() {
        toAdapter.close(); fromAdapter.close()
    }
}
