/*
 * Keeps the adapter target, its label and the monitor ids in the "obd" preferences, and runs one
 * worker thread per connection. connect starts run, which opens the target through ObdExtras,
 * sends ATZ, ATE0 and ATSP0 as logged steps, then loops over the monitor ids and decodes each
 * reply into latest. readings snapshots latest as JSON, and disconnect clears worker and closes
 * the link, which ends the loop and unblocks a pending read.
 */
package com.obtevan.myandroidauto.obd

import android.bluetooth.BluetoothManager
import android.content.Context
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import org.json.JSONObject

/** The link to the chosen ELM327 adapter: its target and monitors in the "obd" preferences, and
 *  a background thread that sets the adapter up and polls the monitors. */
object ObdLink {
    private const val DEFAULT_MONITORS = "010C,010D,0105"
    private val extras: ObdExtras = UnitObdExtras

    private fun prefs(context: Context) = context.getSharedPreferences("obd", 0)

    fun target(context: Context): String = prefs(context).getString("target", null) ?: ""
    fun label(context: Context): String = prefs(context).getString("label", null) ?: ""

    fun setTarget(context: Context, target: String, label: String) {
        prefs(context).edit().putString("target", target).putString("label", label).apply()
    }

    /**
     * An empty saved list splits into a single empty string, which the filter drops, so saving no
     * monitors gives an empty list.
     */
    fun monitorIds(context: Context): List<String> =
        (prefs(context).getString("monitors", null) ?: DEFAULT_MONITORS).split(',').filter { it.isNotEmpty() }

    fun setMonitorIds(context: Context, ids: List<String>) {
        prefs(context).edit().putString("monitors", ids.joinToString(",")).apply()
    }

    @Volatile private var worker: Thread? = null
    @Volatile private var link: Closeable? = null
    /**
     * Maps each monitor id to its last decoded value in insertion order; it is locked on itself
     * because the worker writes it while other threads read it.
     */
    private val latest = LinkedHashMap<String, Double>()

    val connected get() = worker != null

    /** Connects on a background thread; [say] is told the progress and any failure. */
    fun connect(context: Context, say: (String) -> Unit) {
        // Only one worker runs at a time; a call while connected does nothing.
        if (worker != null) return
        // Clearing here keeps readings from an earlier connection from showing.
        synchronized(latest) { latest.clear() }
        // The thread holds the application context rather than the caller's context.
        val app = context.applicationContext
        val thread = Thread({ run(app, say) }, "obd")
        worker = thread
        thread.start()
    }

    fun disconnect() {
        // Clearing worker first tells run it is no longer current, so the IOException from the
        // closed link is not reported as a failure.
        worker = null
        try { link?.close() } catch (_: Exception) {}
    }

    /** The latest value of each monitor, keyed by its id: name, value and unit. */
    fun readings(): JSONObject = JSONObject().apply {
        synchronized(latest) {
            latest.forEach { (id, value) ->
                val p = ObdParams.ALL.first { it.id == id }
                // Values are rounded to one decimal: 1726.25 becomes 1726.3.
                put(id, JSONObject().put("name", p.name).put("value", Math.round(value * 10) / 10.0).put("unit", p.unit))
            }
        }
    }

    private fun run(context: Context, say: (String) -> Unit) {
        val me = Thread.currentThread()
        val target = target(context)
        ObdAttempts.startRun(context, "${label(context)} ($target)")
        var opened: Closeable? = null
        try {
            val (closeable, streams) = step(context, "open $target") { open(context, target, say) }
            opened = closeable; link = closeable
            // disconnect may have been called while the open was blocking; run then stops, and the
            // finally block closes what it opened.
            if (worker !== me) return
            val (input, output) = streams
            val version = step(context, "ATZ") { ask(input, output, "ATZ") }
            // The ATZ reply may begin with the echoed command, so its last line is logged as the
            // adapter version.
            extras.log(context, "adapter: ${version.lines().last()}")
            for (command in listOf("ATE0", "ATSP0")) step(context, command) { ask(input, output, command) }
            say("Connected")
            while (worker === me) {
                val ids = monitorIds(context)
                // With no monitors, each pass waits a second instead of spinning.
                if (ids.isEmpty()) Thread.sleep(1000)
                for (id in ids) {
                    // A reply that does not decode, such as NO DATA, leaves the previous value in
                    // place.
                    val value = decode(id, ask(input, output, id)) ?: continue
                    synchronized(latest) { latest[id] = value }
                }
            }
        } catch (e: Exception) {
            if (worker === me) say("Failed: ${e.javaClass.simpleName}: ${e.message}")
        } finally {
            try { opened?.close() } catch (_: Exception) {}
            // Clears worker only if it is still this thread, so a newer connect started after
            // disconnect keeps its own worker.
            if (worker === me) worker = null
        }
    }

    private fun open(context: Context, target: String, say: (String) -> Unit):
            Pair<Closeable, Pair<InputStream, OutputStream>> =
        if (target.startsWith("bt:")) {
            val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
                ?: throw IOException("no Bluetooth on this device")
            extras.bluetooth(context, adapter.getRemoteDevice(target.removePrefix("bt:")), say)
        } else extras.open(context, target, say) ?: throw IOException("no transport for \"$target\"")

    /** Runs one set-up step and logs it as OK or FAIL. */
    private fun <T> step(context: Context, what: String, run: () -> T): T =
        try {
            run().also { ObdAttempts.add(context, what, null) }
        } catch (e: Exception) {
            ObdAttempts.add(context, what, e); throw e
        }

    /** Sends one command and reads the reply up to the ">" prompt. */
    private fun ask(input: InputStream, output: OutputStream, command: String): String {
        output.write("$command\r".toByteArray()); output.flush()
        val reply = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0) throw IOException("the adapter closed the link")
            // Reading stops at the prompt, and trim removes the carriage returns around the reply;
            // a closed stream throws instead of waiting forever.
            if (c == '>'.code) return reply.toString().trim()
            reply.append(c.toChar())
        }
    }

    /** The value of a mode 01 reply such as "41 0C 1A F8" to "010C"; null for NO DATA or another PID. */
    fun decode(id: String, reply: String): Double? {
        val param = ObdParams.ALL.find { it.id == id } ?: return null
        // The reply header is the request with mode 01 turned into 41: "010C" gives "410C".
        val head = "4" + id.substring(1)
        // Spaces are removed and case is normalised so "41 0c 1a f8" matches; other lines, such as
        // an echoed "010C", are skipped.
        val line = reply.lines().map { it.replace(" ", "").uppercase() }.find { it.startsWith(head) } ?: return null
        // Each pair of hex digits is one data byte; a non-hex pair returns null from decode
        // itself, because the return sits inside an inline map.
        val data = line.removePrefix(head).chunked(2).map { it.toIntOrNull(16) ?: return null }
        // For "410C1AF8" the bytes are 26 and 248, so the result is (256 × 26 + 248) / 4 = 1726.0;
        // fewer bytes than the parameter needs give null.
        return if (data.size < param.bytes) null else param.formula(data.toIntArray())
    }
}
