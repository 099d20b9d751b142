/*
 * Declares show with trailing defaults (Toast.LENGTH_SHORT, null package name), and @JvmOverloads
 * generates Java overloads that omit them.
 */
package com.samsung.intrafficreply.utils

import android.content.Context
import android.widget.Toast

object ToastCustom
{
    private val TAG = ToastCustom::class.java.simpleName

    @JvmOverloads
    fun show(
        context: Context,
        message: String?,
        duration: Int = Toast.LENGTH_SHORT,
        packageName: String? = null
    )
    {
    }
}
