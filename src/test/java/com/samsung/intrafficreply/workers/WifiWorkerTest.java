/*
 * Checks that creating Main enqueues the unique Wi-Fi work. The worker is then run by hand, and
 * the network callback it registers is used to connect to and lose Wi-Fi networks. Connecting to a
 * chosen network starts a trip, any other network leaves it completed, and losing the network
 * completes it. The trip state carries over from one network to the next.
 */
package com.samsung.intrafficreply.workers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.samsung.intrafficreply.App;
import com.samsung.intrafficreply.Phone;
import com.samsung.intrafficreply.activities.Main;
import com.samsung.intrafficreply.services.TripService;
import com.samsung.intrafficreply.utils.WifiHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.List;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class WifiWorkerTest {

    @Test
    public void launchSchedulesTheWorkerWhoseCallbackStartsTripsOnChosenNetworks() throws Exception {
        Phone.healthyApp();
        // As SettingsWifi stores two chosen networks.
        App.app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putStringSet("wifi_ssids", Set.of("home", "office")).commit();
        // Limits the auto-start triggers to WifiHelper.
        TripService.Companion.setAutoStartTrigger(List.of(WifiHelper.class));

        Robolectric.buildActivity(Main.class).create();
        // get() waits on the future for the work registered under the unique name.
        List<WorkInfo> work = WorkManager.getInstance(App.app).getWorkInfosForUniqueWork("intraffic_wifi_work").get();
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());

        // The phone runs the periodic work once its network constraint is met.
        WorkerParameters parameters = new WorkerParameters(work.get(0).getId(), Data.EMPTY, List.of(), new WorkerParameters.RuntimeExtras(),
                0, Runnable::run, null, null, null, null);
        assertEquals(ListenableWorker.Result.success(), new WifiWorker(App.app, parameters).doWork());
        ConnectivityManager connectivity = (ConnectivityManager) App.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Takes the first registered callback, the one doWork added.
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();

        // The chosen SSIDs are stored in lower case, so "Home" and "Office" match and a trip
        // starts, while "Cafe" is not chosen and the trip stays completed.
        for (String network : List.of("Home", "Office", "Cafe")) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(network);
            shadowOf((WifiManager) App.app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
            // The same network id is used for onLost, so the loss matches the network that became
            // available.
            callback.onAvailable(ShadowNetwork.newInstance(1));
            assertEquals(network, network.equals("Cafe") ? TripService.STATE_COMPLETED : TripService.STATE_STARTED, TripService.getTripState());
            callback.onLost(ShadowNetwork.newInstance(1));
            assertEquals(TripService.STATE_COMPLETED, TripService.getTripState());
        }
    }
}
