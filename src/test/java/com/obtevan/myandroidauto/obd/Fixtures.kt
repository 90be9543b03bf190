package com.obtevan.myandroidauto.obd

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.view.View
import android.view.ViewGroup

/** A USB serial device: one interface with a bulk IN and a bulk OUT endpoint. */
fun usbDevice(vendor: Int, product: Int, name: String): UsbDevice {
    val data = UsbInterface(0, 0, "data", 0xFF, 0, 0)
    data.setEndpoints(arrayOf(UsbEndpoint(0x81, 2, 64, 0), UsbEndpoint(0x01, 2, 64, 0)))
    val config = UsbConfiguration(1, "serial", 0, 0)
    config.setInterfaces(arrayOf(data))
    return UsbDevice.Builder("/dev/bus/usb/001/$product", vendor, product, 0, 0, 0, "maker", name, "1",
        arrayOf(config), null, false, false, false, false, false).build(IUsbSerialReader.Default())
}

/** Every view of this tree, in layout order. */
fun View.tree(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

inline fun <reified T : View> View.all(): List<T> = tree().filterIsInstance<T>()
