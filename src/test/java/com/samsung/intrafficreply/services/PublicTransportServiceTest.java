/*
 * Checks the public-transport check that runs after an unforced trip start. The trip stays in
 * precheck while Wi-Fi scans run on the main looper. When the trains' network is what the scans
 * find, the trip completes, and when another network replaces it before the later scan, the trip
 * starts.
 */
package com.samsung.intrafficreply.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.samsung.intrafficreply.App;
import com.samsung.intrafficreply.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PublicTransportServiceTest {

    /** The network that the phone's next Wi-Fi scans find; a scan ends with the results broadcast. */
    static void around(String ssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        shadowOf((WifiManager) App.app.getSystemService(Context.WIFI_SERVICE)).setScanResults(List.of(result));
    }

    /**
     * Advances the main looper's clock, running every task due within that time, such as scheduled
     * scans.
     */
    static void seconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void theTrainsNetworkSeenInTwoScansStopsTheTripAnyOtherStartsIt() {
        Phone.healthyApp();
        ((WifiManager) App.app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);

        around("WiFi in de trein");
        TripService.TripStart(false);
        // One second in, the check is still running. After 16 seconds in all, the train network
        // seen in the scans has ended the trip.
        seconds(1);
        assertEquals(TripService.STATE_STARTED_PRECHECK, TripService.getTripState());
        seconds(15);
        assertEquals(TripService.STATE_COMPLETED, TripService.getTripState());

        TripService.TripStart(false);
        seconds(1);
        // The network changes after the first second, so the later scan sees "Home" and the trip
        // is started instead of ended.
        around("Home");
        seconds(15);
        assertEquals(TripService.STATE_STARTED, TripService.getTripState());
    }
}
