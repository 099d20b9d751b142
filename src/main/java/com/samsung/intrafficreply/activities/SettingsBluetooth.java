/*
 * Lists the phone's paired Bluetooth devices, one switch each, and saves the checked ones as the
 * autostart device set. SetupUI rebuilds the rows, filling DeviceAddresses and DeviceSwitches in
 * the same order so that index i of one belongs to index i of the other, then RestorePreferences
 * ticks the saved addresses. A switch change or a row tap runs StorePreferences, which writes the
 * set to the "settings" preferences, rebuilds TripService's trigger list and starts a trip at once
 * when a chosen device is active. SetupUI runs again each time the window regains focus.
 */
package com.samsung.intrafficreply.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.samsung.intrafficreply.App;
import com.samsung.intrafficreply.R;
import com.samsung.intrafficreply.receivers.AwarenessFenceReceiver;
import com.samsung.intrafficreply.receivers.BluetoothReceiver;
import com.samsung.intrafficreply.services.TripService;
import com.samsung.intrafficreply.utils.AnalyticsUtil;
import com.samsung.intrafficreply.utils.LocaleUtil;
import com.samsung.intrafficreply.utils.WifiHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SettingsBluetooth extends AbstractBackNavigation {
    private static final String TAG = SettingsBluetooth.class.getSimpleName();

    /**
     * Filled by BondedDevices on the first non-empty lookup and never refreshed afterwards; it
     * stays null while there is no adapter or nothing is paired.
     */
    HashSet<BluetoothDevice> _bondedDevices = null;

    /**
     * Parallel lists: each entry holds a lower-cased address and the switch at the same index
     * belongs to it.
     */
    List<String> DeviceAddresses = new ArrayList<>();
    List<SwitchCompat> DeviceSwitches = new ArrayList<>();

    /** True while RestorePreferences ticks the saved devices, so that restoring stores nothing. */
    boolean restoring = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.settings_bluetooth);
        super.onCreate(savedInstanceState);
        SetupUI();
        updateUILanguage();

        AnalyticsUtil.ScreenOpenEvent("bluetooth");
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "OnResume()");
        updateUILanguage();
        super.onResume();

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "onWindowFocusChanged()");
        // Rebuilds the rows whenever the window regains focus, so on first show SetupUI runs again
        // after onCreate's call.
        if(hasFocus)
            SetupUI();
        super.onWindowFocusChanged(hasFocus);
    }

    void SetupUI() {

        TextView bodyTextView = findViewById(R.id.body);
        LinearLayout devicesLayout = findViewById(R.id.devices);
        // Cleared first because SetupUI runs repeatedly and would otherwise append duplicate rows.
        devicesLayout.removeAllViews();

        Button goToSettingsButton = findViewById(R.id.button_settings);
        goToSettingsButton.setOnClickListener((v) -> {
            Log.i(TAG, "OnButtonClick");

            Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        });
        // Three cases: adapter present but turned off, no paired devices (which includes having no
        // adapter, because BondedDevices then returns null), or a device list to show.
        if (BluetoothAdapter.getDefaultAdapter() != null && !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            Log.i(TAG, "bluetooth turned off");
            goToSettingsButton.setVisibility(View.VISIBLE);
        }
        else if (BondedDevices() == null) {
            Log.i(TAG, "No bonded devices found");
            goToSettingsButton.setVisibility(View.VISIBLE);
        }
        else {
            Log.i(TAG, BondedDevices().size() + " bonded devices found");
            goToSettingsButton.setVisibility(View.GONE);

            // Emptied so the indexes match only the rows built in this pass.
            DeviceAddresses.clear();
            DeviceSwitches.clear();

            for(BluetoothDevice device : BondedDevices()) {

                View row = getLayoutInflater().inflate(R.layout.settings_bluetooth_device_row, null);

                TextView label = row.findViewById(R.id.label);
                SwitchCompat switchCompat = row.findViewById(R.id.onoff_switch);

                label.setText(device.getName());

                // Tapping anywhere on the row toggles the switch, which also fires the switch
                // listener below, and then stores the selection.
                row.setOnClickListener((view) -> {
                    switchCompat.toggle();
                    Log.i(TAG, "row clicked : " + switchCompat.isChecked());
                    StorePreferences();
                });

                switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Log.i(TAG, "on off switch clicked : " + isChecked);
                        if (!restoring)
                            StorePreferences();
                    }
                });

                // Lower-cased so saved addresses, which StorePreferences takes from this list,
                // compare with equals in RestorePreferences.
                DeviceAddresses.add(device.getAddress().toLowerCase());
                DeviceSwitches.add(switchCompat);

                devicesLayout.addView(row);
            }
        }

        // Switch listeners are already attached; while restoring, the switches checked here store
        // nothing and start no trip.
        RestorePreferences();
    }

    @Override
    protected void updateUILanguage() {
        // Chooses the body text with the same three cases as SetupUI.
        super.updateUILanguage();

        toolbar.setTitle(LocaleUtil.getContext().getString(R.string.section_settings_bluetooth));

        TextView body = findViewById(R.id.body);
        if (BluetoothAdapter.getDefaultAdapter() != null && !BluetoothAdapter.getDefaultAdapter().isEnabled())
            body.setText(LocaleUtil.getContext().getString(R.string.settings_bluetooth_body_turned_off));
        else if (BondedDevices() == null)
            body.setText(LocaleUtil.getContext().getString(R.string.settings_bluetooth_body_not_connected));
        else
            body.setText(LocaleUtil.getContext().getString(R.string.settings_bluetooth_body));
    }

    /* Utils */
    void StorePreferences() {

        // Saves the checked addresses as a set; an empty selection is written as null, which
        // removes the key. Example: two rows with only the second on saves that one address, and
        // the list becomes [BluetoothReceiver], preceded by WifiHelper if its trigger is on.
        SharedPreferences.Editor editor = App.Companion.getApp().getSharedPreferences("settings", MODE_PRIVATE).edit();

        HashSet<String> selectedDevice = new HashSet<>();
        int size = DeviceSwitches.size();
        for (int i = 0; i < size; i++) {
            if (DeviceSwitches.get(i).isChecked()) {
                selectedDevice.add(DeviceAddresses.get(i));
                Log.i(TAG, i+" StorePreferences add    : "+DeviceAddresses.get(i));
            }
            else {
                Log.i(TAG, i+" StorePreferences remove : "+DeviceAddresses.get(i));
            }
        }

        if(selectedDevice.size() == 0)
            selectedDevice = null;

        editor.putStringSet("bluetooth_device_addresses", selectedDevice);
        editor.commit();

        List<Type> autoStartTriggerList = new ArrayList<>();
        if(WifiHelper.Companion.getAutoStartTrigger())
            autoStartTriggerList.add(WifiHelper.class);

        if(selectedDevice == null)
            autoStartTriggerList.add(AwarenessFenceReceiver.class);
        else
            autoStartTriggerList.add(BluetoothReceiver.class);

        TripService.Companion.setAutoStartTrigger(autoStartTriggerList);

        // Starts a trip straight away if a chosen device is already active, rather than waiting
        // for the next connection.
        if(autoStartTriggerList.contains(BluetoothReceiver.class) && BluetoothReceiver.Companion.isDeviceActive()) {
            TripService.TripStart(false);
        }
    }

    /**
     * Ticks each saved address that matches a listed device and skips saved addresses with no row.
     * It never unticks anything, so it depends on SetupUI having just created new switches.
     */
    void RestorePreferences() {
        SharedPreferences prefs = App.Companion.getApp().getSharedPreferences("settings", MODE_PRIVATE);
        Set<String> selectedDeviceAddresses = prefs.getStringSet("bluetooth_device_addresses", null);

        if(selectedDeviceAddresses == null)
            return;

        // Set while ticking so the switch listener stores nothing and starts no trip.
        restoring = true;
        for(String currentDeviceAddress : selectedDeviceAddresses) {
            int size = DeviceAddresses.size();
            for (int i = 0; i < size; i++) {
                Log.i(TAG, i+" : "+DeviceAddresses.get(i) + " / " + currentDeviceAddress);
                if (DeviceAddresses.get(i).equals(currentDeviceAddress)) {
                    DeviceSwitches.get(i).setChecked(true);
                    break;
                }
            }
        }
        restoring = false;
    }

    /**
     * Returns a copy of the adapter's paired set, or null when there is no adapter, no set or an
     * empty one; callers treat null as "no devices".
     */
    HashSet<BluetoothDevice> BondedDevices() {
        if(_bondedDevices == null) {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

            if(btAdapter != null) {
                Set<BluetoothDevice> bonded = btAdapter.getBondedDevices();
                if (bonded != null && bonded.size() > 0) {
                    _bondedDevices = new HashSet<>(bonded);
                }
            }
        }
        return _bondedDevices;
    }
}
