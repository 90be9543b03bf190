/*
 * Builds the main screen in code: a status text that a one-second tick refreshes from ObdLink's
 * label and readings, buttons to pick an adapter, choose monitors and connect or disconnect, and a
 * switch that saves the HUD flag in the "obd" preferences. The adapter picker lists bonded and
 * LE-scanned Bluetooth devices ahead of UnitObd's rows and tools, and saves a Bluetooth pick
 * through ObdLink.setTarget. The tick is started only once the views exist and is removed in
 * onDestroy.
 */
package com.obtevan.myandroidauto

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.os.Build
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import com.obtevan.myandroidauto.obd.ObdLink
import com.obtevan.myandroidauto.obd.ObdMonitorPicker
import com.obtevan.myandroidauto.obd.UnitObd

/** The start: the chosen adapter, the link's state and readings, and the OBD actions. */
class MainActivity : Activity() {
    private lateinit var status: TextView
    private lateinit var connect: Button
    /**
     * The last progress or failure message from ObdLink.connect; it is cleared on disconnect so
     * that refresh drops its line.
     */
    private var said = ""
    /**
     * Reschedules itself on the status view's handler, so refresh runs on the UI thread about once
     * a second until onDestroy removes it.
     */
    private val tick = object : Runnable {
        override fun run() { refresh(); status.postDelayed(this, 1000) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UnitObd.webAttach(this) { ObdLink.readings() }
        // BLUETOOTH_CONNECT and BLUETOOTH_SCAN are runtime permissions only from API 31; on older
        // versions no request is made.
        if (Build.VERSION.SDK_INT >= 31) requestPermissions(arrayOf(android.Manifest.permission.BLUETOOTH_CONNECT,
            android.Manifest.permission.BLUETOOTH_SCAN), ASK_BLUETOOTH)
        // Converts 16 dp to pixels; at a density of 2.0 this is 32 px.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(getColor(R.color.bg))
        root.setPadding(pad, pad, pad, pad)
        status = TextView(this)
        status.setTextColor(getColor(R.color.text))
        status.textSize = 18f
        // A height of 0 with weight 1 lets the status text take all the height that the buttons
        // below it leave.
        root.addView(status, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        // Returns the added Button, which is how connect keeps a reference for changing its label.
        fun action(label: Int, run: () -> Unit) = Button(this).apply {
            setText(label); isAllCaps = false; setOnClickListener { run() }
            root.addView(this)
        }
        action(R.string.main_adapter) { pickAdapter() }
        action(R.string.main_monitors) { ObdMonitorPicker.show(this) { refresh() } }
        connect = action(R.string.main_connect) {
            if (ObdLink.connected) { ObdLink.disconnect(); said = "" }
            else ObdLink.connect(this) { runOnUiThread { said = it; refresh() } }
            // Refreshes at once so the button label follows connected without waiting for the
            // tick.
            refresh()
        }
        val prefs = getSharedPreferences("obd", 0)
        root.addView(Switch(this).apply {
            setText(R.string.main_hud); setTextColor(getColor(R.color.text))
            isChecked = prefs.getBoolean("screenHud", false)
            setOnCheckedChangeListener { _, on -> prefs.edit().putBoolean("screenHud", on).apply() }
        })
        setContentView(root)
        // The first call refreshes immediately and starts the one-second loop.
        tick.run()
    }

    override fun onDestroy() {
        // Stops the tick so it no longer posts to the views of a destroyed activity.
        status.removeCallbacks(tick)
        UnitObd.webDetach()
        super.onDestroy()
    }

    private fun refresh() {
        val readings = ObdLink.readings()
        // The lines are the label (or a placeholder), the last message, then one "name: value
        // unit" per reading, such as "Engine speed: 1726.3 rpm"; the filter drops said when it is
        // empty.
        status.text = (listOf(ObdLink.label(this).ifEmpty { getString(R.string.main_no_target) }, said) +
            readings.keys().asSequence().map {
                val r = readings.getJSONObject(it)
                "${r.getString("name")}: ${r.get("value")} ${r.getString("unit")}"
            }).filter { it.isNotEmpty() }.joinToString("\n")
        connect.setText(if (ObdLink.connected) R.string.main_disconnect else R.string.main_connect)
    }

    /** Bluetooth devices (paired, and found by the LE scan while the list is open), then the
     *  add-on's rows and tools. */
    @SuppressLint("MissingPermission")
    private fun pickAdapter() {
        // Null when the device has no Bluetooth, in which case only the add-on entries are listed.
        val bt = getSystemService(BluetoothManager::class.java)?.adapter
        val devices = ArrayList<Pair<String, String>>()
        fun add(device: BluetoothDevice) {
            val row = Pair(device.name ?: device.address, "bt:${device.address}")
            // Dedupes by the "bt:" target, so repeated scan hits for one device add a single row.
            if (devices.none { it.second == row.second }) devices += row
        }
        // Reading bonded devices can throw without the Bluetooth permission; the list then still
        // opens with the add-on entries.
        try { bt?.bondedDevices?.forEach(::add) } catch (_: SecurityException) {}
        val more = UnitObd.rows(this) + UnitObd.tools(this)
        val labels = ArrayAdapter<String>(this, android.R.layout.simple_list_item_1)
        fun fill() { labels.clear(); labels.addAll((devices + more).map { it.first }) }
        fill()
        // LE scan results are moved to the UI thread before they change devices and the list
        // adapter.
        val scan = BluetoothAdapter.LeScanCallback { device, _, _ -> runOnUiThread { add(device); fill() } }
        val list = ListView(this)
        list.adapter = labels
        val dialog = AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(R.string.main_adapter).setView(list)
            .setOnDismissListener { UnitObd.legacyScan(bt, scan, false) }
            .create()
        list.setOnItemClickListener { _, _, which, _ ->
            val (label, target) = (devices + more)[which]
            // When UnitObd.pick returns true it has handled the target; otherwise the row is saved
            // as the link's target with its label.
            if (!UnitObd.pick(this, target, dialog::dismiss, ::refresh)) {
                ObdLink.setTarget(this, target, label); dialog.dismiss(); refresh()
            }
        }
        dialog.show()
        // Scanning starts after the dialog is shown and stops through the dismiss listener.
        UnitObd.legacyScan(bt, scan, true)
    }

    private companion object {
        const val ASK_BLUETOOTH = 1
    }
}
