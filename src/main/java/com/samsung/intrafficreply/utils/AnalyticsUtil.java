/*
 * Wraps Firebase Analytics behind static helpers. Each helper builds a Bundle with item id, value
 * or content type parameters and passes it to LogEvent. LogEvent reads a do_not_track flag from
 * the "privacy" shared preferences file and drops the event when the flag is true. Otherwise it
 * logs through a FirebaseAnalytics instance cached in a static field. Start and Stop switch
 * Firebase collection on or off and report the change as a setting event. The public constants are
 * the event names, screen ids, setting ids, onboarding pages and reply types that callers pass in.
 */
package com.samsung.intrafficreply.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.samsung.intrafficreply.App;

@SuppressWarnings("unused")
public class AnalyticsUtil {

    private static final String TAG = AnalyticsUtil.class.getSimpleName();

    /**
     * Sent as the CONTENT_TYPE parameter of every ScreenOpenEvent, which tags these select_content
     * events as screen views.
     */
    private static final String CONTENT_TYPE_SCREEN = "screen";

    // Custom app events
    private static final String EVENT_APP_CLOSE = "app_close";
    private static final String EVENT_DRAWER_OPEN = "drawer_open";
    private static final String EVENT_FEEDBACK_CANCEL = "feedback_cancel";
    private static final String EVENT_FEEDBACK_SENT = "feedback_sent";

    // Firebase analytics custom events
    public static final String EVENT_ERROR_DIALOG_APPLICATIONS = "error_dialog_applications";
    public static final String EVENT_ERROR_DIALOG_APPLICATIONS_ALLOW = "error_dialog_applications_allow";
    public static final String EVENT_ERROR_DIALOG_APPLICATIONS_DENY = "error_dialog_applications_deny";
    public static final String EVENT_ERROR_DIALOG_BATTERY = "error_dialog_battery";
    public static final String EVENT_ERROR_DIALOG_BATTERY_ALLOW = "error_dialog_battery_allow";
    public static final String EVENT_ERROR_DIALOG_BATTERY_DENY = "error_dialog_battery_deny";
    public static final String EVENT_ERROR_DIALOG_LOCATION = "error_dialog_location";
    public static final String EVENT_ERROR_DIALOG_LOCATION_ALLOW = "error_dialog_location_allow";
    public static final String EVENT_ERROR_DIALOG_LOCATION_DENY = "error_dialog_location_deny";
    public static final String EVENT_ERROR_DIALOG_NOTIFICATION = "error_dialog_notification";
    public static final String EVENT_ERROR_DIALOG_NOTIFICATION_ALLOW = "error_dialog_notification_allow";
    public static final String EVENT_ERROR_DIALOG_NOTIFICATION_DENY = "error_dialog_notification_deny";
    /**
     * Callers can't use these three event names directly; they are reached through ReplyEvent,
     * SettingChangeEvent and Start/Stop, and the onboarding helpers.
     */
    private static final String EVENT_REPLY = "reply";
    private static final String EVENT_SETTING = "setting";
    private static final String EVENT_ONBOARDING = "onboarding";
    public static final String EVENT_TRIP_COMPLETE = "trip_complete";
    public static final String EVENT_TRIP_COMPLETE_MANUAL = "trip_complete_manual";
    public static final String EVENT_TRIP_PAUSE = "trip_pause";
    public static final String EVENT_TRIP_PUBLIC_TRANSPORT = "trip_public_transport";
    public static final String EVENT_TRIP_RESUME = "trip_resume";
    public static final String EVENT_TRIP_START = "trip_start";
    public static final String EVENT_TRIP_START_MANUAL = "trip_start_manual";

    // Screens
    public static final String SCREEN_REPLIES = "replies";
    public static final String SCREEN_APPLICATIONS = "applications";
    public static final String SCREEN_SETTINGS = "settings";
    public static final String SCREEN_SEND_FEEDBACK = "send_feedback";
    public static final String SCREEN_ABOUT = "about";
    public static final String SCREEN_SETTINGS_BLUETOOTH = "bluetooth";
    public static final String SCREEN_SETTINGS_WIFI = "wifi";
    public static final String SCREEN_REPLIES_VIEW_REPLY = "replies_view_reply";
    public static final String SCREEN_HOME = "home";
    /**
     * Besides naming a screen, this value is the shared preferences file name that LogEvent reads
     * the opt-out flag from.
     */
    public static final String SCREEN_PRIVACY = "privacy";
    public static final String SCREEN_HOME_ERROR = "home_error";

