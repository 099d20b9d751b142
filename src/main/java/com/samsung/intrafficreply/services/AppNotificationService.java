/*
 * Posts and cancels the app's status-bar notifications for trip status, error notices and one info
 * notice. Requests arrive either as queued work, whose intent carries an action extra and a type
 * extra, or through the static Show, Hide and HideAll calls, and both routes meet in OnAction.
 * Show requests go to ShowNotificationForType, which turns the type into text, icons and tap
 * targets and hands them to ShowNotification, ShowErrorNotification or ShowInfoNotification. Hide
 * requests go to HideNotificationForType. Each builder registers its own channel on Android O and
 * later before posting under its id.
 */
package com.samsung.intrafficreply.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.samsung.intrafficreply.App;
import com.samsung.intrafficreply.R;
import com.samsung.intrafficreply.activities.Applications;
import com.samsung.intrafficreply.activities.Home;
import com.samsung.intrafficreply.constants.JobID;
import com.samsung.intrafficreply.constants.NotificationID;
import com.samsung.intrafficreply.constants.NotificationOffset;
import com.samsung.intrafficreply.receivers.TripServiceReceiver;
import com.samsung.intrafficreply.utils.LocaleUtil;

/**
 * Shows and hides the app's notifications. Trip status shares one id, NotificationID.MAIN; each
 * error type uses NotificationID.ERROR plus its NotificationOffset; the info notice uses
 * NotificationID.INFO plus its offset.
 */
public class AppNotificationService extends JobIntentService {

    static final String RECEIVE_FILTER = AppNotificationService.class.getName();

    /**
     * Key for the action extra read in onHandleWork. Its value must be one of the ACTION_ strings
     * below, because OnAction ignores any other value.
     */
    public static final String EXTRA_ACTION = "exra_action";
    public static final String ACTION_HIDE = "hide";
    public static final String ACTION_SHOW = "show";
    /**
     * Cancels only the trip status notification, because HideAllNotifications hides a single trip
     * type.
     */
    public static final String ACTION_HIDE_ALL = "hide_all";

    /**
     * Key for the type extra. Show and hide need it, and OnAction returns when it is missing;
     * hide_all ignores it.
     */
    public static final String EXTRA_TYPE = "extra_type";

    /**
     * Showing any trip state replaces whichever trip state is currently visible, since they all
     * post into one slot.
     */
    public static final String TYPE_TRIP_START = "type_trip_start";
    public static final String TYPE_TRIP_RESUME = "type_trip_resume";
    public static final String TYPE_TRIP_PAUSE = "type_trip_pause";
    public static final String TYPE_TRIP_COMPLETE = "type_trip_complete";

    /**
     * Each error type gets its own id, so several can be visible at once, and each one is hidden
     * by its own type.
     */
    public static final String TYPE_ERROR_BLUETOOTH_ADAPTER = "type_error_bluetooth_adapter";
    public static final String TYPE_ERROR_PERMISSION_PHONE = "type_error_permission_phone";
    public static final String TYPE_ERROR_PERMISSION_PHONE_SMS = "type_error_permission_phone_sms";
    public static final String TYPE_ERROR_PERMISSION_SMS = "type_error_permission_sms";
    public static final String TYPE_ERROR_APPLICATIONS = "type_error_applications";
    public static final String TYPE_ERROR_PERMISSION_LOCATION = "type_error_permission_location";
    public static final String TYPE_ERROR_PERMISSION_NOTIFICATION =
        "type_error_permission_notification";
    /**
     * Info notice type, posted on its own channel and id base, apart from the trip and error
     * notices.
     */
    public static final String TYPE_INFO_FIX_PERMISSIONS = "type_info_fix_permissions";


    public static void enqueueWork(Context context, Intent work) {
        // JobIntentService queues this work under the job id, which must stay the same for every
        // enqueue of this class.
        enqueueWork(context, AppNotificationService.class, JobID.APP_NOTIFICATION_SERVICE, work);
    }

