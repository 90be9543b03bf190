/*
 * Prints the screen's texts before and after connecting to the MODAXE target under Robolectric,
 * which shows the app's output without a device.
 */
package com.obtevan.myandroidauto

import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.obtevan.myandroidauto.obd.ObdLink
import com.obtevan.myandroidauto.obd.UnitObd
import com.obtevan.myandroidauto.obd.all
import com.obtevan.myandroidauto.stubs.ShadowElm327Socket
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The start (see README): MainActivity under Robolectric with the stand-in adapter. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowElm327Socket::class])
class StartApp {
    @Test fun start() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        fun show() = println(activity.window.decorView.all<TextView>().joinToString("\n") { "| ${it.text}" } + "\n")
        show()
        ObdLink.setTarget(activity, "bt:${UnitObd.MODAXE}", "MODAXE")
        // The third button is connect; the sleep gives the worker time to read, and idling runs
        // the posted status updates.
        activity.window.decorView.all<Button>()[2].performClick()
        Thread.sleep(2000)
        shadowOf(Looper.getMainLooper()).idle()
        show()
        // Stops the worker thread before the test ends.
        ObdLink.disconnect()
    }
}
