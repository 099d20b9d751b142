/*
 * Builds and shows a toast with a custom layout whose main image is the given app's icon, with the
 * launcher icon as a small badge. If no package is given or it cannot be resolved, the launcher
 * icon is shown instead, and the small image is left untouched.
 */
package com.samsung.intrafficreply.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.samsung.intrafficreply.App
import com.samsung.intrafficreply.R

internal class ToastCustomRunnable(
    private val context: Context,
    private val message: String,
    private val packageName: String?,
    private val duration: Int
) : Runnable {
    override fun run() {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        @SuppressLint("InflateParams")
        val layout = inflater.inflate(R.layout.toast_custom, null)

        val text = layout.findViewById<View>(R.id.text) as TextView
        text.text = message
        val image = layout.findViewById<View>(R.id.image) as ImageView
        if (packageName != null) {
            try {
                // An uninstalled or unknown package makes this throw, which leads to the fallback
                // below.
                val appInfo = context.packageManager.getApplicationInfo(
                    packageName,
                    PackageManager.MATCH_ALL
                )
                val imageSmall = layout.findViewById<View>(R.id.image_small) as ImageView
                image.setImageDrawable(context.packageManager.getApplicationIcon(appInfo))
                imageSmall.setImageDrawable(context.getDrawable(R.drawable.ic_launcher))
            } catch (e: Exception) {
                image.setImageDrawable(context.getDrawable(R.drawable.ic_launcher))
            }
        } else {
            image.setImageDrawable(context.getDrawable(R.drawable.ic_launcher))
        }
        // The toast is built on the application object rather than the passed context. Because it
        // creates a Toast, run must execute on a Looper thread, normally the main thread.
        val toast = Toast(App.app)
        toast.duration = duration
        toast.view = layout
        toast.show()
    }
}