    /**
     * Runs work queued by enqueueWork on the service's worker thread. An intent with no action
     * extra is dropped without effect, while a missing type is left for OnAction to judge.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getStringExtra(EXTRA_ACTION);
        String type = intent.getStringExtra(EXTRA_TYPE);

        if (action == null) {
            return;
        }
        OnAction(action, type);
    }

    /**
     * Shared dispatcher for queued work and the static calls. Callers must pass a non-null action,
     * since switching on a null String throws. Unknown actions match no case and do nothing. For
     * example, ("show", "type_trip_pause") reaches ShowNotificationForType, while ("hide", null)
     * returns at once.
     */
    static void OnAction(String action, String type) {
        switch (action) {
            case ACTION_SHOW:
                if (type == null) {
                    return;
                }
                ShowNotificationForType(type);
                break;
            case ACTION_HIDE_ALL:
                HideAllNotifications();
                break;
            case ACTION_HIDE:
                if (type == null) {
                    return;
                }
                HideNotificationForType(type);
                break;
        }
    }

    /**
     * Runs synchronously on the caller's thread, unlike enqueueWork, which hands the same request
     * to the service.
     */
    public static void Show(String type) {
        OnAction(ACTION_SHOW, type);
    }

    public static void Hide(String type) {
        OnAction(ACTION_HIDE, type);
    }

    public static void HideAll() {
        OnAction(ACTION_HIDE_ALL, null);
    }

