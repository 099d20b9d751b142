/*
 * Builds and shows a platform AlertDialog for an activity, with an optional title, message, two
 * buttons and a checkbox. The checkbox state is written straight to the "global" preferences under
 * the caller's key. The dialog is shown on the UI thread, so callers may invoke Show from any
 * thread.
 */
package com.samsung.intrafficreply.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.CheckBox
import com.samsung.intrafficreply.App
import com.samsung.intrafficreply.R

class AlertDialogUtil {
    companion object {
        @JvmStatic
        fun show(positiveAction: () -> Unit = {}) {

        }

        @JvmStatic
        fun Show(activity: Activity, title: String? = null, body: String? = null, positiveLabel: String? = null, positiveAction: (() -> Unit)? = {}, negativeLabel: String? = null, negativeAction: (() -> Unit)? = {}, checkboxLabel: String? = null, doNotCheckbox: String? = null) {
            val builder = AlertDialog.Builder(activity)
            builder
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton(positiveLabel) { dialog, which ->
                    positiveAction?.invoke()
                }
                .setNegativeButton(negativeLabel) { dialog, which ->
                    negativeAction?.invoke()
                }

            // add a checkbox for "do not show"
            if (checkboxLabel != null) {
                val checkboxLayout = View.inflate(activity, R.layout.alert_checkbox, null)
                val checkbox = checkboxLayout.findViewById<CheckBox>(R.id.checkbox)!!
                checkbox.text = checkboxLabel
                // Each toggle is saved at once with a synchronous commit, so the stored flag
                // matches the box even if the dialog is closed without pressing a button.
                checkbox.setOnCheckedChangeListener { button, isChecked ->
                    val prefs = App.app.getSharedPreferences("global", Context.MODE_PRIVATE)
                    val editor = prefs.edit()
                    editor.putBoolean(doNotCheckbox, isChecked)
                    editor.commit()
                }
                builder.setView(checkboxLayout)
            }

            // render it
            val task = Runnable {
                builder.show()
            }
            // The builder calls above only store values. Creating and showing the window is posted
            // to the UI thread, and runOnUiThread runs it immediately when already on that thread.
            activity.runOnUiThread(task)
        }
    }
}
