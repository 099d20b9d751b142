/*
 * Builds ApplicationData entries for apps whose entry in the "active_applications" preferences is
 * true. Each entry's name, version and enabled state come from the package manager.
 */
package com.samsung.intrafficreply.utils

import android.content.Context
import com.samsung.intrafficreply.App
import com.samsung.intrafficreply.data.ApplicationData

object EnvironmentUtil {
    private val TAG: String = EnvironmentUtil::class.java.simpleName

    @JvmStatic
    fun selectedApplications(): List<ApplicationData> {
        val pm = App.app.packageManager
        val list = ArrayList<ApplicationData>()

        // get all apps based on active preference
        val prefs = App.app.getSharedPreferences("active_applications", Context.MODE_PRIVATE)
        val map = prefs.all
        for (entry in map.entries) {
            val key = entry.key
            val value = entry.value

            try {
                // The value is compared as lowercased text, so both a Boolean true and a stored
                // string "True" pass, while anything else is skipped.
                if ("$value".toLowerCase() != "true") continue

                // get the application package data from the package manager
                val packageName = key.toLowerCase()
                // An app that is not installed throws here. The empty catch skips that entry, so
                // the list holds only apps found on the device.
                val app = pm.getApplicationInfo(packageName, 0)
                val appData = ApplicationData().apply {
                    Name = app.loadLabel(pm).toString()
                    PackageName = packageName
                    Version = pm.getPackageInfo(packageName, 0).versionName
                    Enabled = app.enabled
                }

                // add the data to the list
                list.add(appData)
            } catch (ex: Exception) { }
        }

        return list
    }

    fun printPermission() {
    }
}
