/*
 * Shows and edits the reply settings: reply language, three notification toggles, automatic
 * replies and the two autostart triggers (paired Bluetooth devices and chosen Wi-Fi networks).
 * onCreate copies the saved values from App into the fields, builds each section from them and
 * attaches the listeners. onResume rebuilds the autostart section, because the device and network
 * screens it opens change the saved sets while this screen is hidden. The autostart boxes mirror
 * TripService's trigger list, which is rebuilt from the "settings" preferences each time. Each
 * listener change is committed at once, and on stop the current values are sent as analytics
 * events.
 */
package com.samsung.intrafficreply.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.samsung.intrafficreply.App;
import com.samsung.intrafficreply.R;
import com.samsung.intrafficreply.receivers.AwarenessFenceReceiver;
import com.samsung.intrafficreply.receivers.BluetoothReceiver;
import com.samsung.intrafficreply.services.TripService;
import com.samsung.intrafficreply.utils.AnalyticsUtil;
import com.samsung.intrafficreply.utils.LocaleUtil;
import com.samsung.intrafficreply.utils.RepliesUtil;
import com.samsung.intrafficreply.utils.WifiHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Uses toolbar, selectedLanguage, updateLocale and RestoreLanguage, which it inherits rather than
 * declares.
 */
public class Settings extends AbstractBackNavigation {

    private static final String TAG = Settings.class.getSimpleName();

    TextView languageHeader;
    TextView notificationsHeader;
    TextView repliesHeader;

    RadioGroup radioGroup;

    CheckBox autostartBluetoothCheckBox;
    CheckBox autostartWifiCheckBox;
    CheckBox autoreplyCheckBox;

    RadioButton radioButtonFr;
    RadioButton radioButtonNl;

    CheckBox muteAudioCheckbox;
    CheckBox showStatusCheckbox;
    CheckBox playSoundsCheckbox;


