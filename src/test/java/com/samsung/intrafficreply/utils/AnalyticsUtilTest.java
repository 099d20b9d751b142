/*
 * Checks the About screen's version line and how the Privacy screen's do-not-track box controls
 * the static analytics client. A null client that stays null shows that nothing was created to log
 * an event.
 */
package com.samsung.intrafficreply.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import com.samsung.intrafficreply.App;
import com.samsung.intrafficreply.R;
import com.samsung.intrafficreply.activities.About;
import com.samsung.intrafficreply.activities.Privacy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsUtilTest {

    @Test
    public void aboutShowsTheInstalledVersion() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        String body = ((TextView) about.findViewById(R.id.body)).getText().toString();
        // The body text must end with the version line.
        assertTrue(body, body.endsWith("Version 1.0.0"));
    }

    @Test
    public void doNotTrackDropsEventsAndTurningItOffLogsAgain() {
        // Cleared first, so the assertion that follows proves that opening Privacy created the
        // client.
        AnalyticsUtil.analytics = null;
        Privacy privacy = Robolectric.buildActivity(Privacy.class).setup().get();
        assertNotNull(AnalyticsUtil.analytics);

        privacy.findViewById(R.id.checkbox_do_not_track).performClick();
        assertTrue(App.app.getSharedPreferences("privacy", Context.MODE_PRIVATE).getBoolean("do_not_track", false));
        // With do-not-track on, logging an event leaves the cleared client null: the event is
        // dropped without creating the client.
        AnalyticsUtil.analytics = null;
        AnalyticsUtil.LogEvent("app_close");
        assertNull(AnalyticsUtil.analytics);

        // Unchecking the box stores false and creates the client again.
        privacy.findViewById(R.id.checkbox_do_not_track).performClick();
        assertFalse(App.app.getSharedPreferences("privacy", Context.MODE_PRIVATE).getBoolean("do_not_track", true));
        assertNotNull(AnalyticsUtil.analytics);
    }
}
