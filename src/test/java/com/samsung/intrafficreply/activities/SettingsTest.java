/*
 * Covers the settings screen and its Bluetooth and Wi-Fi pickers. Each option writes to the
 * settings preferences, the language option changes titles and the stored reply texts, and the
 * pickers store the chosen devices and networks and start a trip when one of them is already
 * connected. Before each test Phone.healthyApp runs and the settings preferences are opened into a
 * field the asserts read. The connected device and network are seeded in the global preferences in
 * lower case, while the bonded device and scan results use other cases, so the tests also cover
 * matching across case.
 */
package com.samsung.intrafficreply.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.android.gms.awareness.Awareness;
import com.samsung.intrafficreply.App;
import com.samsung.intrafficreply.Phone;
import com.samsung.intrafficreply.R;
import com.samsung.intrafficreply.services.TripService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Opened again for each test in healthyApp.
     */
    SharedPreferences settings;

    @Before
    public void healthyApp() {
        Phone.healthyApp();
        settings = App.app.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    @Test
    public void eachOptionIsStoredAndTheLanguageSwitchesTextsAndReplies() {
        // A non-empty reply stack, so the test can check that switching the language clears it.
        App.app.getSharedPreferences("replies_stack", Context.MODE_PRIVATE).edit().putString("stack", "1,2").commit();
        Settings screen = Robolectric.buildActivity(Settings.class).setup().get();

        // Choosing Dutch stores nl-NL, retitles the toolbar at once, rewrites every
        // replies_generic key to a Dutch text and empties replies_stack.
        screen.findViewById(R.id.setting_language_nl).performClick();
        assertEquals("nl-NL", settings.getString("language", null));
        assertEquals("Instellingen", screen.toolbar.getTitle().toString());
        assertTrue(App.app.getSharedPreferences("replies_generic", Context.MODE_PRIVATE).getAll().keySet().stream().allMatch(k -> k.contains("|Ik ")));
        assertTrue(App.app.getSharedPreferences("replies_stack", Context.MODE_PRIVATE).getAll().isEmpty());
        // Switching to French retitles the toolbar again, so the title follows each switch.
        screen.findViewById(R.id.setting_language_fr).performClick();
        assertEquals("Paramètres", screen.toolbar.getTitle().toString());

        // One click each leaves all three options off, which the assert checks through the App
        // getters.
        screen.findViewById(R.id.setting_mute_audio).performClick();
        screen.findViewById(R.id.setting_show_status).performClick();
        screen.findViewById(R.id.setting_play_sounds).performClick();
        assertFalse(App.app.getMuteAudio() || App.app.getShowStatus() || App.app.getPlaySounds());

        // The fence map is cleared first, so the check below sees only what is left after
        // autoreply is turned off.
        Awareness.getFenceClient(App.app).fences.clear();
        screen.findViewById(R.id.setting_autoreply).performClick();
        assertFalse(settings.getBoolean("autoreply", true));
        assertTrue(Awareness.getFenceClient(App.app).fences.isEmpty());
        // With autoreply off the auto-start options are disabled, and turning autoreply back on
        // enables them again.
        assertFalse(screen.findViewById(R.id.setting_autostart_bluetooth).isEnabled());
        screen.findViewById(R.id.setting_autoreply).performClick();
        assertTrue(screen.findViewById(R.id.setting_autostart_wifi).isEnabled());
    }

    @Test
    public void checkingAnAutoStartOpensItsPickerAndUncheckingDropsTheChoice() {
        // A stored address makes the Bluetooth auto-start box start out checked.
        settings.edit().putStringSet("bluetooth_device_addresses", Set.of("aa:bb:cc:dd:ee:01")).commit();
        Settings screen = Robolectric.buildActivity(Settings.class).setup().get();
        assertTrue(((android.widget.CheckBox) screen.findViewById(R.id.setting_autostart_bluetooth)).isChecked());

        screen.findViewById(R.id.setting_autostart_bluetooth).performClick();
        // Unchecking removes the key entirely instead of storing an empty set.
        assertNull(settings.getStringSet("bluetooth_device_addresses", null));
        screen.findViewById(R.id.setting_autostart_wifi).performClick();
        // Checking Wi-Fi auto-start opens the SettingsWifi picker.
        assertEquals(SettingsWifi.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theBluetoothPickerStoresTheChosenDeviceAndStartsATripWhenItIsConnected() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is on and the device is bonded so that the picker lists it, which gives one
        // row.
        adapter.enable();
        shadowOf(adapter).setBondedDevices(Set.of(adapter.getRemoteDevice("AA:BB:CC:DD:EE:01")));
        // Marks that device as connected in the global preferences, so choosing it also starts a
        // trip.
        App.app.getSharedPreferences("global", Context.MODE_PRIVATE).edit().putStringSet("bluetooth_devices_active", Set.of("aa:bb:cc:dd:ee:01")).commit();
        SettingsBluetooth picker = Robolectric.buildActivity(SettingsBluetooth.class).setup().get();

        ViewGroup devices = picker.findViewById(R.id.devices);
        assertEquals(1, devices.getChildCount());
        devices.getChildAt(0).performClick();
        // The address is stored in lower case, although the bonded device was given in upper case.
        assertEquals(Set.of("aa:bb:cc:dd:ee:01"), settings.getStringSet("bluetooth_device_addresses", null));
        assertEquals(TripService.STATE_STARTED, TripService.getTripState());
    }

    @Test
    public void reopeningThePickersWithAChosenConnectionStartsNoTripAndKeepsNetworksOutOfRange() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        shadowOf(adapter).setBondedDevices(Set.of(adapter.getRemoteDevice("AA:BB:CC:DD:EE:01")));
        // A chosen device and a chosen network are both already connected.
        App.app.getSharedPreferences("global", Context.MODE_PRIVATE).edit().putStringSet("bluetooth_devices_active", Set.of("aa:bb:cc:dd:ee:01"))
                .putString("active_wifi_ssid", "home").commit();
        settings.edit().putStringSet("bluetooth_device_addresses", Set.of("aa:bb:cc:dd:ee:01")).putStringSet("wifi_ssids", Set.of("home", "office")).commit();
        // Reopening the Bluetooth picker with its choice already stored must not start a trip.
        Robolectric.buildActivity(SettingsBluetooth.class).setup();

        ScanResult home = new ScanResult();
        // The scanned SSID Home differs only in case from the stored home.
        home.SSID = "Home";
        ((WifiManager) App.app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        shadowOf((WifiManager) App.app.getSystemService(Context.WIFI_SERVICE)).setScanResults(List.of(home));
        SettingsWifi picker = Robolectric.buildActivity(SettingsWifi.class).setup().get();
        // Runs pending main-looper work before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((android.widget.Checkable) ((ViewGroup) picker.findViewById(R.id.devices)).getChildAt(0).findViewById(R.id.onoff_switch)).isChecked());
        // The row shows as checked, and office stays stored even though it was not in the scan.
        assertEquals(Set.of("home", "office"), settings.getStringSet("wifi_ssids", null));
        assertFalse(TripService.STATE_STARTED.equals(TripService.getTripState()));

        ((ViewGroup) picker.findViewById(R.id.devices)).getChildAt(0).performClick();
        // Clicking the checked row drops only home.
        assertEquals(Set.of("office"), settings.getStringSet("wifi_ssids", null));
    }

    @Test
    public void theWifiPickerListsScannedNetworksAndStoresTheChosenOne() {
        ScanResult home = new ScanResult();
        home.SSID = "Home";
        ScanResult cafe = new ScanResult();
        cafe.SSID = "Cafe";
        ((WifiManager) App.app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        shadowOf((WifiManager) App.app.getSystemService(Context.WIFI_SERVICE)).setScanResults(List.of(home, cafe));
        App.app.getSharedPreferences("global", Context.MODE_PRIVATE).edit().putString("active_wifi_ssid", "home").commit();
        SettingsWifi picker = Robolectric.buildActivity(SettingsWifi.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup networks = picker.findViewById(R.id.devices);
        assertEquals(2, networks.getChildCount());
        for (int i = 0; i < 2; i++) {
            // The test does not assume a row order, so it finds the row labelled Home.
            if (((android.widget.TextView) networks.getChildAt(i).findViewById(R.id.label)).getText().equals("Home")) networks.getChildAt(i).performClick();
        }
        // Stored as home, which matches the connected active_wifi_ssid, so the trip starts.
        assertEquals(Set.of("home"), settings.getStringSet("wifi_ssids", null));
        assertEquals(TripService.STATE_STARTED, TripService.getTripState());
    }
}
