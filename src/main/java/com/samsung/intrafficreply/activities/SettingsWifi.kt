/*
 * Lets the user pick which visible Wi-Fi networks should start a trip, saving their lowercased
 * names as the "wifi_ssids" string set in the "settings" preferences and choosing TripService's
 * auto-start triggers from that set. SetupUI runs on create and each time the window regains
 * focus: with Wi-Fi off it shows a button to the system Wi-Fi settings, otherwise it shows
 * progress and starts a WifiSniffer scan. The scan calls back OnWifiNetworksFound, which rebuilds
 * one switch row per network and ticks the saved ones through restorePreferences. Each switch
 * change the user makes runs storePreferences, which rewrites the saved set and the trigger list.
 */
package com.samsung.intrafficreply.activities

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.widget.ContentLoadingProgressBar

import com.samsung.intrafficreply.App
import com.samsung.intrafficreply.R
import com.samsung.intrafficreply.net.WifiSniffer
import com.samsung.intrafficreply.receivers.AwarenessFenceReceiver
import com.samsung.intrafficreply.receivers.BluetoothReceiver
import com.samsung.intrafficreply.services.TripService
import com.samsung.intrafficreply.utils.AnalyticsUtil
import com.samsung.intrafficreply.utils.LocaleUtil
import com.samsung.intrafficreply.utils.WifiHelper

import java.lang.reflect.Type

