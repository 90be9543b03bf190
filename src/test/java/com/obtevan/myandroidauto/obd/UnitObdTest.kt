/*
 * Robolectric tests drive UnitObd.pick on a plain activity and check what ends up stored through
 * ObdLink, which activity is started and what the dialogs show. Each pick passes two callbacks
 * that count closings and choices, so a test can assert how many picks went through. The web-share
 * test attaches a readings source, switches a server on and off on port 8080 and reads its pages
 * over loopback. tearDown detaches the web share after every test.
 */
package com.obtevan.myandroidauto.obd

import android.app.Activity
import android.app.AlertDialog
import android.hardware.usb.UsbManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import com.obtevan.myandroidauto.WebShare
import java.net.ServerSocket
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UnitObdTest {
    private val activity = Robolectric.setupActivity(Activity::class.java)
    private var closed = 0
    private var chosen = 0
    /**
     * closed and chosen count calls of the two callbacks; in the first test the two USB picks
     * bring both to 2.
     */
    private fun pick(target: String) = UnitObd.pick(activity, target, { closed++ }, { chosen++ })
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()

    @After fun tearDown() = UnitObd.webDetach()

    @Test fun usbAdaptersAreListedByKindAndStored() {
        val usb = shadowOf(activity.getSystemService(UsbManager::class.java)!!)
        // The rows show vendor and product ids as four uppercase hex digits, so 0x303A and 0x1001
        // become "usb:303A:1001".
        usb.addOrUpdateUsbDevice(usbDevice(0x303A, 0x1001, "ESP32-S3"), true)
        usb.addOrUpdateUsbDevice(usbDevice(0x0403, 0x6001, "FT232R"), true)
        assertEquals(setOf(Pair("Enter adapter address", "address"), Pair("ESP32 BLE bridge: ESP32-S3", "usb:303A:1001"),
            Pair("USB cable: FT232R", "usb:0403:6001")), UnitObd.rows(activity).toSet())
        assertTrue(pick("usb:303A:1001"))
        assertEquals(listOf("usb:303A:1001", "ESP32 BLE bridge"), listOf(ObdLink.target(activity), ObdLink.label(activity)))
        assertTrue(pick("usb:0403:6001"))
        assertEquals("USB cable", ObdLink.label(activity))
        assertEquals(listOf(2, 2), listOf(closed, chosen))
        // A bt target that is not among the listed rows makes pick return false.
        assertFalse(pick("bt:00:11:22:33:44:55"))
        assertTrue(pick("log"))
        assertEquals(ObdLogActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test fun addressDialogStoresTwelveHexDigitsOnly() {
        fun connect(address: String?) {
            pick("address")
            val box = dialog().window!!.decorView
            // A null address means pressing the preset button labelled MODAXE instead of typing an
            // address.
            if (address == null) box.all<Button>().first { it.text == "MODAXE" }.performClick()
            else box.all<EditText>().single().setText(address)
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // Idling the main looper lets work posted to the main thread, such as the toast, run
            // before the assertions.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Eleven hex digits are rejected with a toast, and nothing is stored.
        connect("aa-bb-cc-dd-ee-f")
        assertEquals("An address has 12 hex digits, e.g. AA:BB:CC:DD:EE:FF", ShadowToast.getTextOfLatestToast())
        assertEquals("", ObdLink.target(activity))
        // Twelve digits separated by dashes are stored as uppercase colon pairs with a "bt:"
        // prefix, and the bare address becomes the label.
        connect("aa-bb-cc-dd-ee-ff")
        assertEquals(listOf("bt:AA:BB:CC:DD:EE:FF", "AA:BB:CC:DD:EE:FF"), listOf(ObdLink.target(activity), ObdLink.label(activity)))
        pick("address")
        // Reopening the dialog fills the box with the stored address.
        assertEquals("AA:BB:CC:DD:EE:FF", dialog().window!!.decorView.all<EditText>().single().text.toString())
        connect(null)
        assertEquals(listOf("bt:66:1E:32:0E:00:46", "MODAXE"), listOf(ObdLink.target(activity), ObdLink.label(activity)))
        assertEquals(listOf(2, 2), listOf(closed, chosen))
    }

    @Test fun webShareServesThePageAndTheStatus() {
        UnitObd.webAttach(activity) { JSONObject().put("010D", JSONObject().put("value", 42)) }
        pick("web")
        val toggle = dialog().window!!.decorView.all<Switch>().single()
        val box = toggle.parent as View
        // The second TextView under the switch's parent holds the status text.
        val (info, qr) = Pair(box.all<TextView>()[1], box.all<ImageView>().single())
        toggle.performClick()
        assertTrue(URL("http://127.0.0.1:8080/").readText().contains("status.json"))
        val status = JSONObject(URL("http://127.0.0.1:8080/status.json").readText())
        assertEquals(42, status.getJSONObject("readings").getJSONObject("010D").getInt("value"))
        assertFalse(status.getBoolean("hud"))
        val addresses = WebShare.addresses().map { "http://$it:8080" }
        // Each address appears as a URL on its own line, and the text reads "No network address"
        // when there is none; the QR image is shown only when at least one address exists.
        assertEquals(addresses.joinToString("\n").ifEmpty { "No network address" }, info.text.toString())
        assertEquals(addresses.isNotEmpty(), qr.visibility == View.VISIBLE)
        toggle.performClick()
        assertEquals("Web share is off", info.text.toString())
        // Holding port 8080 with another socket makes switching on fail, and the error shows in
        // the status text.
        ServerSocket(8080).use { toggle.performClick() }
        assertTrue(info.text.startsWith("Port 8080 is not free: "))
    }
}
