/*
 * Maps the app's integer permission codes to Android manifest permissions, checks whether they are
 * granted, and asks the user for them. checkPermission and requestPermission both resolve a code
 * through permissionToRequestPermission, and an unknown code gives false or does nothing.
 * requestPermission picks one of three paths: a plain system request, a first request recorded in
 * the "global" shared preferences, or a dialog that leads to the app's settings page, built by
 * showDialog and shown by showAlertDialog. The companion's mutable fields carry the activity and
 * permission from the moment the dialog is shown until one of its buttons is pressed.
 */
package com.samsung.intrafficreply.utils

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.text.Html
import android.util.Log
import android.view.View
import android.widget.CheckBox

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.samsung.intrafficreply.App
import com.samsung.intrafficreply.R

class PermissionUtil {

    companion object {
        private val TAG = PermissionUtil::class.java.simpleName

        /**
         * Each code is also passed as the requestCode to requestPermissions, so a result callback
         * sees the same number; codes 1 and 5 both resolve to SEND_SMS, and codes 3 and 4 both
         * resolve to READ_PHONE_STATE.
         */
        const val PERMISSION_SMS_SEND = 1
        const val PERMISSION_SMS_RECEIVE = 2
        const val PERMISSION_SMS_PHONE_READ_STATE = 3
        const val PERMISSION_PHONE_READ_STATE = 4
        const val PERMISSION_PHONE_SMS_SEND = 5
        const val PERMISSION_LOCATION = 6

        /**
         * Assigned just before each system permission request in requestPermission.
         */
        var requestActivity: Activity? = null
        /**
         * showDialog sets this field and dialogRequestPermission just before the dialog appears,
         * and the settings button reads them; a later showDialog call overwrites them, so only the
         * latest dialog's values are kept.
         */
        var dialogActivity: Activity? = null
        var dialogRequestPermission: String? = null


        @JvmStatic
        fun checkPermission(ctx: Context?, request: Int): Boolean {
            // An unknown code returns false without touching ctx, while a known code needs a
            // non-null ctx or the !! below throws.
            val requestPermission =
                permissionToRequestPermission(
                    request
                )
            if (requestPermission != null) {
                val checkSelfPermission =
                    ContextCompat.checkSelfPermission(
                        ctx!!,
                        requestPermission
                    )
                var hasPermission = checkSelfPermission == PackageManager.PERMISSION_GRANTED

                // special case for PERMISSION_LOCATION on Android 10 and newer
                val backgroundOk = !(request == PERMISSION_LOCATION
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (ContextCompat.checkSelfPermission(
                    ctx,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                ) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                            ctx, Manifest.permission.ACTIVITY_RECOGNITION
                        ) != PackageManager.PERMISSION_GRANTED))

                // Logs the raw checkSelfPermission result (0 granted, -1 denied) for the main
                // permission only, before the location extras are taken into account.
                Log.i(
                    TAG,
                    "hasPermission, request : " + requestPermission + ", hasPermission: " + checkSelfPermission
                )
                // For PERMISSION_LOCATION on Android 10 or newer, fine location alone is not
                // enough: background location and activity recognition must also be granted, so
                // fine granted with activity recognition denied returns false. For every other
                // code backgroundOk is true.
                hasPermission = hasPermission && backgroundOk
                return hasPermission
            }
            return false
        }

