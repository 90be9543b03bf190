/*
 * Shows a checkbox dialog of all ObdParams entries, labelled with name and unit and pre-ticked
 * from ObdLink.monitorIds. The picks are tracked in a list while the dialog is open. OK stores
 * that list with ObdLink.setMonitorIds and then calls onDone; Cancel discards the edits and skips
 * onDone.
 */
package com.obtevan.myandroidauto.obd

import android.app.Activity
import android.app.AlertDialog
import android.widget.Toast
import com.obtevan.myandroidauto.R

/** Multi-select dialog of every available parameter, limited to a maximum
 *  number of picks. Calls onDone() after saving the chosen ids. */
object ObdMonitorPicker {
    fun show(activity: Activity, onDone: () -> Unit) {
        val all = ObdParams.ALL
        // New ids are appended as they are ticked, so the saved order is the order of selection.
        val chosen = ObdLink.monitorIds(activity).toMutableList()
        val labels = all.map { "${it.name} (${it.unit})" }.toTypedArray()
        val checked = all.map { it.id in chosen }.toBooleanArray()
        val max = 8
        AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(activity.getString(R.string.obd_monitor_title, max))
            .setMultiChoiceItems(labels, checked) { d, which, isChecked ->
                val id = all[which].id
                if (isChecked) {
                    // When 8 are already chosen, a ninth tick is undone both in the list view and
                    // in the checked array, which the dialog updates before this listener runs,
                    // and a toast names the limit.
                    if (chosen.size >= max) {
                        (d as AlertDialog).listView.setItemChecked(which, false)
                        checked[which] = false
                        Toast.makeText(activity, activity.getString(R.string.obd_monitor_max, max),
                            Toast.LENGTH_SHORT).show(); return@setMultiChoiceItems
                    }
                    // The guard keeps an id from being added twice.
                    if (id !in chosen) chosen += id
                } else chosen -= id
            }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                ObdLink.setMonitorIds(activity, chosen); onDone()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create().show()
    }
}
