package com.obtevan.myandroidauto.obd

import android.bluetooth.BluetoothDevice
import android.content.Context
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream

/** The OBD add-on as the link sees it: whether it is on, its transports and its log. */
interface ObdExtras {
    val on: Boolean

    /** Opens a wired target; null when this add-on has no transport for it. */
    fun open(context: Context, target: String, say: (String) -> Unit):
            Pair<Closeable, Pair<InputStream, OutputStream>>?

    fun bluetooth(context: Context, device: BluetoothDevice, say: (String) -> Unit):
            Pair<Closeable, Pair<InputStream, OutputStream>>

    fun log(context: Context, text: String)
}