        @JvmStatic
        fun requestPermission(activity: Activity?, request: Int) {
            val requestPermission =
                permissionToRequestPermission(
                    request
                )
            Log.i(TAG, "RequestPermission : $requestPermission")
            if (requestPermission == null) {
                return
            }
            // The key is built from the manifest permission string, so codes 3 and 4 share one
            // flag, as do codes 1 and 5. A missing key defaults to true, meaning never asked.
            val never_asked_key = "permission_request_$requestPermission"
            val global = App.app.getSharedPreferences("global", Context.MODE_PRIVATE)
            val never_asked = global.getBoolean(never_asked_key, true)

            //request permission normally:
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    activity!!,
                    requestPermission
                )
            ) {
                // A rationale is due when the user denied the permission earlier without blocking
                // it, so the request is simply repeated; this branch asks only for the single
                // mapped permission, even for location.
                Log.i(TAG, "ShouldShowRequestPermissionRationale")
                requestActivity = activity
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(requestPermission),
                    request
                )
            } else if (never_asked) {
                Log.i(
                    TAG,
                    "requestFirstTime, request : $requestPermission, permission : $request"
                )

                //remember that this permission has been asked for
                val editor = global.edit()
                // The flag is cleared before the request is made, and commit writes it
                // synchronously, so a second call follows the later branches.
                editor.putBoolean(never_asked_key, false)
                editor.commit()

                //actually request permission
                requestActivity = activity
                // On Android 10 or newer, the first location request asks for fine location,
                // background location and activity recognition together, which matches what
                // checkPermission requires.
                ActivityCompat.requestPermissions(
                    activity, if (request == PERMISSION_LOCATION && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        arrayOf(
                            requestPermission, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                            Manifest.permission.ACTIVITY_RECOGNITION, )
                    else arrayOf(requestPermission),
                    request
                )
            } else {
                //show dialog that we are not allowed to request this permission anymore
                Log.i(TAG, "requestSecondTime")
                // Reached when there is no rationale and the permission was asked for before, the
                // state in which the system shows no prompt, so the user is pointed to the
                // settings page instead.
                showDialog(activity, request)
            }
        }

        /*
            PRIVATE METHODS
        */

        private fun showAlertDialog(
            activity: Activity,
            header: String,
            message: String,
            cancel_text: String,
            cancel_action: (() -> Unit)?,
            other_text: String,
            other_action: (() -> Unit)?,
            remember_text: String? = null,
            remember_key: String? = null
        ) {
            // The positive button carries the cancel label and action and the negative button
            // carries the other one; a null action just lets the button dismiss the dialog.
            val alertDialog: AlertDialog.Builder = AlertDialog.Builder(activity)
            alertDialog.setTitle(header)
            // API 24 and newer take an explicit HTML mode, and older versions use the
            // single-argument overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                alertDialog.setMessage(
                    Html.fromHtml(
                        message,
                        Html.FROM_HTML_MODE_LEGACY
                    )
                )
            } else {
                alertDialog.setMessage(Html.fromHtml(message))
            }
            alertDialog.setPositiveButton(cancel_text
            ) { dialog, which -> cancel_action?.invoke() }
            alertDialog.setNegativeButton(
                other_text
            ) { dialog, which -> other_action?.invoke() }
            // The optional checkbox writes its checked state under remember_key in the global
            // preferences on every change; showDialog passes neither remember argument, so its
            // dialogs have no checkbox.
            if (remember_text != null) {
                val view =
                    View.inflate(
                        activity,
                        R.layout.alert_checkbox,
                        null
                    )
                val checkbox = view.findViewById<View>(R.id.checkbox) as CheckBox
                checkbox.text = remember_text
                checkbox.setOnCheckedChangeListener { buttonView, isChecked ->
                    val global = App.app.getSharedPreferences("global", Context.MODE_PRIVATE)
                    val editor = global.edit()
                    editor.putBoolean(remember_key, isChecked)
                    editor.commit()
                }
                alertDialog.setView(view)
            }
            // Only show is posted to the UI thread; the builder is configured on the calling
            // thread.
            activity.runOnUiThread { alertDialog.show() }
        }

        private fun showDialog(activity: Activity?, request: Int) {
            val requestPermission =
                permissionToRequestPermission(
                    request
                )
            if (requestPermission != null) {
                // The header and body strings contain a {PERMISSION} placeholder that is replaced
                // by a label. Codes 1, 2, 3 and 5 use the SMS label, code 4 the phone label and
                // code 6 the location label, so code 3 shows the SMS label although it maps to
                // READ_PHONE_STATE.
                var body: String =
                    LocaleUtil.context.getString(R.string.alert_permissions_header)
                var message: String =
                    LocaleUtil.context.getString(R.string.alert_permissions_body)
                val permission_cancel: String =
                    LocaleUtil.context.getString(R.string.button_cancel)
                val permission_settings: String =
                    LocaleUtil.context.getString(R.string.button_settings)
                val permission_sms: String =
                    LocaleUtil.context.getString(R.string.alert_permissions_sms)
                val permission_phone: String =
                    LocaleUtil.context.getString(R.string.alert_permissions_phone)
                val permission_location: String =
                    LocaleUtil.context.getString(R.string.alert_permissions_location)
                when (request) {
                    PERMISSION_SMS_SEND, PERMISSION_SMS_RECEIVE, PERMISSION_SMS_PHONE_READ_STATE -> {
                        body = body.replace("{PERMISSION}", permission_sms)
                        message = message.replace("{PERMISSION}", permission_sms)
                    }
                    PERMISSION_PHONE_READ_STATE -> {
                        body = body.replace("{PERMISSION}", permission_phone)
                        message = message.replace("{PERMISSION}", permission_phone)
                    }
                    PERMISSION_PHONE_SMS_SEND -> {
                        body = body.replace("{PERMISSION}", permission_sms)
                        message = message.replace("{PERMISSION}", permission_sms)
                    }

                    PERMISSION_LOCATION -> {
                        body = body.replace("{PERMISSION}", permission_location)
                        message = message.replace("{PERMISSION}", permission_location)
                    }

                }
                // Stored in the companion so the button lambdas, which run later, can reach them.
                dialogActivity = activity
                dialogRequestPermission = requestPermission
                showAlertDialog(
                    activity!!,
                    body,
                    message,
                    permission_cancel,
                    {
                        // Cancel lets go of the stored activity, as the settings button does.
                        dialogActivity = null
                        dialogRequestPermission = null
                    },
                    permission_settings,
                    {
                        // If either field was already cleared, for example by a newer dialog's
                        // button, the press does nothing.
                        if (dialogActivity == null) return@showAlertDialog
                        if (dialogRequestPermission == null) return@showAlertDialog
                        // Opens the system details page for this app's package, where the user can
                        // grant the permission by hand.
                        val intent = Intent(
                            ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + dialogActivity!!.getPackageName())
                        )
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        dialogActivity!!.startActivity(intent)
                        dialogActivity = null
                        dialogRequestPermission = null
                    }
                )
            }
        }

        /**
         * Unknown codes map to null, which both public methods treat as "nothing to check or
         * request".
         */
        private fun permissionToRequestPermission(permission: Int): String? {
            return when (permission) {
                PERMISSION_SMS_SEND -> Manifest.permission.SEND_SMS
                PERMISSION_SMS_RECEIVE -> Manifest.permission.RECEIVE_SMS
                PERMISSION_SMS_PHONE_READ_STATE -> Manifest.permission.READ_PHONE_STATE
                PERMISSION_PHONE_READ_STATE -> Manifest.permission.READ_PHONE_STATE
                PERMISSION_PHONE_SMS_SEND -> Manifest.permission.SEND_SMS
                PERMISSION_LOCATION -> Manifest.permission.ACCESS_FINE_LOCATION
                else -> null
            }
        }
    }

    fun Dispose() {

    }

}
