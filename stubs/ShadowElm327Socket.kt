/*
 * Robolectric glue for the ELM327 stand-in: a Bluetooth socket whose far end, once connected,
 * is an Elm327 answering over Robolectric's socket pipes. Load it with @Config(shadows = ...).
 */
package com.obtevan.myandroidauto.stubs

import android.bluetooth.BluetoothSocket
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothSocket

@Implements(BluetoothSocket::class)
class ShadowElm327Socket : ShadowBluetoothSocket() {
    @Implementation
    override fun connect() {
        super.connect()
        Elm327().serve(outputStreamSink, inputStreamFeeder)
    }

    @Implementation
    override fun close() {
        super.close()
        inputStreamFeeder.close(); outputStreamSink.close()
    }
}
