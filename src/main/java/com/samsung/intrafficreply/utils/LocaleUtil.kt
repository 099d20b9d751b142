/*
 * Builds a Context whose resources use the language saved under "language" in the "settings"
 * preferences, falling back to the system locale tag.
 */
package com.samsung.intrafficreply.utils

import android.content.Context
import android.content.res.Configuration

import com.samsung.intrafficreply.App

import java.util.Locale

import kotlin.jvm.JvmStatic

object LocaleUtil {

    @JvmStatic
    val context: Context
        get() {
            // A copy, so the application's own configuration keeps the system locale.
            var configuration = Configuration(App.app.resources.configuration)
            var locale = configuration.locale.toLanguageTag()

            val sharedPreferences = App.app.getSharedPreferences("settings", Context.MODE_PRIVATE)
            locale = sharedPreferences.getString("language", locale)!!

            // "en-US" becomes Locale("en", "US"); longer tags such as "zh-Hant-TW" keep only their
            // first two parts.
            val split = locale.split("-")
            configuration.setLocale(
                if(split.size > 1) Locale(split[0], split[1]) else Locale(locale)
            )

            return App.app.createConfigurationContext(configuration)
        }
}