    /**
     * Defaults used only until RestoreSettings overwrites them in onCreate; the listeners keep
     * them in step with the checkboxes so WriteAnalytics reports what the screen shows.
     */
    boolean muteAudio = true;
    boolean showStatus = true;
    boolean playSounds = true;
    boolean autoreply = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.settings);
        super.onCreate(savedInstanceState);

        // Must run before the Setup methods, because they read these fields to set the initial
        // check states.
        RestoreSettings();

        SetupNotificationsUI();
        SetupAutoreplyUI();
        SetupLanguageUI();
        SetupAutostartMethodUI();

        RestoreLanguage();

        AnalyticsUtil.ScreenOpenEvent("settings");
    }

    @Override
    protected void onResume() {
        // Runs on every return, since after the Bluetooth or Wi-Fi screen the saved device and
        // network sets may differ from what the boxes show.
        SetupAutostartMethodUI();
        RestoreLanguage();
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Sends the final values once per stop, not once per toggle.
        WriteAnalytics();

        super.onStop();
    }

    void SetupLanguageUI() {
        languageHeader = findViewById(R.id.settings_language_header);
        radioGroup = findViewById(R.id.setting_languages);
        radioButtonFr = radioGroup.findViewById(R.id.setting_language_fr);
        radioButtonNl = radioGroup.findViewById(R.id.setting_language_nl);

        // With no stored choice, one is derived from the device locale: "nl-BE" or "nl-NL" checks
        // Dutch and applies "nl-NL"; "fr-BE", "fr-FR" or "fr-NL" checks French and applies
        // "fr-FR"; any other tag, such as "en-US", leaves both buttons off and the locale
        // unchanged. The listener is attached only at the end, so none of these check calls saves
        // a choice or clears the reply stack.
        if(selectedLanguage == null) {
            Locale locale = Locale.getDefault();
            // The tag is lower-cased so that mixed-case forms such as "nl-BE" match the lower-case
            // labels.
            switch(locale.toLanguageTag().toLowerCase()) {
                case "nl-be":
                case "nl-nl": {
                    radioGroup.check(R.id.setting_language_nl);
                    updateLocale("nl-NL");
                    break;
                }
                case "fr-be":
                case "fr-fr":
                case "fr-nl": {
                    radioGroup.check(R.id.setting_language_fr);
                    updateLocale("fr-FR");
                    break;
                }
                default: {
                    radioGroup.clearCheck();
                    break;
                }
            }
        }
        else {
            // Stored tags are compared case-sensitively, so they must be in the exact form the
            // language listener writes, e.g. "fr-BE".
            switch(selectedLanguage) {
                case "nl-BE":
                case "nl-NL": {
                    radioGroup.check(R.id.setting_language_nl);
                    break;
                }
                case "fr-BE":
                case "fr-FR":
                case "fr-NL": {
                    radioGroup.check(R.id.setting_language_fr);
                    break;
                }
                default: {
                    radioGroup.clearCheck();
                    break;
                }
            }
        }

        // Attached last so the programmatic check and clearCheck calls above do not fire it.
        radioGroup.setOnCheckedChangeListener(onLanguageChangeListener);
    }

    void SetupNotificationsUI() {
        notificationsHeader = findViewById(R.id.settings_notifications_header);

        muteAudioCheckbox = findViewById(R.id.setting_mute_audio);
        showStatusCheckbox = findViewById(R.id.setting_show_status);
        playSoundsCheckbox = findViewById(R.id.setting_play_sounds);

        muteAudioCheckbox.setChecked(muteAudio);
        showStatusCheckbox.setChecked(showStatus);
        playSoundsCheckbox.setChecked(playSounds);

        // The listeners are set after setChecked, so restoring the saved states writes nothing.
        muteAudioCheckbox.setOnCheckedChangeListener(onCheckedChangeListener);
        showStatusCheckbox.setOnCheckedChangeListener(onCheckedChangeListener);
        playSoundsCheckbox.setOnCheckedChangeListener(onCheckedChangeListener);

    }

    void SetupAutoreplyUI() {
        repliesHeader = findViewById(R.id.settings_replies_header);

        autoreplyCheckBox = findViewById(R.id.setting_autoreply);
        autoreplyCheckBox.setChecked(autoreply);

        autoreplyCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    /**
     * Looked up again on each call because onResume reruns it; the actual state is set by
     * CheckBluetoothAndWifiRequest.
     */
    void SetupAutostartMethodUI() {

        autostartBluetoothCheckBox = findViewById(R.id.setting_autostart_bluetooth);
        autostartWifiCheckBox = findViewById(R.id.setting_autostart_wifi);

        CheckBluetoothAndWifiRequest();
    }

    @Override
    protected void updateUILanguage() {
        super.updateUILanguage();

        toolbar.setTitle(LocaleUtil.getContext().getString(R.string.section_settings));

        languageHeader.setText(LocaleUtil.getContext().getString(R.string.settings_reply_language_header));
        notificationsHeader.setText(LocaleUtil.getContext().getString(R.string.settings_notifications_header));
        repliesHeader.setText(LocaleUtil.getContext().getString(R.string.settings_replies_header));

        radioButtonFr.setText(LocaleUtil.getContext().getString(R.string.label_language_fr));
        radioButtonNl.setText(LocaleUtil.getContext().getString(R.string.label_language_nl));

        muteAudioCheckbox.setText(LocaleUtil.getContext().getString(R.string.settings_notifications_option_mute_audio));
        showStatusCheckbox.setText(LocaleUtil.getContext().getString(R.string.settings_notifications_option_show_status));
        playSoundsCheckbox.setText(LocaleUtil.getContext().getString(R.string.settings_notifications_option_sounds));

        autostartBluetoothCheckBox.setText(LocaleUtil.getContext().getString(R.string.settings_autostart_option_bluetooth));
        autostartWifiCheckBox.setText(LocaleUtil.getContext().getString(R.string.settings_autostart_option_wifi));

        // The autoreply label depends on its current check state, so it has to be refreshed
        // whenever that box changes.
        if(autoreplyCheckBox.isChecked()) {
            autoreplyCheckBox.setText(LocaleUtil.getContext().getString(R.string.settings_autoreply_option_always));
        }
        else {
            autoreplyCheckBox.setText(LocaleUtil.getContext().getString(R.string.settings_autoreply_option_always_off));
        }

        // The autoreply strings are parsed as HTML: API 24 and later use the overload with an
        // explicit mode, older versions the single-argument form.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            autoreplyCheckBox.setText(Html.fromHtml(autoreplyCheckBox.getText().toString(), Html.FROM_HTML_MODE_LEGACY, null, null));
        }
        else {
            autoreplyCheckBox.setText(Html.fromHtml(autoreplyCheckBox.getText().toString()));
        }
    }

    /* Utils */
    void CheckBluetoothAndWifiRequest() {

        // Rebuilds TripService's trigger list from the saved sets, adding a class for each
        // non-empty set; with neither set saved the list is empty. Example: one stored device
        // address and no SSIDs gives [BluetoothReceiver].
        SharedPreferences prefs = App.Companion.getApp().getSharedPreferences("settings", MODE_PRIVATE);
        Set<String> bluetoothDeviceAddresses = prefs.getStringSet("bluetooth_device_addresses", null);
        Set<String> wifiSsids = prefs.getStringSet("wifi_ssids", null);

        List<Type> autoStartTriggers = new ArrayList<>();
        if(bluetoothDeviceAddresses != null && bluetoothDeviceAddresses.size() > 0) {
            autoStartTriggers.add(BluetoothReceiver.class);
        }
        if(wifiSsids != null && wifiSsids.size() > 0) {
            autoStartTriggers.add(WifiHelper.class);
        }
        TripService.Companion.setAutoStartTrigger(autoStartTriggers);


        // The autostart choices can only be edited while autoreply is on.
        autostartBluetoothCheckBox.setEnabled(autoreply);

        // The listener is detached around setChecked so that syncing the box to the trigger list
        // neither opens the device screen nor removes the saved set.
        autostartBluetoothCheckBox.setOnCheckedChangeListener(null);
        autostartBluetoothCheckBox.setChecked(TripService.Companion.getAutoStartTrigger().contains(BluetoothReceiver.class));
        autostartBluetoothCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);


        autostartWifiCheckBox.setEnabled(autoreply);
        autostartWifiCheckBox.setOnCheckedChangeListener(null);
        autostartWifiCheckBox.setChecked(TripService.Companion.getAutoStartTrigger().contains(WifiHelper.class));
        autostartWifiCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    void WriteAnalytics() {
        AnalyticsUtil.SettingChangeEvent("language", selectedLanguage);
        // Booleans are sent as the strings "true" and "false"; the two autostart values are read
        // from TripService's trigger list, not from fields.
        AnalyticsUtil.SettingChangeEvent("notification_audio_mute", muteAudio? "true" : "false");
        AnalyticsUtil.SettingChangeEvent("notification_status", showStatus? "true" : "false");
        AnalyticsUtil.SettingChangeEvent("notification_audio", playSounds? "true" : "false");
        AnalyticsUtil.SettingChangeEvent("autoreply", autoreply? "true" : "false");
        AnalyticsUtil.SettingChangeEvent("autostart_bluetooth", TripService.Companion.getAutoStartTrigger().contains(BluetoothReceiver.class) ? "true" : "false");
        AnalyticsUtil.SettingChangeEvent("autostart_wifi", TripService.Companion.getAutoStartTrigger().contains(WifiHelper.class) ? "true" : "false");
    }

    void RestoreSettings() {
        // Copies App's current values into the fields that the Setup methods and WriteAnalytics
        // read.
        selectedLanguage = App.Companion.getApp().getSelectedLanguage();
        muteAudio = App.Companion.getApp().getMuteAudio();
        showStatus = App.Companion.getApp().getShowStatus();
        playSounds = App.Companion.getApp().getPlaySounds();
        autoreply = App.Companion.getApp().getAutoReply();
    }

    /* Listeners */
    private RadioGroup.OnCheckedChangeListener onLanguageChangeListener = (radioGroup, checkedId) -> {

        // The device language saved in the "global" preferences picks the region suffix. A
        // checkedId matching neither button, such as -1 after clearCheck, leaves selectedLanguage
        // unchanged, and the steps below then run with the previous value.
        SharedPreferences preferences = App.Companion.getApp().getSharedPreferences("global", MODE_PRIVATE);
        String deviceLanguage = preferences.getString("device_language", null);
        if("nl-BE".equals(deviceLanguage) || "fr-BE".equals(deviceLanguage)) {
            // when the language to use is BE
            // we change one and the other will change to FR-BE and NL-BE respectively
            switch (checkedId) {
                case R.id.setting_language_nl: {
                    selectedLanguage = "nl-BE";
                    break;
                }
                case R.id.setting_language_fr: {
                    selectedLanguage = "fr-BE";
                    break;
                }
            }
        }
        else {
            // else we fall back to NL/FR
            // when the language to use in NL/FR we change specifically NL or FR respectively
            switch (checkedId) {
                case R.id.setting_language_nl: {
                    selectedLanguage = "nl-NL";
                    break;
                }
                case R.id.setting_language_fr: {
                    selectedLanguage = "fr-FR";
                    break;
                }
            }
        }

        Log.i(TAG, "OnLanguageChange : " + selectedLanguage);

        // The locale is applied first, then the choice is committed synchronously, before the
        // replies are refreshed.
        updateLocale(selectedLanguage);

        SharedPreferences.Editor editor = App.Companion.getApp().getSharedPreferences("settings", MODE_PRIVATE).edit();
        editor.putString("language", selectedLanguage);
        editor.commit();

        RepliesUtil.refreshReplies();

        // The whole "replies_stack" preferences file is emptied on each language change.
        SharedPreferences.Editor preferencesEditor = App.Companion.getApp().getSharedPreferences("replies_stack", MODE_PRIVATE).edit();
        preferencesEditor.clear();
        preferencesEditor.commit();

        // Relabels the screen in the newly chosen language.
        updateUILanguage();
    };

    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // One editor serves every case and is committed at the end; the two "turn on" branches
            // return early and so commit nothing.
            SharedPreferences.Editor editor = App.Companion.getApp().getSharedPreferences("settings", MODE_PRIVATE).edit();

            switch (buttonView.getId()) {
                case R.id.setting_autoreply: {
                    autoreply = isChecked;
                    editor.putBoolean("autoreply", autoreply);

                    // Both autostart boxes follow the autoreply state, matching
                    // CheckBluetoothAndWifiRequest.
                    autostartBluetoothCheckBox.setEnabled(isChecked);
                    autostartWifiCheckBox.setEnabled(isChecked);

                    // Committed before any trip is started below.
                    editor.commit();

                    // With autoreply on, each configured trigger starts a trip at once if its
                    // device or network is active now; only when neither the Bluetooth nor the
                    // Wi-Fi class is in the list does the awareness fence start instead. Example:
                    // list [WifiHelper] with the chosen network active starts a trip and skips the
                    // fence.
                    if(autoreply) {

                        boolean startDefaultAutoModel = true;

                        List<Type> autoStartTriggers = TripService.Companion.getAutoStartTrigger();
                        if(autoStartTriggers.contains(BluetoothReceiver.class)) {
                            startDefaultAutoModel = false;
                            if(BluetoothReceiver.Companion.isDeviceActive())
                                TripService.TripStart(false);
                        }

                        if(autoStartTriggers.contains(WifiHelper.class)) {
                            startDefaultAutoModel = false;
                            if(WifiHelper.Companion.isSelectedWifiActive())
                                TripService.TripStart(false);
                        }

                        if(startDefaultAutoModel)
                            AwarenessFenceReceiver.Companion.Start();
                    }
                    else {
                        // Turning autoreply off stops only the fence; the trigger list and saved
                        // sets stay as they are.
                        AwarenessFenceReceiver.Companion.Stop();
                    }

                    // Refreshes the autoreply label for its new check state.
                    updateUILanguage();
                    break;
                }
                case R.id.setting_autostart_bluetooth: {
                    // change the settings Bluetooth intent only when the toggle is changed to ON, otherwise disable the bluetooth receiver
                    if(isChecked) {
                        // Turning the box on only opens the device screen; the return skips the
                        // commit, and the trigger list changes only once that screen stores a
                        // selection.
                        startActivity(new Intent(Settings.this, SettingsBluetooth.class));
                        return;
                    }
                    else {
                        // Turning the box off drops the saved addresses and replaces the whole
                        // trigger list: Wi-Fi stays if WifiHelper reports its trigger on,
                        // otherwise the awareness fence class takes its place.
                        editor.remove("bluetooth_device_addresses");

                        List<Type> autoStartTriggerList = new ArrayList<>();
                        if (WifiHelper.Companion.getAutoStartTrigger())
                            autoStartTriggerList.add(WifiHelper.class);
                        else
                            autoStartTriggerList.add(AwarenessFenceReceiver.class);
                        TripService.Companion.setAutoStartTrigger(autoStartTriggerList);
                    }
                    break;
                }
                case R.id.setting_autostart_wifi: {
                    // change the settings Wifi intent only when the toggle is changed to ON, otherwise disable the wifi receiver
                    if(isChecked) {
                        // The return skips the commit below; nothing is saved until that screen
                        // stores a selection.
                        startActivity(new Intent(Settings.this, SettingsWifi.class));
                        return;
                    }
                    else {
                        // Mirrors the Bluetooth case: the SSIDs are removed and Bluetooth stays in
                        // the list if BluetoothReceiver reports its trigger on, otherwise the
                        // awareness fence class is used.
                        editor.remove("wifi_ssids");

                        List<Type> autoStartTriggerList = new ArrayList<>();
                        if (BluetoothReceiver.Companion.getAutoStartTrigger())
                            autoStartTriggerList.add(BluetoothReceiver.class);
                        else
                            autoStartTriggerList.add(AwarenessFenceReceiver.class);
                        TripService.Companion.setAutoStartTrigger(autoStartTriggerList);
                    }

                    break;
                }
                case R.id.setting_mute_audio: {
                    // These three options go through App setters, not through this editor; the
                    // editor commit below then writes no changes for them. The fields keep the
                    // new values for WriteAnalytics.
                    muteAudio = isChecked;
                    App.Companion.getApp().setMuteAudio(isChecked);
                    break;
                }
                case R.id.setting_show_status: {
                    showStatus = isChecked;
                    App.Companion.getApp().setShowStatus(isChecked);
                    break;
                }
                case R.id.setting_play_sounds: {
                    playSounds = isChecked;
                    App.Companion.getApp().setPlaySounds(isChecked);
                    break;
                }
            }

            // Commits the removals made by the autostart cases; for autoreply this is a second
            // commit with nothing pending.
            editor.commit();
        }
    };
}
