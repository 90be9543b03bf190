/*
 * Connects the OBD add-on to its transports and to the in-app web share. rows and tools build
 * (label, target) pairs for a picker, and pick dispatches on those target strings; USB rows and
 * the address dialog store the choice through ObdLink.setTarget before calling close and then
 * chosen. The web share's two lambdas read appContext and readings, so until webAttach runs they
 * serve an empty page and null readings. The "webShare" flag in the "obd" prefs holds the on/off
 * choice, and webAttach restores it.
 */
package com.obtevan.myandroidauto.obd

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.obtevan.myandroidauto.R
import com.obtevan.myandroidauto.WebShare
import com.obtevan.myandroidauto.obdWebJson
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import org.json.JSONObject

/** OBD add-on: USB and Bluetooth transports, manual MAC entry and the
 *  in-app web share. */
object UnitObd {

    const val ON = true

    private const val ADDRESS = "address"

    /** Address of the MODAXE adapter, offered as a shortcut in the address
     *  dialog. */
    const val MODAXE = "66:1E:32:0E:00:46"

    /** Opens a "usb:" or "hc05:" target; null for any other scheme. */
    fun open(context: Context, target: String, say: (String) -> Unit):
            Pair<Closeable, Pair<InputStream, OutputStream>>? =
        if (target.startsWith("usb:") || target.startsWith("hc05:")) {
            // Both "usb:" and "hc05:" targets go through ObdUsb, and the same object is returned
            // as the Closeable beside its streams; if u.open throws, the exception propagates and
            // no pair is built.
            val u = ObdUsb(context, target)
            Pair(u, u.open(say))
        } else null

    /** Connects to a Bluetooth adapter through ObdBluetooth. */
    fun bluetooth(context: Context, device: BluetoothDevice, say: (String) -> Unit) =
        ObdBluetooth.connect(context, device, say)

    /** Legacy LE scan start/stop. True if a scan started. */
    @SuppressLint("MissingPermission")
    fun legacyScan(bt: BluetoothAdapter?, callback: BluetoothAdapter.LeScanCallback, start: Boolean): Boolean {
        return if (start) {
            // Comparing with true turns a null adapter into false, and any exception, such as a
            // missing-permission SecurityException, also yields false.
            try { bt?.startLeScan(callback) == true } catch (_: Exception) { false }
        } else {
            try { bt?.stopLeScan(callback) } catch (_: Exception) {}
            // Stopping always reports false because no scan is left running.
            false
        }
    }

    /** Adds a line to the OBD attempt log. */
    fun log(context: Context, text: String) = ObdAttempts.note(context, text)

    /** Extra picker rows: manual address entry and each attached USB adapter. */
    fun rows(context: Context): List<Pair<String, String>> =
        mutableListOf(Pair(context.getString(R.string.obd_adapter_address), ADDRESS)).apply {
            // The text before the first ':' of each id is parsed as hex, so an id starting "10C4:"
            // tests 0x10C4 and a non-hex prefix tests -1; the row target is "usb:" plus the id,
            // which pick recognizes.
            ObdUsb.attached(context).forEach { (name, id) -> add(
                Pair(
                    context.getString(
                        if (ObdUsb.isBridge(id.substringBefore(':').toIntOrNull(16) ?: -1))
                            R.string.obd_adapter_bridge else R.string.obd_adapter_usb, name
                    ),
                    "usb:$id"
                )
            ) }
        }

    /** Tool rows: the web share switch and the OBD log. */
    private const val WEB = "web"
    private const val LOG = "log"

    /**
     * WEB and LOG are the targets pick handles for these rows.
     */
    fun tools(context: Context): List<Pair<String, String>> = listOf(
        Pair(context.getString(R.string.obd_web_switch) + "…", WEB),
        Pair(context.getString(R.string.obd_log_title) + "…", LOG),
    )

    /** Handles a row chosen from rows/tools. Returns false for targets this
     *  object doesn't own. `close` dismisses the caller's list, `chosen` is
     *  called once a new target has been stored. */
    fun pick(activity: Activity, target: String, close: () -> Unit, chosen: () -> Unit): Boolean =
        when {
            // close is not called here; askAddress calls close and chosen only after a valid
            // address is confirmed.
            target == ADDRESS -> { askAddress(activity, close, chosen); true }
            target == WEB -> { close(); webDialog(activity); true }
            target == LOG -> { close(); activity.startActivity(Intent(activity, ObdLogActivity::class.java)); true }
            // The id is tested with the same hex-prefix rule as rows, so the stored label matches
            // the row's kind; the target is stored before chosen runs, so chosen sees the new
            // value.
            target.startsWith("usb:") -> {
                val id = target.removePrefix("usb:")
                val bridge = ObdUsb.isBridge(id.substringBefore(':').toIntOrNull(16) ?: -1)
                ObdLink.setTarget(activity, target,
                    if (bridge) "ESP32 BLE bridge" else "USB cable"); close(); chosen(); true
            }
            else -> false
        }

