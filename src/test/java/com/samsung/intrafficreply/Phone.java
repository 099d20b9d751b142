package com.samsung.intrafficreply;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.PowerManager;
import android.provider.Settings;

import com.android.internal.telephony.ISms;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;

/** The phone's part in tests: what the user grants in the system settings. */
public final class Phone {

    private Phone() {
    }

    /**
     * Notification access, location, SMS and phone permissions, no battery optimisation. Each test
     * is a new process: the Wi-Fi sniffer and fence receiver that an earlier test's application
     * left are dropped.
     */
    public static void grantAll() {
        com.samsung.intrafficreply.services.PublicTransportService.Companion.setWifi(null);
        com.samsung.intrafficreply.receivers.AwarenessFenceReceiver.Companion.setReceiver(null);
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + app.getPackageName() + ".net.NotificationService");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_PHONE_STATE);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        // The phone's SMS service, which SmsManager.divideMessage asks for the SIM to use: the first.
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
                new Class<?>[]{ISms.class}, (proxy, method, args) -> method.getReturnType() == int.class ? 1
                        : method.getReturnType() == boolean.class ? false
                        : method.getReturnType() == android.os.IBinder.class ? new android.os.Binder() : null));
    }

    /** The app as a user leaves it after onboarding: everything granted and WhatsApp turned on. */
    public static void healthyApp() {
        grantAll();
        enableApplications(com.samsung.intrafficreply.constants.AppPackage.WHATSAPP);
    }

    /** Turns on the given packages on the Applications screen. */
    public static void enableApplications(String... packages) {
        android.content.SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
                .getSharedPreferences("active_applications", Context.MODE_PRIVATE).edit();
        for (String name : packages) editor.putBoolean(name, true);
        editor.commit();
    }

    /** An incoming SMS-DELIVER broadcast from the given international number ("+" and digits). */
    public static android.content.Intent smsReceived(String from, String text) {
        java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
        // Drops the "+". The number must start with it.
        String digits = from.substring(1);
        pdu.write(0x00); // no service centre address
        pdu.write(0x04); // SMS-DELIVER
        // The count is in digits, not bytes.
        pdu.write(digits.length());
        pdu.write(0x91); // international number
        // An odd count gets an F filler: "316" becomes "316F".
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            // Each pair is stored swapped: "3161" becomes the bytes 0x13, 0x16.
            pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        pdu.write(0x00); // protocol
        pdu.write(0x00); // GSM 7-bit alphabet
        for (int i = 0; i < 7; i++) pdu.write(i == 6 ? 0x00 : 0x11); // time stamp
        // The length counts characters, one 7-bit unit each. The text must be shorter than 256
        // characters.
        pdu.write(text.length());
        int bits = 0, value = 0;
        // Each character adds 7 bits above those already held, and whole bytes go out low first.
        // "hi" packs to 0xE8, 0x34.
        for (char c : text.toCharArray()) { // ASCII letters and digits share GSM 7-bit codes
            value |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(value & 0xFF);
                value >>= 8;
                bits -= 8;
            }
        }
        // The last bits that do not fill a byte go out as one more byte.
        if (bits > 0) pdu.write(value & 0xFF);
        return new android.content.Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray()})
                .putExtra("format", "3gpp");
    }

    /** A phone-state broadcast, as the phone sends for a ringing, answered and ended call. */
    public static android.content.Intent phoneState(String state, String number) {
        return new android.content.Intent("android.intent.action.PHONE_STATE")
                .putExtra("state", state)
                .putExtra("incoming_number", number);
    }
}