class SettingsWifi : AbstractBackNavigation(), WifiSniffer.WifiListener {
    /**
     * Index-aligned with deviceSwitches: entry n is the lowercased name shown in row n, and both
     * lists are cleared and refilled together on each scan result.
     */
    private val deviceAddresses: MutableList<String> = ArrayList()
    private val deviceSwitches: MutableList<SwitchCompat> = ArrayList()
    private lateinit var progress: ContentLoadingProgressBar
    private lateinit var devicesLayout: LinearLayout
    /**
     * Created on the first SetupUI and reused afterwards, so later focus changes rescan with the
     * same sniffer.
     */
    private var wifi: WifiSniffer? = null
    /** True while restorePreferences ticks the saved networks, so that restoring stores nothing. */
    private var restoring = false
    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.settings_bluetooth)
        super.onCreate(savedInstanceState)
        SetupUI()
        updateUILanguage()
        AnalyticsUtil.ScreenOpenEvent("wifi")
    }

    override fun onResume() {
        Log.i(TAG, "OnResume()")
        updateUILanguage()
        super.onResume()
    }

    /**
     * Regaining focus, for example on return from the system Wi-Fi settings, reruns SetupUI so the
     * on/off state and the network list are refreshed.
     */
    public override fun onWindowFocusChanged(hasFocus: Boolean) {
        Log.i(TAG, "onWindowFocusChanged()")
        if (hasFocus) {
            SetupUI()
        }
        super.onWindowFocusChanged(hasFocus)
    }

    fun SetupUI() {
        progress = findViewById<View>(R.id.progress) as ContentLoadingProgressBar
        devicesLayout = findViewById<View>(R.id.devices) as LinearLayout
        val button = findViewById<View>(R.id.button_settings) as Button
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                Log.i(TAG, "OnButtonClick")
                val intent =
                    Intent(Settings.ACTION_WIFI_SETTINGS)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            }
        })
        if (wifi == null) wifi = WifiSniffer(this)
        if (!wifi!!.WifiEnabled()) {
            Log.i(TAG, "wifi turned off")
            button.visibility = View.VISIBLE
        } else {
            button.visibility = View.GONE
            progress.visibility = View.VISIBLE
            progress.show()
            wifi!!.GetWifiNetworks()
            // Ticks saved names against the rows from the previous scan; OnWifiNetworksFound
            // repeats this once the new rows exist.
            restorePreferences()
        }
    }

    override fun updateUILanguage() {
        super.updateUILanguage()
        toolbar!!.title = LocaleUtil.context.getString(R.string.section_settings_wifi)
        val Body = findViewById<View>(R.id.body) as TextView
        Log.d("WifiSniffer", "updateUILanguage " + wifi + " " + wifi?.WifiEnabled())
        // The turned-off text is used only once a sniffer exists and reports Wi-Fi disabled; with
        // no sniffer the normal body text is shown.
        if ((wifi != null) && (wifi?.WifiEnabled() == false)) Body.text = LocaleUtil.context
            .getString(R.string.settings_wifi_body_turned_off) else Body.text =
            LocaleUtil.context.getString(R.string.settings_wifi_body)
    }

    /**
     * Called from every switch change the user makes, not from those of restorePreferences. Saved
     * networks out of range have no row and stay saved.
     */
    internal fun storePreferences() {
        val Prefs = App.app.getSharedPreferences("settings", MODE_PRIVATE)
        val prefsEditor = Prefs.edit()
        // Starts from the saved set minus every listed network, then adds the checked ones: saved
        // {home, office} with rows [home, cafe] and only cafe checked gives {office, cafe}.
        var Addresses: MutableSet<String?>? = HashSet<String?>(Prefs.getStringSet("wifi_ssids", null).orEmpty().filter { it !in deviceAddresses })
        for (n in deviceSwitches.indices) if (deviceSwitches[n].isChecked) {
            Addresses!!.add(deviceAddresses[n])
            Log.i(TAG, "$n StorePreferences add    : ${deviceAddresses[n]}")
        } else Log.i(TAG, "$n StorePreferences remove : ${deviceAddresses[n]}")

        // An empty selection becomes null, and putStringSet with null removes the key, so
        // restorePreferences then finds nothing to tick.
        if (Addresses!!.size == 0) Addresses = null
        // With no networks selected, trips auto-start from AwarenessFenceReceiver, plus
        // BluetoothReceiver when its own trigger flag is set; with networks selected, WifiHelper
        // takes the place of AwarenessFenceReceiver.
        if (Addresses == null) {
            val list = ArrayList<Type>()
            list.add(AwarenessFenceReceiver::class.java)
            if (BluetoothReceiver.autoStartTrigger)
                list.add(BluetoothReceiver::class.java)
            TripService.autoStartTrigger = list
        }
        prefsEditor.putStringSet("wifi_ssids", Addresses)
        // commit writes synchronously, so the new set is stored before the trigger list and the
        // trip check below run.
        prefsEditor.commit()
        if (Addresses != null) {
            val list = ArrayList<Type>()
            list.add(WifiHelper::class.java)
            if (BluetoothReceiver.autoStartTrigger)
                list.add(BluetoothReceiver::class.java)
            TripService.autoStartTrigger = list
        }
        // A trip starts at once only when Wi-Fi is now a trigger and WifiHelper reports a selected
        // network as active.
        if ((TripService.autoStartTrigger
                .contains(WifiHelper::class.java)) && (WifiHelper.isSelectedWifiActive)
        ) TripService.TripStart()
    }

    private fun restorePreferences() {
        val Prefs = App.app.getSharedPreferences("settings", MODE_PRIVATE)
        val Addresses = Prefs.getStringSet("wifi_ssids", null)
        restoring = true
        // Only ticks switches and never unticks them; each saved name checks the first row with an
        // equal lowercased name, and saved names with no row are skipped.
        if (Addresses != null) for (Name: String in Addresses) for (n in deviceAddresses.indices) {
            Log.i(TAG, "$n : ${deviceAddresses[n]} / $Name")
            if (deviceAddresses[n] == Name) {
                deviceSwitches[n].isChecked = true
                break
            }
        }
        restoring = false
    }

    // WifiSniffer
    public override fun OnWifiNetworksFound(wifiSniffer: WifiSniffer) {
        // Drops all rows and both lists before rebuilding, so index n in deviceAddresses and
        // deviceSwitches stays on the same row.
        devicesLayout.removeAllViews()
        deviceAddresses.clear()
        deviceSwitches.clear()
        val wifiNetworks: Set<String> = wifiSniffer.WiFiNetworks
        for (Address: String in wifiNetworks) {
            val row = layoutInflater.inflate(R.layout.settings_bluetooth_device_row, null)
            val label = row.findViewById<View>(R.id.label) as TextView
            val onOffSwitch = row.findViewById<View>(R.id.onoff_switch) as SwitchCompat
            label.text = Address
            row.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // toggle also fires the switch's change listener set below.
                    onOffSwitch.toggle()
                    Log.i(TAG, "row clicked : ${onOffSwitch.isChecked}")
                    storePreferences()
                }
            })
            onOffSwitch.setOnCheckedChangeListener(object :
                CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    Log.i(TAG, "on off switch clicked : $isChecked")
                    if (!restoring) storePreferences()
                }
            })
            // The label keeps the scanned case, but the lowercased name is what storePreferences
            // saves and restorePreferences matches.
            deviceAddresses.add(Address.toLowerCase())
            deviceSwitches.add(onOffSwitch)
            devicesLayout.addView(row)
        }
        progress.hide()
        // Runs after every row exists, so saved networks found in this scan appear ticked.
        restorePreferences()
    }

    companion object {
        /**
         * Log lines are tagged with SettingsBluetooth's simple name.
         */
        internal val TAG: String = SettingsBluetooth::class.java.getSimpleName()
    }
}
