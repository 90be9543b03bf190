/*
 * Opens an attached USB serial device for the ELM327 link and exposes its bulk endpoints as
 * blocking streams. open finds the device by the hex id after the target's first colon and asks
 * for permission when it is missing. It then claims the first interface that has both a bulk IN
 * and a bulk OUT endpoint, and sets the line coding on a communication-class interface if there is
 * one. close releases that interface and the connection, and a second close does nothing.
 */
package com.obtevan.myandroidauto.obd

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/** USB serial transport for a "usb:VVVV:PPPP" or "hc05:VVVV:PPPP" target (hex vendor:product id). */
class ObdUsb(private val context: Context, private val target: String) : Closeable {
    private var connection: UsbDeviceConnection? = null
    private var claimed: UsbInterface? = null

    fun open(say: (String) -> Unit): Pair<InputStream, OutputStream> {
        val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager
        // "usb:0403:6001" gives "0403:6001", uppercased to match the format of idOf.
        val id = target.substringAfter(':').uppercase()
        val device = usb.deviceList.values.find { idOf(it) == id }
            ?: throw IOException("USB device $id is not attached")
        if (!usb.hasPermission(device)) {
            say("Allow the USB access, then connect again")
            // The permission answer is not awaited: the call throws, and the user connects again
            // once access is granted.
            usb.requestPermission(device, PendingIntent.getBroadcast(context, 0,
                Intent(ASK_PERMISSION).setPackage(context.packageName), PendingIntent.FLAG_IMMUTABLE))
            throw IOException("no permission for USB device $id")
        }
        val c = usb.openDevice(device) ?: throw IOException("USB device $id could not be opened")
        connection = c
        val interfaces = (0 until device.interfaceCount).map { device.getInterface(it) }
        for (f in interfaces) {
            val bulk = (0 until f.endpointCount).map { f.getEndpoint(it) }
                .filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
            val inEnd = bulk.find { it.direction == UsbConstants.USB_DIR_IN } ?: continue
            val outEnd = bulk.find { it.direction == UsbConstants.USB_DIR_OUT } ?: continue
            // Forcing the claim detaches any kernel driver; an interface that cannot be claimed is
            // skipped.
            if (!c.claimInterface(f, true)) continue
            claimed = f
            // A CDC device takes SET_LINE_CODING on its communication interface: 38400 baud, 1 stop
            // bit, no parity, 8 data bits.
            interfaces.find { it.interfaceClass == UsbConstants.USB_CLASS_COMM }?.let {
                val coding = byteArrayOf(0x00, 0x96.toByte(), 0x00, 0x00, 0, 0, 8)
                // This goes to the communication interface's number, not to the claimed data
                // interface, and its result is not checked.
                c.controlTransfer(0x21, 0x20, 0, it.id, coding, coding.size, TIMEOUT)
            }
            return Pair(input(c, inEnd), output(c, outEnd))
        }
        // Reached when no interface qualified; closing releases the opened connection before the
        // failure is thrown.
        close()
        throw IOException("USB device $id has no bulk in and out endpoints to claim")
    }

    private fun input(c: UsbDeviceConnection, end: UsbEndpoint) = object : InputStream() {
        // At least 64 bytes, so one bulk read can hold a full packet.
        private val buffer = ByteArray(maxOf(end.maxPacketSize, 64))
        private var next = 0
        private var size = 0
        override fun read(): Int {
            while (next >= size) {
                // A timeout of 0 waits until data arrives; a zero-length transfer makes the loop
                // read again, and a negative result throws.
                size = c.bulkTransfer(end, buffer, buffer.size, 0)
                next = 0
                if (size < 0) throw IOException("USB read failed")
            }
            // Masks the byte to 0..255 as InputStream.read requires, which keeps -1 free for end
            // of stream.
            return buffer[next++].toInt() and 0xFF
        }
    }

    private fun output(c: UsbDeviceConnection, end: UsbEndpoint) = object : OutputStream() {
        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
        override fun write(b: ByteArray, off: Int, len: Int) {
            // bulkTransfer sends from the start of the array, so the slice starting at off is
            // copied first.
            if (c.bulkTransfer(end, b.copyOfRange(off, off + len), len, TIMEOUT) < 0)
                throw IOException("USB write failed")
        }
    }

    override fun close() {
        // The interface is released before the connection closes; nulling both fields makes a
        // second close do nothing.
        claimed?.let { connection?.releaseInterface(it) }
        connection?.close()
        claimed = null; connection = null
    }

    companion object {
        private const val ASK_PERMISSION = "com.obtevan.myandroidauto.USB_PERMISSION"
        private const val TIMEOUT = 1000
        /** Espressif's vendor id: an ESP32 bridging to a BLE adapter. */
        private const val ESPRESSIF = 0x303A

        fun isBridge(vendorId: Int) = vendorId == ESPRESSIF

        /** (product name, "VVVV:PPPP") of each attached USB device. */
        fun attached(context: Context): List<Pair<String, String>> =
            (context.getSystemService(Context.USB_SERVICE) as UsbManager).deviceList.values
                .map { Pair(it.productName ?: it.deviceName, idOf(it)) }

        /**
         * Vendor 0x0403 and product 0x6001 give "0403:6001".
         */
        private fun idOf(device: UsbDevice) = "%04X:%04X".format(device.vendorId, device.productId)
    }
}
