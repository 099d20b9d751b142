/*
 * Tests the Applications screen. Of the installed packages it lists only the supported messengers,
 * the dialer and the SMS app, in a fixed order. Tapping the all-apps row turns every listed
 * package on in the active_applications preferences and clears the stored applications error.
 * Turning one app off unchecks that row's switch. Two more taps on it leave every app off, which
 * raises the error again.
 */
package com.samsung.intrafficreply.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.samsung.intrafficreply.App;
import com.samsung.intrafficreply.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApplicationsTest {

    /**
     * Registers a package with a fixed label in the shadow package manager, so the screen finds it
     * as installed.
     */
    static void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(App.app.getPackageManager()).installPackage(info);
    }

    @Test
    public void supportedAppsTheDialerAndTheSmsAppAreListedAndStored() {
        install("com.whatsapp", "WhatsApp");
        install("com.android.dialer", "Phone");
        install("com.google.android.apps.messaging", "Messages");
        // An unsupported package, expected to be missing from the list.
        install("com.example.game", "Game");
        Applications screen = Robolectric.buildActivity(Applications.class).setup().get();

        ViewGroup rows = screen.findViewById(R.id.applications);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) labels.add(((TextView) rows.getChildAt(i).findViewById(R.id.label)).getText().toString());
        // Rows appear in this fixed order, with the game excluded.
        assertEquals(List.of("WhatsApp", "Phone", "Messages"), labels);

        // The row without an icon turns all listed apps on at once.
        screen.findViewById(R.id.row_no_icon).performClick();
        SharedPreferences stored = App.app.getSharedPreferences("active_applications", Context.MODE_PRIVATE);
        assertTrue(stored.getBoolean("com.whatsapp", false) && stored.getBoolean("com.android.dialer", false)
                && stored.getBoolean("com.google.android.apps.messaging", false));
        assertFalse(App.app.getSharedPreferences("global", Context.MODE_PRIVATE).getBoolean("error_applications", true));

        // Row 1 is the dialer; tapping it turns only that app off.
        rows.getChildAt(1).performClick();
        assertFalse(stored.getBoolean("com.android.dialer", true));
        // With one app off, the all-apps switch shows unchecked.
        assertFalse(((SwitchCompat) screen.findViewById(R.id.row_no_icon).findViewById(R.id.onoff_switch)).isChecked());
        screen.findViewById(R.id.row_no_icon).performClick();
        // The first tap turns every app on and the second turns every app off, so the applications
        // error is stored and reported.
        screen.findViewById(R.id.row_no_icon).performClick();
        assertTrue(App.app.getSharedPreferences("global", Context.MODE_PRIVATE).getBoolean("error_applications", false));
        assertTrue(com.samsung.intrafficreply.utils.ErrorUtil.applicationsError());
    }
}