    /** MAC entry dialog with a MODAXE shortcut. */
    private fun askAddress(activity: Activity, close: () -> Unit, chosen: () -> Unit) {
        val dp = activity.resources.displayMetrics.density
        val edit = EditText(activity).apply {
            hint = MODAXE
            setSingleLine()
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            // The field is prefilled only when the current target is a Bluetooth one, with its
            // "bt:" prefix stripped.
            setText(ObdLink.target(activity).takeIf { it.startsWith("bt:") }?.removePrefix("bt:") ?: "")
        }
        val shortcut = Button(activity).apply {
            text = activity.getString(R.string.obd_address_modaxe); isAllCaps = false
            setOnClickListener { edit.setText(MODAXE) }
        }
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((20 * dp).toInt(), (8 * dp).toInt(), (20 * dp).toInt(), 0)
            addView(edit); addView(shortcut)
        }
        AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(R.string.obd_adapter_address).setView(box)
            .setPositiveButton(R.string.obd_address_connect) { _, _ ->
                val hex = edit.text.toString().uppercase().filter { it in "0123456789ABCDEF" }
                // Input is uppercased and reduced to hex digits, so "66-1e-32-0e-00-46" becomes
                // "661E320E0046"; anything but exactly 12 digits is rejected with a toast.
                if (hex.length != 12) {
                    Toast.makeText(activity, R.string.obd_address_bad, Toast.LENGTH_LONG).show(); return@setPositiveButton
                }
                // Pairs of digits are joined with ':', giving "66:1E:32:0E:00:46", and an exact
                // match with MODAXE stores the label "MODAXE" instead of the address.
                val address = hex.chunked(2).joinToString(":")
                ObdLink.setTarget(activity, "bt:$address",
                    if (address == MODAXE) "MODAXE" else address)
                close(); chosen()
            }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    /** In-app web share serving web/index.html and the OBD status JSON.
     *  The "webShare" pref keeps it running across webAttach calls; the
     *  dialog shows a toggle and a QR code of the first address. */
    private val web = WebShare({
        // The page is read from assets on each call, and an empty array is returned while no
        // context is attached.
        appContext?.assets?.open("web/index.html")?.use { it.readBytes() } ?: ByteArray(0)
    }, {
        // The HUD flag comes from the same "obd" prefs and is false when unset or without a
        // context.
        val hud = appContext?.getSharedPreferences("obd", 0)?.getBoolean("screenHud", false) == true
        obdWebJson(readings?.invoke(), hud)
    })
    private var appContext: Context? = null
    private var readings: (() -> JSONObject)? = null
    private fun webPrefs(context: Context) = context.getSharedPreferences("obd", 0)

    /**
     * Stores the application context rather than the activity, and restarts the share when the
     * saved flag is on.
     */
    fun webAttach(context: Context, obdJson: () -> JSONObject) {
        appContext = context.applicationContext; readings = obdJson
        if (webPrefs(context).getBoolean("webShare", false)) setWebShare(context, true)
    }
    /**
     * Only the server stops; the saved flag stays, so the next webAttach starts it again.
     */
    fun webDetach() { web.stop() }

    private fun setWebShare(context: Context, on: Boolean): String? {
        // The flag is saved before starting, so the choice persists even when the port cannot be
        // opened.
        webPrefs(context).edit().putBoolean("webShare", on).apply()
        // Stopping first means turning the share on again restarts it instead of starting twice.
        web.stop()
        // Returns null when off or when the start succeeds, otherwise a message built from port
        // 8080 and the exception text.
        return if (!on) null else try { web.start(8080); null
        } catch (e: Exception) { context.getString(R.string.obd_web_port, 8080, e.message ?: "") }
    }

    fun webDialog(activity: Activity) {
        val dp = activity.resources.displayMetrics.density
        val info = TextView(activity).apply { textSize = 15f; setTextIsSelectable(true) }
        val qr = ImageView(activity)
        val toggle = Switch(activity).apply {
            // The switch shows whether the server is actually running, not the saved flag; each
            // toggle saves, starts or stops, then refreshes the text and QR code with any error.
            text = activity.getString(R.string.obd_web_switch); textSize = 17f; isChecked = web.running
            setOnCheckedChangeListener { _, isChecked ->
                val problem = setWebShare(activity, isChecked)
                showAddresses(info, activity, qr, dp, problem)
            }
        }
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((20 * dp).toInt(), (20 * dp).toInt(), (20 * dp).toInt(), (20 * dp).toInt())
            addView(toggle)
            addView(info, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = (12 * dp).toInt() })
            addView(qr, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = (12 * dp).toInt(); gravity = android.view.Gravity.CENTER_HORIZONTAL })
        }
        // The first fill has no error, so it shows the current state.
        showAddresses(info, activity, qr, dp, null)
        AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setView(ScrollView(activity).apply { addView(box) })
            .setPositiveButton(android.R.string.ok, null).show()
    }

    private fun showAddresses(info: TextView, activity: Activity, qr: ImageView, dp: Float, problem: String?) {
        val addresses = if (web.running)
            WebShare.addresses().map { "http://$it:${web.port}" } else emptyList<String>()
        // An error message replaces the state text, while the QR code still follows the address
        // list.
        info.text = problem ?: when {
            !web.running -> activity.getString(R.string.obd_web_off)
            addresses.isEmpty() -> activity.getString(R.string.obd_web_no_network)
            else -> addresses.joinToString("\n")
        }
        val first = addresses.firstOrNull()
        // Only the first address is encoded, at 220 dp; with no address the bitmap is null and the
        // view is hidden.
        qr.setImageBitmap(first?.let { qrCode(it, (220 * dp).toInt()) })
        qr.visibility = if (addresses.isEmpty()) android.view.View.GONE else android.view.View.VISIBLE
    }

    /** Draws text as a square QR code bitmap with a one-module margin. */
    private fun qrCode(text: String, size: Int): Bitmap {
        val matrix = QRCodeWriter().encode(
            text, BarcodeFormat.QR_CODE, size, size,
            mapOf(EncodeHintType.MARGIN to 1))
        // RGB_565 suffices for black and white; the loop calls setPixel size² times, e.g. 660 px
        // at density 3 gives 435,600 calls.
        return Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565).also { bmp ->
            for (x in 0 until size) for (y in 0 until size)
                bmp.setPixel(x, y, if (matrix.get(x, y)) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
        }
    }
}
