package com.obtevan.myandroidauto.obd

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A persistent log of OBD connection attempts.
 *
 * The whole log is kept in memory and saved to a single file on disk, so it
 * survives an app restart.
 */
object ObdAttempts {

    // Once the log grows past MAX_LINES, the oldest lines are dropped down to TRIM_TO.
    private const val MAX_LINES = 3000
    private const val TRIM_TO = 2400

    private var file: File? = null
    private val diskLines = ArrayList<String>() // the on-disk log, newest last

    @Synchronized
    private fun load(context: Context) {
        // A non-null file marks the log as loaded, so the disk is read only once per process.
        if (file != null) return
        file = File(context.applicationContext.filesDir, "obd-attempts.txt")
        try {
            // A missing or unreadable file leaves the log empty rather than failing.
            file?.takeIf { it.exists() }?.readLines()?.let { diskLines.addAll(0, it) }
        } catch (_: Exception) {}
        trim()
    }

    private fun saveDisk() {
        try {
            file?.writeText(diskLines.joinToString("\n"))
        } catch (_: Exception) {}
    }

    private fun trim() {
        if (diskLines.size <= MAX_LINES) return
        // Trimming below MAX_LINES, not to it, leaves room for 600 more lines before the next
        // rewrite. For example, 3001 lines drop their 601 oldest.
        while (diskLines.size > TRIM_TO) diskLines.removeAt(0)
        saveDisk()
    }

    private fun stamp() = SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(Date())

    /** Mark the start of a connection attempt in the log. */
    @Synchronized
    fun startRun(context: Context, what: String) {
        load(context)
        // Saved as an empty line and read back as one.
        diskLines.add("") // blank line between runs
        diskLines.add("${stamp()}  $what")
        trim(); saveDisk()
    }

    /** Record one step and whether it worked. */
    @Synchronized
    fun add(context: Context, what: String, error: Throwable?) {
        load(context)
        diskLines.add(
            if (error == null) "${stamp()}  OK    $what"
            else "${stamp()}  FAIL  $what -> ${error.javaClass.name}: ${error.message}"
        )
        trim(); saveDisk()
    }

    /** A plain note line, appended to the file without rewriting it. */
    @Synchronized
    fun note(context: Context, text: String) {
        load(context)
        val line = "${stamp()}  $text"
        diskLines.add(line)
        // The leading newline matches the joinToString separator, so the file reads back as the
        // same lines.
        try { file?.appendText("\n$line") } catch (_: Exception) {}
        trim()
    }

    /** Everything kept in memory, oldest first. */
    @Synchronized fun all(context: Context): List<String> { load(context); return diskLines.toList() }

    /** Wipe both the in-memory log and the file on disk. */
    @Synchronized
    fun clear(context: Context) {
        load(context)
        diskLines.clear(); saveDisk()
    }
}
