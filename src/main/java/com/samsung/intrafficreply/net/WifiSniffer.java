/*
 * Scans for nearby Wi-Fi networks on request and passes their names to a listener. GetWifiNetworks
 * registers this receiver for the scan-results broadcast and starts a scan; onReceive unregisters
 * it, rebuilds WiFiNetworks from the results and calls the listener once.
 */
package com.samsung.intrafficreply.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.samsung.intrafficreply.App;

import java.util.HashSet;

public class WifiSniffer extends BroadcastReceiver {

    /**
     * Null until the first results broadcast, and replaced on each one. As a set it holds a name
     * once, even when several access points share it.
     */
    public HashSet<String> WiFiNetworks;

    public interface WifiListener {
        void OnWifiNetworksFound(WifiSniffer wifi);
    }

    private WifiListener listener;
    private WifiManager Wifi;

    public WifiSniffer(WifiListener listener)
    {
        this.listener = listener;
        this.Wifi = (WifiManager) App.Companion.getApp().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public void GetWifiNetworks()
    {
        // Registration happens even when Wifi is null, so onReceive can still run on a results
        // broadcast with no Wifi manager to read from; it then reports no networks.
        App.Companion.getApp().registerReceiver(this,new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        if(this.Wifi !=null)
        {
            this.Wifi.startScan();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Unregistering first makes each request one-shot, so later scan broadcasts are ignored
        // until GetWifiNetworks runs again.
        App.Companion.getApp().unregisterReceiver(this);

        this.WiFiNetworks = new HashSet<String>();

        if (this.Wifi != null) for (ScanResult s : this.Wifi.getScanResults()) {
            if(!s.SSID.isEmpty())
            {
                WiFiNetworks.add(s.SSID);
            }
        }


        if(this.listener!=null) {
            this.listener.OnWifiNetworksFound(this);
        }
    }

    public boolean WifiEnabled()
    {
        if(this.Wifi==null) {
            return false;
        }
        return this.Wifi.isWifiEnabled();
    }
}