    // Settings
    public static final String SETTING_NOTIFICATION_STATUS = "notification_status";
    public static final String SETTING_NOTIFICATION_AUDIO = "notification_audio";
    public static final String SETTING_NOTIFICATION_AUDIO_MUTE = "notification_audio_mute";
    public static final String SETTING_REPLY_CATEGORY = "reply_category";
    public static final String SETTING_APPLICATION_SIGNAL = "application_signal";
    public static final String SETTING_APPLICATION_WHATSAPP4B = "application_whatsapp4b";
    public static final String SETTING_APPLICATION_WHATSAPP = "application_whatsapp";
    public static final String SETTING_APPLICATION_GMAIL = "application_gmail";
    public static final String SETTING_APPLICATION_PHONE = "application_phone";
    public static final String SETTING_APPLICATION_SMS = "application_sms";
    public static final String SETTING_APPLICATION_FACEBOOK_MESSENGER = "application_facebook_messenger";
    public static final String SETTING_APPLICATION_TELEGRAM = "application_telegram";
    public static final String SETTING_APPLICATION_SELECT_ALL = "application_select_all";
    public static final String SETTING_LANGUAGE = "language";
    public static final String SETTING_AUTOREPLY = "autoreply";
    public static final String SETTING_AUTOSTART_BLUETOOTH = "autostart_bluetooth";
    public static final String SETTING_AUTOSTART_WIFI = "autostart_wifi";
    /**
     * Used both as the analytics item id for the opt-out setting and as the boolean key that
     * LogEvent reads in the "privacy" preferences.
     */
    public static final String SETTING_DO_NOT_TRACK = "do_not_track";

    // Onboarding
    public static final String ONBOARDING_SHOW = "show";
    public static final String ONBOARDING_SKIP = "skip";
    public static final String ONBOARDING_PAGE_FEATURE = "page_feature";
    public static final String ONBOARDING_PAGE_LOCATION = "page_location";
    public static final String ONBOARDING_PAGE_NOTIFICATIONS = "page_notifications";
    public static final String ONBOARDING_PAGE_APPLICATIONS = "page_applications";
    public static final String ONBOARDING_PAGE_COMPLETE = "page_complete";
    public static final String ONBOARDING_PAGE_COMPLETE_ERROR = "page_complete_error";

    // Reply values
    public static final String REPLY_BLOCKED = "blocked";
    public static final String REPLY_BLOCKED_SENT_BEFORE = "blocked_sent_before";

    // Reply type
    public static final String REPLY_TYPE_SIGNAL = "signal";
    public static final String REPLY_TYPE_WHATSAPP4B = "whatsapp4b";
    public static final String REPLY_TYPE_WHATSAPP = "whatsapp";
    public static final String REPLY_TYPE_GMAIL = "gmail";
    public static final String REPLY_TYPE_PHONE = "phone";
    public static final String REPLY_TYPE_SMS = "sms";
    public static final String REPLY_TYPE_FACEBOOK_MESSENGER = "facebook_messenger";
    public static final String REPLY_TYPE_TELEGRAM = "telegram";

    /**
     * Filled on first use inside LogEvent and reused afterwards; Start and Stop call getInstance
     * directly instead of using this field.
     */
    static FirebaseAnalytics analytics;

