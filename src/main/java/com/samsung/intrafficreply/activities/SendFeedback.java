/*
 * Collects the feedback form's name, email and text together with device, OS, screen, memory,
 * storage and app-settings descriptions, and hands them to SendFeedbackBusy for upload. Everything
 * travels as strings in intent extras keyed by the FeedbackGoogleForms field names, and the JSON
 * fields are built with org.json and serialized here. Nothing is sent from this screen; the submit
 * button only starts the busy screen. The JSON builders swallow exceptions and return whatever was
 * added before the failure.
 */
package com.samsung.intrafficreply.activities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.samsung.intrafficreply.App;
import com.samsung.intrafficreply.R;
import com.samsung.intrafficreply.constants.FeedbackGoogleForms;
import com.samsung.intrafficreply.data.ApplicationData;
import com.samsung.intrafficreply.services.TripService;
import com.samsung.intrafficreply.utils.AnalyticsUtil;
import com.samsung.intrafficreply.utils.EditTextExt;
import com.samsung.intrafficreply.utils.EnvironmentUtil;
import com.samsung.intrafficreply.utils.ErrorUtil;
import com.samsung.intrafficreply.utils.LocaleUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendFeedback extends AbstractBackNavigation {
    private static final String TAG = SendFeedback.class.getSimpleName();
    TextView body;
    TextInputEditText name;
    TextInputEditText email;
    TextInputEditText feedback;
    Button submit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.send_feedback);

        // body and submit are assigned before super.onCreate and RestoreLanguage, since
        // updateUILanguage reads them.
        body = findViewById(R.id.body);
        name = findViewById(R.id.name);
        email = findViewById(R.id.email);
        feedback = findViewById(R.id.feedback);

        submit = findViewById(R.id.submit);
        submit.setOnClickListener((View view) -> {

            Log.i(TAG, "start upload, show busy");
            SendValuesDelayed();

        });

        super.onCreate(savedInstanceState);

        RestoreLanguage();

        AnalyticsUtil.ScreenOpenEvent("send_feedback");
    }


    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);

    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Adds this screen's title, body, button text and input hints to what the parent localizes,
     * each taken from the context LocaleUtil provides.
     */
    @Override
    protected void updateUILanguage() {
        super.updateUILanguage();

        TextInputLayout input_name = findViewById(R.id.input_name);
        TextInputLayout input_email = findViewById(R.id.input_email);
        TextInputLayout input_feedback = findViewById(R.id.input_feedback);

        toolbar.setTitle(LocaleUtil.getContext().getString(R.string.section_feedback));
        body.setText(LocaleUtil.getContext().getString(R.string.feedback_body));
        submit.setText(LocaleUtil.getContext().getString(R.string.button_submit));

        input_name.setHint(LocaleUtil.getContext().getString(R.string.label_name));
        input_email.setHint(LocaleUtil.getContext().getString(R.string.label_email));
        input_feedback.setHint(LocaleUtil.getContext().getString(R.string.label_feedback));
    }

    /**
     * All values are gathered at tap time, so the device and settings snapshot reflects the moment
     * of sending; each is stored as a string under its form field key, and SendFeedbackBusy reads
     * the same keys back.
     */
    void SendValuesDelayed() {
        Intent intent = new Intent(this, SendFeedbackBusy.class);
        Bundle b = new Bundle();
        b.putString(FeedbackGoogleForms.FIELD_NAME, EditTextExt.string(name));
        b.putString(FeedbackGoogleForms.FIELD_EMAIL, EditTextExt.string(email));
        b.putString(FeedbackGoogleForms.FIELD_FEEDBACK, EditTextExt.string(feedback));
        b.putString(FeedbackGoogleForms.FIELD_DEVICE, GetDevice());
        b.putString(FeedbackGoogleForms.FIELD_DEVICE_OS, GetOS());
        b.putString(FeedbackGoogleForms.FIELD_DEVICE_SCREEN_SIZE, GetScreenSize());
        b.putString(FeedbackGoogleForms.FIELD_DEVICE_METADATA, GetMetadata());
        b.putString(FeedbackGoogleForms.FIELD_APP_VERSION, App.Companion.getApp().VersionName());
        b.putString(FeedbackGoogleForms.FIELD_APP_LANGUAGE_DEVICE, GetAppLanguageDevice());
        b.putString(FeedbackGoogleForms.FIELD_APP_LANGUAGE_USER, GetAppLanguageUser());
        b.putString(FeedbackGoogleForms.FIELD_APP_FIRST_INSTALLED, App.Companion.getApp().FirstInstalled());
        b.putString(FeedbackGoogleForms.FIELD_APP_SETTINGS, GetAppSettings());

        intent.putExtras(b);
        startActivity(intent);
    }

    /**
     * With brand B, model M, manufacturer F and product P this returns "B M (F/P)".
     */
    String GetDevice() {
        return Build.BRAND + " " + Build.MODEL + " (" + Build.MANUFACTURER + "/" + Build.PRODUCT + ")";
    }

    /**
     * Gives "Android " plus the release name, then "(API" joined directly to the SDK level, for
     * example "(API30)".
     */
    String GetOS() {
        return "Android " + Build.VERSION.RELEASE + " (API" + Build.VERSION.SDK_INT + ")";
    }

    /**
     * Width comes first: a 1080 by 2340 pixel display gives "1080x2340".
     */
    String GetScreenSize() {
        return getResources().getDisplayMetrics().widthPixels + "x" + getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Falls back to "unknown" when the "global" preferences hold no device language.
     */
    String GetAppLanguageDevice() {
        return App.Companion.getApp().getSharedPreferences("global", Context.MODE_PRIVATE).getString("device_language", "unknown");
    }

    /**
     * Falls back to the inherited selectedLanguage when the user has saved none.
     */
    String GetAppLanguageUser() {
        return App.Companion.getApp().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("language", selectedLanguage);
    }

    /**
     * The values come from App getters, TripService and ErrorUtil, not from the preferences
     * objects fetched here.
     */
    String GetAppSettings() {
        JSONObject json = new JSONObject();

        // If any put or lookup throws, the remaining keys are skipped and the partial object is
        // still returned.
        try {
            SharedPreferences sharedPreferences = App.Companion.getApp().getSharedPreferences("settings", Context.MODE_PRIVATE);
            json.put("language", App.Companion.getApp().getSelectedLanguage());
            json.put("mute_audio", App.Companion.getApp().getMuteAudio());
            json.put("show_status", App.Companion.getApp().getShowStatus());
            json.put("play_sounds", App.Companion.getApp().getPlaySounds());
            json.put("autoreply", App.Companion.getApp().getAutoReply());
            json.put("reply_type", App.Companion.getApp().getReplyType());
            json.put("do_not_track", App.Companion.getApp().getDoNotTrack());
            json.put("applications_selected", GetApplicationsSelected()); // applications selected

            sharedPreferences = App.Companion.getApp().getSharedPreferences("global", Context.MODE_PRIVATE);

            json.put("trip_state", TripService.getTripState());
            json.put("user_autoreply_off", App.Companion.getApp().getAutoReplyOffByUserOnHomescreen());
            // The string "true" only when the trip state equals "state_paused"; the next key tests
            // "state_waiting_while_paused" the same way.
            json.put("user_autoreply_pause", String.valueOf("state_paused".equals(TripService.getTripState())).toLowerCase());
            json.put("user_waiting_while_autoreply_paused", String.valueOf("state_waiting_while_paused".equals(TripService.getTripState())).toLowerCase());
            json.put("error_notification_access", ErrorUtil.notificationsError());
            json.put("error_applications", ErrorUtil.applicationsError());
            json.put("error_location", ErrorUtil.locationError());

        } catch (Exception ignored) {

        }

        return json.toString();
    }

    /**
     * Memory and storage sizes are in MiB; the memory keys appear only when ActivityManager is
     * available, and the external storage sizes only when that storage is mounted.
     */
    String GetMetadata() {
        JSONObject json = new JSONObject();

        try {
            json.put("cpu_abi", Build.CPU_ABI);
            json.put("cpu_abi_2", Build.CPU_ABI2);
            json.put("build_number", Build.DISPLAY);
            json.put("bootloader", Build.BOOTLOADER);
            json.put("serial", Build.USER);
            json.put("display_metrics", getResources().getDisplayMetrics());

            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            if (activityManager != null) {
                activityManager.getMemoryInfo(mi);
                // Integer division truncates: 3221225472 bytes gives 3072, and 3221225471 gives
                // 3071.
                json.put("memory_total_mb", mi.totalMem / 1048576L);
                json.put("memory_available_mb", mi.availMem / 1048576L);
            }
            json.put("storage_internal_total_mb", GetTotalInternalMemorySize());
            json.put("storage_internal_available_mb", GetAvailableInternalMemorySize());
            json.put("storage_external", ExternalMemoryAvailable());

            // The availability flag is always written, while the sizes are added only when the
            // storage is mounted.
            if (ExternalMemoryAvailable()) {
                json.put("storage_external_total_mb", GetTotalExternalMemorySize());
                json.put("storage_external_available_mb", GetAvailableExternalMemorySize());
            }
        } catch (Exception ignored) {

        }

        return json.toString();
    }

    /**
     * Returns JSON array text with one object per selected application; an empty selection gives
     * "[]", and an exception stops the loop, keeping the objects already added.
     */
    String GetApplicationsSelected() {
        List<ApplicationData> selectedApplications = EnvironmentUtil.selectedApplications();

        JSONObject json;
        JSONArray jsonArray = new JSONArray();

        try {
            for (ApplicationData data : selectedApplications) {
                json = new JSONObject();
                json.put("name", data.Name);
                json.put("package", data.PackageName);
                json.put("version", data.Version);
                json.put("enabled", data.Enabled);

                jsonArray.put(json);

            }
        } catch (Exception e) {
        }

        return jsonArray.toString();
    }

    double GetTotalInternalMemorySize() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        // In MiB, as the keys ending in "_mb" say: 2147483648 bytes gives 2048.0.
        return statFs.getTotalBytes() / 1048576.0;
    }

    double GetAvailableInternalMemorySize() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        // Same MiB scaling as the total, kept as a fraction rather than truncated.
        return statFs.getAvailableBytes() / 1048576.0;
    }

    /**
     * Only the MEDIA_MOUNTED state counts, so read-only or removed storage reports false.
     */
    boolean ExternalMemoryAvailable() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns -1 instead of reading StatFs when storage is not mounted; GetMetadata only calls it
     * after the same check.
     */
    double GetAvailableExternalMemorySize() {
        if (!ExternalMemoryAvailable()) {
            return -1;
        } else {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            return stat.getAvailableBytes() / 1048576.0;
        }
    }

    /**
     * Same -1 convention as the available size.
     */
    double GetTotalExternalMemorySize() {
        if (!ExternalMemoryAvailable()) {
            return -1;
        } else {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            return stat.getTotalBytes() / 1048576.0;
        }
    }

}
