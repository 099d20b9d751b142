/*
 * Adds a string() extension that returns an EditText's current text as a String.
 */
package com.samsung.intrafficreply.utils

import android.widget.EditText

object EditTextExt {
    @JvmStatic
    fun EditText.string(): String = this.text.toString()
}
