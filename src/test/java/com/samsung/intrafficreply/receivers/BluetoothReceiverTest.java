/*
 * Checks that Bluetooth link broadcasts start and end a trip only for devices chosen in the
 * settings, and only while the Bluetooth receiver is the auto-start trigger. acl broadcasts a
 * connect or disconnect intent carrying the remote device for an address, then runs the main
 * looper so the receiver has acted before the asserts.
 */
package com.samsung.intrafficreply.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.samsung.intrafficreply.App;
import com.samsung.intrafficreply.Phone;
import com.samsung.intrafficreply.services.TripService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BluetoothReceiverTest {

    static void acl(String action, String address) {
        // getRemoteDevice accepts only upper-case hex addresses, so the tests pass upper case
        // while the stored addresses are lower case.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        App.app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachChosenDeviceStartsAndEndsATripAndAnotherDoesNot() {
        Phone.healthyApp();
        // As SettingsBluetooth stores two chosen devices.
        App.app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putStringSet("bluetooth_device_addresses", Set.of("aa:bb:cc:dd:ee:01", "aa:bb:cc:dd:ee:02")).commit();
        // Makes the Bluetooth receiver the only auto-start trigger.
        TripService.Companion.setAutoStartTrigger(List.of(BluetoothReceiver.class));

        // Each chosen device in turn starts the trip on connect and completes it on disconnect.
        for (String chosen : List.of("AA:BB:CC:DD:EE:01", "AA:BB:CC:DD:EE:02")) {
            acl(BluetoothDevice.ACTION_ACL_CONNECTED, chosen);
            assertEquals(TripService.STATE_STARTED, TripService.getTripState());
            acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, chosen);
            assertEquals(TripService.STATE_COMPLETED, TripService.getTripState());
        }
        // A device that was not chosen leaves the trip completed.
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, "AA:BB:CC:DD:EE:03");
        assertEquals(TripService.STATE_COMPLETED, TripService.getTripState());

        // A chosen device connected while the trigger is off starts the trip once it is on.
        TripService.Companion.setAutoStartTrigger(List.of(AwarenessFenceReceiver.class));
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, "AA:BB:CC:DD:EE:01");
        // Under the fence trigger, the connect from a chosen device leaves the trip completed.
        assertEquals(TripService.STATE_COMPLETED, TripService.getTripState());
        TripService.Companion.setAutoStartTrigger(List.of(BluetoothReceiver.class));
        // Setting the trigger back starts the trip with no new broadcast, so changing the trigger
        // itself takes account of the device connected earlier.
        assertEquals(TripService.STATE_STARTED, TripService.getTripState());
    }
}