    /**
     * Collection is enabled before the do_not_track=false setting event is logged, so that event
     * is sent with collection on. LogEvent still drops it if the stored preference is true at call
     * time.
     */
    public static void Start() {
        FirebaseAnalytics.getInstance(App.Companion.getApp()).setAnalyticsCollectionEnabled(true);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, SETTING_DO_NOT_TRACK);
        bundle.putString(FirebaseAnalytics.Param.VALUE, "false");
        LogEvent(EVENT_SETTING, bundle);
    }

    /**
     * The do_not_track=true event is logged while collection is still enabled; disabling first
     * would leave this last event uncollected. It is still subject to the preference check in
     * LogEvent.
     */
    public static void Stop() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, SETTING_DO_NOT_TRACK);
        bundle.putString(FirebaseAnalytics.Param.VALUE, "true");
        LogEvent(EVENT_SETTING, bundle);

        FirebaseAnalytics.getInstance(App.Companion.getApp()).setAnalyticsCollectionEnabled(false);
    }

    /**
     * Uses Firebase's predefined app_open event name rather than a custom one, with an empty
     * parameter Bundle.
     */
    public static void AppOpenEvent() {
        LogEvent(FirebaseAnalytics.Event.APP_OPEN);
    }

    public static void AppCloseEvent() {
        LogEvent(EVENT_APP_CLOSE);
    }

    public static void DrawerOpenEvent() {
        LogEvent(EVENT_DRAWER_OPEN);
    }

    public static void FeedbackCancelEvent() {
        LogEvent(EVENT_FEEDBACK_CANCEL);
    }

    public static void FeedbackSentEvent() {
        LogEvent(EVENT_FEEDBACK_SENT);
    }

    /**
     * Passing null means the reply event carries only ITEM_ID and no VALUE parameter.
     */
    public static void ReplyEvent(String replyType) {
        ReplyEvent(replyType, null);
    }

    /**
     * For example, ReplyEvent("sms", "blocked") logs "reply" with item_id=sms and value=blocked,
     * and ReplyEvent("sms") logs item_id=sms alone.
     */
    public static void ReplyEvent(String replyType, String result) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, replyType);
        if (result != null) {
            bundle.putString(FirebaseAnalytics.Param.VALUE, result);
        }
        LogEvent(EVENT_REPLY, bundle);
    }

    /**
     * Screens are logged as Firebase select_content events. For example, "home" gives
     * content_type=screen and item_id=home.
     */
    public static void ScreenOpenEvent(String screen) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, CONTENT_TYPE_SCREEN);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, screen);
        LogEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Shares the "setting" event name with Start and Stop, so opt-out changes and ordinary setting
     * changes appear as the same event type.
     */
    public static void SettingChangeEvent(String item, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, item);
        bundle.putString(FirebaseAnalytics.Param.VALUE, value);
        LogEvent(EVENT_SETTING, bundle);
    }

    public static void OnboardingShowEvent() {
        OnboardingEvent(ONBOARDING_SHOW);
    }

    public static void OnboardingSkipEvent() {
        OnboardingEvent(ONBOARDING_SKIP);
    }

    /**
     * Any string is accepted and logged as the onboarding item id; the ONBOARDING_PAGE_* constants
     * are the intended inputs.
     */
    public static void OnboardingPageEvent(String page) {
        OnboardingEvent(page);
    }

    /**
     * Shared builder for the three onboarding helpers: one "onboarding" event whose ITEM_ID tells
     * show, skip and the pages apart.
     */
    static void OnboardingEvent(String item) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, item);
        LogEvent(EVENT_ONBOARDING, bundle);
    }


    /**
     * A parameterless event; the two-argument overload swaps the null for an empty Bundle.
     */
    public static void LogEvent(String event) {
        LogEvent(event, null);
    }

    /**
     * Every helper in this class ends here, so the opt-out check below covers all events,
     * including the ones Start and Stop log.
     */
    public static void LogEvent(String event, Bundle bundle) {
        SharedPreferences sharedPreferences = App.Companion.getApp().getSharedPreferences(SCREEN_PRIVACY, Context.MODE_PRIVATE);
        // If no preferences object is returned, the check is skipped and the event is logged. A
        // missing key defaults to false, so tracking is on until do_not_track is stored as true.
        if (sharedPreferences != null) {
            boolean doNotTrack = sharedPreferences.getBoolean(SETTING_DO_NOT_TRACK, false);
            if (doNotTrack) {
                // the user opted out of analytics tracking
                return;
            }
        }

        // The instance is fetched once with the application context and then kept in the static
        // field for later calls.
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(App.Companion.getApp());
        }

        // Ensures logEvent always receives a non-null Bundle; events without parameters are sent
        // with an empty one.
        if (bundle == null) {
            bundle = new Bundle();
        }

        analytics.logEvent(event, bundle);
    }
}
