/*
 * Drives MainActivity under Robolectric, with ShadowElm327Socket shadowing the Bluetooth socket.
 * The first test picks a scanned device, connects, and checks the status text and the button
 * label. The second pushes the monitor picker past its limit and checks OK and Cancel. The third
 * checks that the HUD switch reaches the served status JSON and that destroying the activity stops
 * the server. The tests share ObdLink's object state and the app's "obd" preferences.
 */
package com.obtevan.myandroidauto

import android.bluetooth.BluetoothManager
import android.os.Looper
import android.widget.Button
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import com.obtevan.myandroidauto.obd.ObdLink
import com.obtevan.myandroidauto.obd.ObdParams
import com.obtevan.myandroidauto.obd.all
import com.obtevan.myandroidauto.stubs.ShadowElm327Socket
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowElm327Socket::class])
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadowed adapter lets the tests set bonded devices and fire LE scan results.
     */
    private val bt = shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter)
    /**
     * Runs work posted to the main thread, such as the runOnUiThread calls from scan and
     * connection callbacks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test fun picksABluetoothAdapterAndShowsItsReadings() {
        bt.setEnabled(true)
        bt.setBondedDevices(setOf(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")))
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        val (adapter, _, connect) = activity.window.decorView.all<Button>()
        adapter.performClick()
        val list = ShadowAlertDialog.getLatestAlertDialog().window!!.decorView.all<ListView>().single()
        // An LE result that arrives while the list is open should land after the bonded device and
        // before the add-on rows.
        bt.singleLeScanCallback.onLeScan(ShadowBluetoothDevice.newInstance("66:1E:32:0E:00:46"), -60, null)
        assertEquals(listOf("00:11:22:33:44:55", "66:1E:32:0E:00:46", "Enter adapter address", "Web share…", "Connection log…"),
            (0 until list.adapter.count).map { list.adapter.getItem(it) })
        // Position 1 is the scanned device; the click saves its target and dismisses the dialog,
        // and the dismiss must stop the scan.
        list.performItemClick(null, 1, 1); idle()
        assertEquals("bt:66:1E:32:0E:00:46", ObdLink.target(activity))
        assertTrue(bt.leScanCallbacks.isEmpty())

        connect.performClick()
        val end = System.currentTimeMillis() + 10_000
        // Waits up to 10 seconds for all three default monitors to have values.
        while (ObdLink.readings().length() < 3 && System.currentTimeMillis() < end) Thread.sleep(20)
        idle()
        val status = activity.window.decorView.all<TextView>().first().text.toString()
        // The scanned device has no name, so its label is its address; the first reading is engine
        // speed because 010C leads the default monitors.
        assertTrue(status, status.startsWith("66:1E:32:0E:00:46\nConnected\nEngine speed: "))
        assertEquals("Disconnect", connect.text)
        connect.performClick()
        assertFalse(ObdLink.connected)
    }

    @Test fun monitorPickerKeepsTheOrderOfEightTicks() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        fun picker() = activity.window.decorView.all<Button>()[1].performClick().let { idle(); ShadowAlertDialog.getLatestAlertDialog() }
        fun tick(dialog: android.app.AlertDialog, id: String) =
            ObdParams.ALL.indexOfFirst { it.id == id }.let { dialog.listView.performItemClick(null, it, it.toLong()) }
        var dialog = picker()
        // From the three defaults, unticking 010D leaves two and these six make eight, so ticking
        // 015C as a ninth is refused with a toast.
        val ids = listOf("0104", "010F", "0110", "0111", "012F", "0142")
        listOf("010D", *ids.toTypedArray(), "015C").forEach { tick(dialog, it) }
        assertEquals("At most 8 monitors", ShadowToast.getTextOfLatestToast())
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        // OK saves in picker order, without 010D and without the refused 015C.
        assertEquals(listOf("010C", "0105") + ids, ObdLink.monitorIds(activity))
        dialog = picker()
        tick(dialog, "010C")
        // Cancel after unticking 010C leaves the saved list unchanged.
        dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick(); idle()
        assertEquals(listOf("010C", "0105") + ids, ObdLink.monitorIds(activity))
    }

    @Test fun hudSwitchReachesTheSharedStatus() {
        // The webShare preference is set before the activity is created, so its web share runs.
        app.getSharedPreferences("obd", 0).edit().putBoolean("webShare", true).apply()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().window.decorView.all<Switch>().single().performClick()
        assertTrue(JSONObject(URL("http://127.0.0.1:8080/status.json").readText()).getBoolean("hud"))
        controller.destroy()
        // After destroy the page must no longer answer.
        assertTrue(runCatching { URL("http://127.0.0.1:8080/").readText() }.isFailure)
    }
}