    static void ShowNotificationForType(String type) {
        // Trip status notifications are hidden when the user disabled the status display
        boolean running =
            type.equals(TYPE_TRIP_START) || type.equals(TYPE_TRIP_PAUSE) ||
                type.equals(TYPE_TRIP_RESUME) || type.equals(TYPE_TRIP_COMPLETE);
        // Only trip types can be suppressed. With getShowStatus() false, a trip type sets running
        // to true, and the trip notification is cancelled instead of posted; error and info types
        // ignore the setting.
        running = running && !App.Companion.getApp().getShowStatus();

        if (running) {
            // HideAll goes back through OnAction, which here cancels only the trip status id.
            HideAll();
            return;
        }

        String title;
        String statusBody = null;
        int icon;
        int sound;
        // -1 means no accent colour. Only the pre-N trip branches set a real colour, and
        // ShowNotification skips setColor when it sees -1.
        int bgColor = -1;
        NotificationCompat.Action quickAction = null;
        String localizedQuickAction = null;
        // Every trip case and the default case assign ongoing before use; error and info cases
        // return before they would need it.
        boolean ongoing;
        PendingIntent intent;

        // Default title. On Android N and later each trip state overwrites it with its state text;
        // older versions keep it and put that text in the body instead.
        title = LocaleUtil.getContext().getString(R.string.notification_title);
        long when = System.currentTimeMillis();
        // Default tap target for trip status notifications; it opens Home on every tap.
        intent = PendingIntent
            .getActivity(App.Companion.getApp(), NotificationID.MAIN, new Intent(App.Companion.getApp(), Home.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Error and info cases post their own notification and return, so only trip types and
        // unrecognized types reach ShowNotification. An unrecognized type falls to default and
        // posts the plain title as an ongoing notification under the trip status id.
        switch (type) {
            case TYPE_ERROR_BLUETOOTH_ADAPTER: {
                // Tapping the Bluetooth error opens the system Bluetooth settings screen.
                // ShowErrorNotification makes this the tap target because no button title is
                // passed.
                PendingIntent actionIntent = PendingIntent.getActivity(App.Companion.getApp(),
                        NotificationID.MAIN, new Intent(Settings.ACTION_BLUETOOTH_SETTINGS),
                        PendingIntent.FLAG_UPDATE_CURRENT);

                String actionTitle = LocaleUtil.getContext().getString(R.string.notification_error_bluetooth_title);
                String actionDescription =
                    LocaleUtil.getContext().getString(R.string.notification_error_bluetooth_message);
                // The final argument is the offset added to NotificationID.ERROR for the
                // notification id, and it must match the cancel in HideNotificationForType.
                ShowErrorNotification(actionTitle, actionDescription, null, actionIntent, null, null,
                    NotificationOffset.ERROR_BLUETOOTH_ADAPTER);
                return;
            }
            case TYPE_ERROR_PERMISSION_PHONE: {
                // The phone, phone-plus-SMS and SMS errors build equal intents with the same
                // request code, so they share one PendingIntent that opens Applications.
                // FLAG_UPDATE_CURRENT only refreshes its extras, and these intents carry none.
                PendingIntent actionIntent = PendingIntent.getActivity(App.Companion.getApp(),
                        NotificationID.MAIN, new Intent(App.Companion.getApp(), Applications.class),
                        PendingIntent.FLAG_UPDATE_CURRENT);

                String actionTitle = LocaleUtil.getContext().getString(R.string.notification_error_permission_phone_title);
                String actionDescription =
                    LocaleUtil.getContext().getString(R.string.notification_error_permission_phone_message);
                ShowErrorNotification(actionTitle, actionDescription, null, actionIntent, null, null,
                    NotificationOffset.ERROR_PHONE);
                return;
            }
            case TYPE_ERROR_PERMISSION_PHONE_SMS: {
                PendingIntent actionIntent = PendingIntent.getActivity(App.Companion.getApp(),
                        NotificationID.MAIN, new Intent(App.Companion.getApp(), Applications.class),
                        PendingIntent.FLAG_UPDATE_CURRENT);

                String actionTitle = LocaleUtil.getContext().getString(R.string.notification_error_permission_phone_sms_title);
                String actionDescription =
                    LocaleUtil.getContext().getString(R.string.notification_error_permission_phone_sms_message);
                ShowErrorNotification(actionTitle, actionDescription, null, actionIntent, null, null,
                    NotificationOffset.ERROR_PHONE_SMS);
                return;
            }
            case TYPE_ERROR_PERMISSION_SMS: {
                PendingIntent actionIntent = PendingIntent.getActivity(App.Companion.getApp(),
                        NotificationID.MAIN, new Intent(App.Companion.getApp(), Applications.class),
                        PendingIntent.FLAG_UPDATE_CURRENT);

                String actionTitle = LocaleUtil.getContext().getString(R.string.notification_error_permission_sms_title);
                String actionDescription =
                    LocaleUtil.getContext().getString(R.string.notification_error_permission_sms_message);
                ShowErrorNotification(actionTitle, actionDescription, null, actionIntent, null, null,
                    NotificationOffset.ERROR_SMS);
                return;
            }
            case TYPE_ERROR_APPLICATIONS: {
                // The applications, location and notification-permission errors send the user to
                // Home. Their intents are equal to each other and to the default trip tap target
                // and use the same request code, so all of them resolve to one PendingIntent.
                PendingIntent actionIntent = PendingIntent.getActivity(App.Companion.getApp(),
                        NotificationID.MAIN, new Intent(App.Companion.getApp(), Home.class),
                        PendingIntent.FLAG_UPDATE_CURRENT);

                String actionTitle = LocaleUtil.getContext().getString(R.string.notification_error_applications_title);
                String actionDescription = LocaleUtil.getContext().getString(R.string.notification_error_applications_message);
                ShowErrorNotification(actionTitle, actionDescription, null, actionIntent, null, null,
                    NotificationOffset.ERROR_APPLICATIONS);
                return;
            }
            case TYPE_ERROR_PERMISSION_LOCATION: {
                PendingIntent actionIntent = PendingIntent.getActivity(App.Companion.getApp(),
                        NotificationID.MAIN, new Intent(App.Companion.getApp(), Home.class),
                        PendingIntent.FLAG_UPDATE_CURRENT);

                String actionTitle =
                    LocaleUtil.getContext().getString(R.string.notification_error_permission_location_title);
                String actionDescription =
                    LocaleUtil.getContext().getString(R.string.notification_error_permission_location_message);
                ShowErrorNotification(actionTitle, actionDescription, null, actionIntent, null, null,
                    NotificationOffset.ERROR_LOCATION);
                return;
            }
            case TYPE_ERROR_PERMISSION_NOTIFICATION: {
                PendingIntent actionIntent = PendingIntent.getActivity(App.Companion.getApp(),
                        NotificationID.MAIN, new Intent(App.Companion.getApp(), Home.class),
                        PendingIntent.FLAG_UPDATE_CURRENT);

                String actionTitle =
                    LocaleUtil.getContext().getString(R.string.notification_error_permission_notification_title);
                String actionDescription =
                    LocaleUtil.getContext().getString(R.string.notification_error_permission_notification_message);
                ShowErrorNotification(actionTitle, actionDescription, null, actionIntent, null, null,
                    NotificationOffset.ERROR_NOTIFICATION);
                return;
            }
            case TYPE_INFO_FIX_PERMISSIONS: {
                PendingIntent actionIntent = PendingIntent.getActivity(App.Companion.getApp(),
                        NotificationID.INFO, new Intent(App.Companion.getApp(), Home.class),
                        PendingIntent.FLAG_UPDATE_CURRENT);

                String actionTitle =
                    LocaleUtil.getContext().getString(R.string.notification_info_fix_permission_title);
                String actionDescription =
                    LocaleUtil.getContext().getString(R.string.notification_info_fix_permission_message);
                // The info notice has no case in HideNotificationForType, so Hide and HideAll
                // never remove it.
                ShowInfoNotification(actionTitle, actionDescription, null, actionIntent, null, null,
                    NotificationOffset.INFO_FIX_PERMISSIONS);
                return;
            }

            // Active trip: ongoing keeps it from being swiped away, and the button pauses the
            // trip. Before Android N the state text becomes the body and gets an accent colour;
            // from N on it replaces the title and there is no body.
            case TYPE_TRIP_START:
                ongoing = true;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    statusBody = LocaleUtil.getContext().getString(R.string.notification_body_active);
                    bgColor = ContextCompat.getColor(App.Companion.getApp(), R.color.notification_bg_on);
                } else {
                    title = LocaleUtil.getContext().getString(R.string.notification_body_active);
                }
                icon = R.drawable.ic_notification;
                sound = R.raw.trip_start;
                Intent actionIntent;
                PendingIntent pauseIntent;
                String actionStatus;
                actionIntent = new Intent(App.Companion.getApp(), TripServiceReceiver.class);
                actionIntent.putExtra("extra_action", "trip_pause");
                actionIntent.putExtra("extra_forced", true);
                // Start, pause and resume all build broadcasts to TripServiceReceiver with request
                // code 0 that differ only in extras, so they resolve to one PendingIntent.
                // FLAG_UPDATE_CURRENT rewrites its extras, so the button always sends the action
                // of the most recent show, here trip_pause with extra_forced true.
                pauseIntent = PendingIntent
                    .getBroadcast(App.Companion.getApp(), 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                actionStatus = LocaleUtil.getContext().getString(R.string.notification_action_active);
                quickAction = new NotificationCompat.Action.Builder(R.drawable.ic_pause, actionStatus, pauseIntent)
                    .build();
                localizedQuickAction = LocaleUtil.getContext().getString(R.string.button_pause_off);
                break;

            // Paused trip: not ongoing, so the user can dismiss it. Sound is -1, and the
            // play-arrow button broadcasts trip_resume through the same PendingIntent as above.
            case TYPE_TRIP_PAUSE:
                ongoing = false;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    statusBody = LocaleUtil.getContext().getString(R.string.notification_body_paused);
                    bgColor = ContextCompat.getColor(App.Companion.getApp(), R.color.notification_bg_paused);
                } else {
                    title = LocaleUtil.getContext().getString(R.string.notification_body_paused);
                }
                icon = R.drawable.ic_notification_complete;
                sound = -1;
                actionIntent = new Intent(App.Companion.getApp(), TripServiceReceiver.class);
                actionIntent.putExtra("extra_action", "trip_resume");
                actionIntent.putExtra("extra_forced", true);
                pauseIntent = PendingIntent
                    .getBroadcast(App.Companion.getApp(), 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                actionStatus = LocaleUtil.getContext().getString(R.string.notification_action_paused);
                quickAction = new NotificationCompat.Action.Builder(R.drawable.ic_play_arrow, actionStatus, pauseIntent)
                    .build();
                localizedQuickAction = LocaleUtil.getContext().getString(R.string.button_pause_on);
                break;

            // Resumed trip matches start in text, colour, icon and pause button. It differs only
            // in setting sound to -1 instead of trip_start.
            case TYPE_TRIP_RESUME:
                ongoing = true;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    statusBody = LocaleUtil.getContext().getString(R.string.notification_body_active);
                    bgColor = ContextCompat.getColor(App.Companion.getApp(), R.color.notification_bg_on);
                } else {
                    title = LocaleUtil.getContext().getString(R.string.notification_body_active);
                }
                sound = -1;
                icon = R.drawable.ic_notification;
                actionIntent = new Intent(App.Companion.getApp(), TripServiceReceiver.class);
                actionIntent.putExtra("extra_action", "trip_pause");
                actionIntent.putExtra("extra_forced", true);
                pauseIntent = PendingIntent
                    .getBroadcast(App.Companion.getApp(), 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                actionStatus = LocaleUtil.getContext().getString(R.string.notification_action_active);
                quickAction = new NotificationCompat.Action.Builder(R.drawable.ic_pause, actionStatus, pauseIntent)
                    .build();
                localizedQuickAction = LocaleUtil.getContext().getString(R.string.button_pause_off);
                break;

            // Completed trip: dismissible, with no button because quickAction stays null, and
            // sound set to trip_complete.
            case TYPE_TRIP_COMPLETE:
                ongoing = false;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    statusBody = LocaleUtil.getContext().getString(R.string.notification_body_stopped);
                    bgColor = ContextCompat.getColor(App.Companion.getApp(), R.color.notification_bg_off);
                } else {
                    title = LocaleUtil.getContext().getString(R.string.notification_body_stopped);
                }
                sound = R.raw.trip_complete;
                icon = R.drawable.ic_notification_complete;
                break;

            default:
                ongoing = true;
                sound = -1;
                icon = R.drawable.ic_notification;
                break;
        }

        // Trip states and unrecognized types all post through here under the same id, each
        // replacing the last.
        ShowNotification(
            title, statusBody, icon, sound, localizedQuickAction, quickAction, intent, ongoing,
                bgColor);
    }

    static void HideNotificationForType(String type) {
        NotificationManager notMan =
            (NotificationManager) App.Companion.getApp().getSystemService(Context.NOTIFICATION_SERVICE);
        // A type with no case here, such as an unrecognized string, cancels nothing.
        switch (type) {
            case TYPE_TRIP_START:
            case TYPE_TRIP_PAUSE:
            case TYPE_TRIP_RESUME:
            case TYPE_TRIP_COMPLETE:
                // All four trip states share the id NotificationID.MAIN used by ShowNotification,
                // so cancelling any one removes the current trip status.
                notMan.cancel(NotificationID.MAIN);
                break;
            case TYPE_ERROR_BLUETOOTH_ADAPTER:
                notMan.cancel(NotificationID.ERROR + NotificationOffset.ERROR_BLUETOOTH_ADAPTER);
                break;
            case TYPE_ERROR_PERMISSION_PHONE:
                notMan.cancel(NotificationID.ERROR + NotificationOffset.ERROR_PHONE);
                break;
            case TYPE_ERROR_PERMISSION_PHONE_SMS:
                notMan.cancel(NotificationID.ERROR + NotificationOffset.ERROR_PHONE_SMS);
                break;
            case TYPE_ERROR_PERMISSION_SMS:
                notMan.cancel(NotificationID.ERROR + NotificationOffset.ERROR_SMS);
                break;
            case TYPE_ERROR_APPLICATIONS:
                notMan.cancel(NotificationID.ERROR + NotificationOffset.ERROR_APPLICATIONS);
                break;
            case TYPE_ERROR_PERMISSION_LOCATION:
                notMan.cancel(NotificationID.ERROR + NotificationOffset.ERROR_LOCATION);
                break;
            case TYPE_ERROR_PERMISSION_NOTIFICATION:
                notMan.cancel(NotificationID.ERROR + NotificationOffset.ERROR_NOTIFICATION);
                break;
        }
    }

    /**
     * Passing one trip type cancels only NotificationID.MAIN. Error notices stay until they are
     * hidden by their own type or tapped, since every error case makes tapping auto-cancel them.
     */
    static void HideAllNotifications() {
        HideNotificationForType(TYPE_TRIP_START);
    }

    /**
     * Builds the trip status notification. setAutoCancel(false) keeps it in place after a tap
     * opens the content intent, and setLocalOnly keeps it off bridged devices such as watches.
     */
    static void ShowNotification(
        String title,
        String body,
        int icon,
        int sound,
        String buttonTitle,
        NotificationCompat.Action button,
        PendingIntent intent,
        boolean onGoing,
        int bgColor) {
        // The channel id starts null and is set below only on Android O and later; older versions
        // rely on the builder's priority instead.
        NotificationCompat.Builder notif =
            new NotificationCompat.Builder(App.Companion.getApp(), (String) null)
                .setGroup("intraffic_replies")
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentTitle(title)
                .setAutoCancel(false)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(icon)
                .setContentIntent(intent)
                .setOngoing(onGoing)
                .setCategory("service")
                .setLocalOnly(true);

        if (bgColor != -1) {
            notif.setColor(bgColor);
        }

        // The body is null on Android N and later, where the state text is the title, so those
        // notifications show a title only.
        if (body != null) {
            notif.setContentText(body);
        }

        // Completed and unrecognized types pass no button.
        if (button != null) {
            notif.addAction(button);
        }
        NotificationManager notMan =
            (NotificationManager) App.Companion.getApp().getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs on every post. Re-creating a channel with an existing id keeps the user's settings
        // and importance but refreshes its name and description from the LocaleUtil strings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = LocaleUtil.getContext().getString(R.string.notification_channel_status_name);
            String description = LocaleUtil.getContext().getString(R.string.notification_channel_status_description);
            int importance = NotificationManager.IMPORTANCE_LOW;
            // This id must match the setChannelId call below; on Android O and later a
            // notification posted to an unregistered channel is not shown.
            NotificationChannel mChannel = new NotificationChannel("itr_updates", name, importance);
            mChannel.setDescription(description);
            mChannel.setShowBadge(false);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            notMan.createNotificationChannel(mChannel);
            notif.setChannelId("itr_updates");
        }
        notMan.notify(NotificationID.MAIN, notif.build());
    }

