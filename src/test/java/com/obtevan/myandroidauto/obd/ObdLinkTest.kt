/*
 * Runs ObdLink over USB against ShadowElm327Usb and checks the readings, the logged steps and what
 * say reports, and tests decode on its own. ObdLink is a single object, so each test disconnects
 * afterwards to keep its worker out of the next test.
 */
package com.obtevan.myandroidauto.obd

import android.hardware.usb.UsbManager
import com.obtevan.myandroidauto.stubs.ShadowElm327Usb
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowElm327Usb::class])
class ObdLinkTest {
    private val app = RuntimeEnvironment.getApplication()
    private val said = ArrayList<String>()

    @After fun tearDown() = ObdLink.disconnect()

    private fun connect(done: () -> Boolean) {
        // say is called on the worker thread, so said is locked.
        ObdLink.connect(app) { synchronized(said) { said += it } }
        val end = System.currentTimeMillis() + 10_000
        // Polls done for up to 10 seconds.
        while (!done() && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    @Test fun pollsTheAdapterOverUsb() {
        val usb = shadowOf(app.getSystemService(UsbManager::class.java)!!)
        usb.addOrUpdateUsbDevice(usbDevice(0x0403, 0x6001, "FT232R"), true)
        ObdLink.setTarget(app, "usb:0403:6001", "USB cable")
        ObdLink.setMonitorIds(app, listOf("0105", "010C", "012F"))
        // Waits until two of the monitors have values.
        connect { ObdLink.readings().length() == 2 }
        val readings = ObdLink.readings()
        val rpm = readings.getJSONObject("010C")
        assertEquals("rpm", rpm.getString("unit"))
        assertTrue(rpm.getDouble("value") in 780.0..3200.0)
        assertTrue(readings.getJSONObject("0105").getDouble("value") in 20.0..90.0)
        val log = ObdAttempts.all(app)
        val run = log.indexOfLast { it.endsWith("(${ObdLink.target(app)})") }
        assertEquals(listOf("open", "ATZ", "ATE0", "ATSP0"),
            log.drop(run + 1).filter { "  OK    " in it }.map { it.substringAfter("OK    ").substringBefore(' ') })
        assertTrue(log.last { "adapter:" in it }.endsWith("adapter: ELM327 v1.5"))
        assertTrue("Connected" in said)
    }

    @Test fun aFailedOpenIsLoggedAndSaid() {
        // The device is added without permission, so open asks for it and fails.
        shadowOf(app.getSystemService(UsbManager::class.java)!!).addOrUpdateUsbDevice(usbDevice(0x0403, 0x6001, "FT232R"), false)
        ObdLink.setTarget(app, "hc05:0403:6001", "HC-05")
        // Waits for run's finally block to clear the worker.
        connect { !ObdLink.connected }
        assertTrue(ObdAttempts.all(app).last().endsWith("FAIL  open hc05:0403:6001 -> java.io.IOException: no permission for USB device 0403:6001"))
        assertEquals(listOf("Allow the USB access, then connect again", "Failed: IOException: no permission for USB device 0403:6001"), said)
    }

    @Test fun decodesOnlyTheAnswerToItsRequest() {
        assertEquals(1726.0, ObdLink.decode("010C", "010C\r41 0C 1A F8")!!, 0.0)
        // 0x5A is 90, and 90 − 40 gives 50 °C.
        assertEquals(50.0, ObdLink.decode("0105", "41055A")!!, 0.0)
        assertNull(ObdLink.decode("010C", "NO DATA"))
        // A reply for another PID gives null, and so does a reply with too few bytes.
        assertNull(ObdLink.decode("010C", "41 0D 1A F8"))
        assertNull(ObdLink.decode("010C", "41 0C 1A"))
    }
}
