/*
 * Checks ObdAttempts: what startRun, add and note write, the cap on its line count, and
 * ObdLogActivity's show, share, save, clear and back actions. Each line starts with a 16-character
 * time stamp that the assertions drop. The file in the app's files must always match what all
 * returns.
 */
package com.obtevan.myandroidauto.obd

import android.content.ContentUris
import android.content.Intent
import android.provider.MediaStore
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The connection log and its screen. */
@RunWith(RobolectricTestRunner::class)
class ObdAttemptsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val file get() = File(app.filesDir, "obd-attempts.txt")

    @Before fun freshProcess() {
        // The log is loaded once a process; each test has new app files.
        ObdAttempts::class.java.getDeclaredField("file").apply { isAccessible = true }.set(ObdAttempts, null)
        ObdAttempts.clear(app)
    }

    @Test fun logsRunsStepsAndNotesToItsFile() {
        ObdAttempts.startRun(app, "MODAXE (bt:66:1E:32:0E:00:46)")
        ObdAttempts.add(app, "open", IOException("refused"))
        ObdAttempts.add(app, "ATZ", null)
        ObdAttempts.note(app, "adapter: ELM327 v1.5")
        val lines = ObdAttempts.all(app)
        // startRun writes a blank line and the run label; add writes OK, or FAIL with the
        // exception after an arrow; note writes its text as it is.
        assertEquals(listOf("", "MODAXE (bt:66:1E:32:0E:00:46)", "FAIL  open -> java.io.IOException: refused", "OK    ATZ",
            "adapter: ELM327 v1.5"), lines.map { it.drop("MM-dd HH:mm:ss  ".length) })
        assertEquals(lines, file.readLines())
    }

    @Test fun dropsTheOldestLinesPast3000To2400() {
        repeat(3000) { ObdAttempts.note(app, "note $it") }
        assertEquals(3000, ObdAttempts.all(app).size)
        ObdAttempts.add(app, "ATZ", null)
        val lines = ObdAttempts.all(app)
        assertEquals(2400, lines.size)
        // 3000 notes are still kept; the add makes 3001 lines, trimmed to the newest 2400, so
        // notes 0 to 600 are dropped and "note 601" comes first.
        assertTrue(lines[0].endsWith("note 601"))
        assertEquals(lines, file.readLines())
    }

    @Test fun screenShowsSharesSavesAndClears() {
        ObdAttempts.add(app, "ATZ", null)
        val activity = Robolectric.setupActivity(ObdLogActivity::class.java)
        val root = activity.window.decorView
        val text = root.all<TextView>().last()
        // In layout order the buttons are save, share, then clear.
        val (save, share, clear) = root.all<Button>()
        val log = ObdAttempts.all(app).joinToString("\n")
        assertEquals(log, text.text.toString())

        share.performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(log, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))

        val saved = ByteArrayOutputStream()
        // Registers a stream for the first Downloads row, so the save writes into it.
        shadowOf(activity.contentResolver).registerOutputStream(
            ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), saved)
        save.performClick()
        assertEquals(log, saved.toString())
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Saved to Download/"))

        clear.performClick()
        assertEquals(emptyList<String>(), ObdAttempts.all(app))
        assertEquals("No connection attempts logged yet.", text.text.toString())
        // The only image button is back, which finishes the screen.
        root.all<ImageButton>().single().performClick()
        assertTrue(activity.isFinishing)
    }
}
