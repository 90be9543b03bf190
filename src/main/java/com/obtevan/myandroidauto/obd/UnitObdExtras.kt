/*
 * Implements ObdExtras by forwarding each member to UnitObd, so the add-on's transports and log
 * are reached through that interface.
 */
package com.obtevan.myandroidauto.obd

import android.bluetooth.BluetoothDevice
import android.content.Context
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream

/** ObdExtras backed by UnitObd. */
object UnitObdExtras : ObdExtras {

    /**
     * Reports the add-on as enabled through UnitObd.ON.
     */
    override val on get() = UnitObd.ON

    override fun open(context: Context, target: String, say: (String) -> Unit):
            Pair<Closeable, Pair<InputStream, OutputStream>>? =
        UnitObd.open(context, target, say)

    override fun bluetooth(context: Context, device: BluetoothDevice, say: (String) -> Unit) =
        UnitObd.bluetooth(context, device, say)

    override fun log(context: Context, text: String) = UnitObd.log(context, text)
}