    /**
     * Cancels the same id as hiding any trip type.
     */
    static void HideNotification() {
        NotificationManager notMan =
            (NotificationManager) App.Companion.getApp().getSystemService(Context.NOTIFICATION_SERVICE);
        notMan.cancel(NotificationID.MAIN);
    }

    /**
     * Posts one error notice under NotificationID.ERROR + code, where code is the type's
     * NotificationOffset. A button title with an intent adds an action button; an empty title with
     * an intent makes that intent the tap target instead. The second title and intent pair can
     * only add a second button.
     */
    static void ShowErrorNotification(
        String title,
        String body,
        String buttonTitle,
        PendingIntent intent,
        String buttonTitle2,
        PendingIntent intent2,
        int code) {
        NotificationManager notMan =
            (NotificationManager) App.Companion.getApp().getSystemService(Context.NOTIFICATION_SERVICE);

        // BigTextStyle shows the full body when the notice is expanded; setContentText below shows
        // it collapsed to one line.
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(body);

        NotificationCompat.Builder notif = new NotificationCompat.Builder(App.Companion.getApp())
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(false)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setSmallIcon(R.drawable.ic_warning)
            .setOngoing(false)
            .setCategory("service")
            .setStyle(style)
            .setLocalOnly(true);
        // Error notices use their own channel, so users can silence them separately from trip
        // status.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = LocaleUtil.getContext().getString(R.string.notification_channel_error_name);
            String description = LocaleUtil.getContext().getString(R.string.notification_channel_error_description);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("itr_error", name, importance);
            mChannel.setDescription(description);
            mChannel.setShowBadge(false);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            notMan.createNotificationChannel(mChannel);
            notif.setChannelId("itr_error");
        }
        // Every error case in ShowNotificationForType passes a null title with an intent, so this
        // branch runs: tapping opens the intent, and auto-cancel removes the notice. With a null
        // intent the notice has no tap target and stays until it is cancelled by type.
        if (TextUtils.isEmpty(buttonTitle) && intent != null) {
            notif.setAutoCancel(true);
            notif.setContentIntent(intent);
        }

