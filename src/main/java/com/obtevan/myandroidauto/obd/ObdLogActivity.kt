/*
 * Builds a log viewer in code: a top bar with back, title, Save, Share and Clear buttons sits
 * above a scrolling text view that is monospaced and selectable. The log text is rebuilt from
 * ObdAttempts on every use, so refresh, share and save always show the entries stored at that
 * moment. Save writes a fixed-name text file to Downloads. Below API 29 it first needs a storage
 * permission, and onRequestPermissionsResult runs save again once that is granted.
 */
package com.obtevan.myandroidauto.obd

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.Gravity
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.obtevan.myandroidauto.R
import java.io.File

/** Shows the logged OBD connection attempts, with save (to Downloads),
 *  share and clear actions. */
class ObdLogActivity : Activity() {
    private lateinit var view: TextView
    /**
     * Reads the entries fresh on each call and joins them one per line; the activity keeps no
     * copy.
     */
    private fun text() = ObdAttempts.all(this).joinToString("\n")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val d = resources.displayMetrics.density
        // Converts density-independent units to whole pixels by truncation; for example, 16 at
        // density 2.75 gives 44.
        fun dp(n: Int) = (n * d).toInt()

        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(getColor(R.color.bg))

        val bar = LinearLayout(this)
        bar.orientation = LinearLayout.HORIZONTAL
        bar.gravity = Gravity.CENTER_VERTICAL
        bar.setBackgroundColor(getColor(R.color.card))
        bar.setPadding(dp(8), dp(4), dp(8), dp(4))
        val back = ImageButton(this)
        back.setImageResource(R.drawable.ic_back)
        back.setBackgroundResource(android.R.color.transparent)
        back.setOnClickListener { finish() }
        bar.addView(back, LinearLayout.LayoutParams(dp(48), dp(48)))
        val title = TextView(this)
        title.setText(R.string.obd_log_title)
        title.setTextColor(getColor(R.color.text))
        title.textSize = 20f
        title.setTypeface(title.typeface, Typeface.BOLD)
        // Width 0 with weight 1 gives the title all the space the back button and action buttons
        // leave, which pushes the buttons to the right edge.
        bar.addView(title, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // Each button is appended to the bar in call order, so they appear as Save, Share, Clear.
        fun action(label: Int, run: () -> Unit) {
            bar.addView(Button(this).apply {
                setText(label)
                isAllCaps = false
                setOnClickListener { run() }
            })
        }
        action(R.string.obd_log_save) { save() }
        action(R.string.obd_log_share) { share() }
        // The refresh is required because the text view does not update by itself after the
        // entries are cleared.
        action(R.string.obd_log_clear) { ObdAttempts.clear(this); refresh() }
        root.addView(bar)

        // Assigned before the first refresh; calling refresh earlier would throw because the
        // property is lateinit.
        view = TextView(this)
        view.setTextColor(getColor(R.color.text))
        view.textSize = 13f
        view.setTypeface(Typeface.MONOSPACE)
        view.setTextIsSelectable(true)
        view.setPadding(dp(16), dp(12), dp(16), dp(24))
        val scroll = ScrollView(this)
        scroll.addView(view)
        // Height 0 with weight 1 lets the scroll area fill all the vertical space below the bar.
        root.addView(scroll, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        refresh()
    }

    private fun refresh() {
        // Trimming makes a log of only blank lines count as empty, so the placeholder string is
        // shown instead.
        view.text = text().trim().ifEmpty { getString(R.string.obd_log_empty) }
    }

    private fun share() {
        try {
            // Offers any app that accepts plain text; an exception from starting the chooser is
            // caught and the tap shows nothing.
            startActivity(Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, "myCarConnect connection log")
                    .putExtra(Intent.EXTRA_TEXT, text()), null))
        } catch (_: Exception) {}
    }

    /** Writes the log to the public Downloads folder. */
    private fun save() {
        // Without the permission, save requests it and returns, and it runs again only from the
        // grant callback.
        if (Build.VERSION.SDK_INT < 29 &&
            checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), ASK_STORAGE)
            return
        }
        val path = try {
            // The legacy branch writes straight to the file and overwrites an existing file of the
            // same name.
            if (Build.VERSION.SDK_INT < 29) {
                val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                dir.mkdirs()
                File(dir, FILE).writeText(text())
                "Download/$FILE"
            } else {
                // Remove an earlier export first; failure here is not fatal.
                try {
                    // Matching on display name targets the previous export so the new insert can
                    // take the fixed name again.
                    contentResolver.delete(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                        "${MediaStore.Downloads.DISPLAY_NAME}=?", arrayOf(FILE))
                } catch (_: Exception) {}
                val values = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, FILE)
                    put(MediaStore.Downloads.MIME_TYPE, "text/plain")
                    put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                }
                // A null uri means the row could not be created; it becomes a null path and the
                // failure toast.
                val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                if (uri == null) null else {
                    // Mode "wt" truncates any old content; use closes the stream after the UTF-8
                    // bytes are written.
                    contentResolver.openOutputStream(uri, "wt")?.use {
                        it.write(text().toByteArray())
                    }
                    "Download/$FILE"
                }
            }
        } catch (_: Exception) { null }
        // An exception in either branch gives a null path; otherwise the relative Download path is
        // formatted into the saved message.
        Toast.makeText(this, if (path != null) getString(R.string.obd_log_saved, path)
        else getString(R.string.obd_log_save_failed), Toast.LENGTH_LONG).show()
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only a grant for this request code retries save; a denial or an empty result array does
        // nothing.
        if (requestCode == ASK_STORAGE && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) save()
    }

    private companion object {
        const val ASK_STORAGE = 5
        /**
         * Because the name is fixed, each save replaces the earlier export instead of adding
         * files.
         */
        const val FILE = "myCarConnect-connection-log.txt"
    }
}