        // A non-empty title turns the intent into a button instead, which leaves the body itself
        // without a tap target.
        if (!TextUtils.isEmpty(buttonTitle) && intent != null) {

            NotificationCompat.Action.Builder action =
                new NotificationCompat.Action.Builder(R.drawable.navigation_empty_icon, buttonTitle, intent);
            notif.addAction(action.build());
        }

        if (!TextUtils.isEmpty(buttonTitle2) && intent2 != null) {

            NotificationCompat.Action.Builder action =
                new NotificationCompat.Action.Builder(R.drawable.navigation_empty_icon, buttonTitle2, intent2);
            notif.addAction(action.build());
        }
        // Posting again with the same code replaces the existing notice of that type rather than
        // adding a second one.
        notMan.notify(NotificationID.ERROR + code, notif.build());
    }

    /**
     * Works like ShowErrorNotification, except that it uses the info channel and the id base
     * NotificationID.INFO + code.
     */
    static void ShowInfoNotification(
        String title,
        String body,
        String buttonTitle,
        PendingIntent intent,
        String buttonTitle2,
        PendingIntent intent2,
        int code) {
        NotificationManager notMan =
            (NotificationManager) App.Companion.getApp().getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(body);

        NotificationCompat.Builder notif = new NotificationCompat.Builder(App.Companion.getApp())
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(false)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setSmallIcon(R.drawable.ic_warning)
            .setOngoing(false)
            .setCategory("service")
            .setStyle(style)
            .setLocalOnly(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = LocaleUtil.getContext().getString(R.string.notification_channel_info_name);
            String description = LocaleUtil.getContext().getString(R.string.notification_channel_info_description);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("itr_info", name, importance);
            mChannel.setDescription(description);
            mChannel.setShowBadge(false);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            notMan.createNotificationChannel(mChannel);
            notif.setChannelId("itr_info");
        }
            // The info case passes a null title with the Home intent, so tapping opens Home and
            // dismisses the notice.
            if (TextUtils.isEmpty(buttonTitle) && intent != null) {
                notif.setAutoCancel(true);
                notif.setContentIntent(intent);
            }

            if (!TextUtils.isEmpty(buttonTitle) && intent != null) {

                NotificationCompat.Action.Builder action =
                    new NotificationCompat.Action.Builder(R.drawable.navigation_empty_icon, buttonTitle, intent);
                notif.addAction(action.build());
            }

            if (!TextUtils.isEmpty(buttonTitle2) && intent2 != null) {

                NotificationCompat.Action.Builder action =
                    new NotificationCompat.Action.Builder(R.drawable.navigation_empty_icon, buttonTitle2, intent2);
                notif.addAction(action.build());
            }

            // This offset must not overlap NotificationID.MAIN or the error range, or one
            // notification would replace another.
            notMan.notify(NotificationID.INFO + code, notif.build());
    }

}
