/*
 * Checks where Main sends the user. On a fresh install it starts Onboarding. Once Home has been
 * set up, a later Main starts Home instead.
 */
package com.samsung.intrafficreply;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.samsung.intrafficreply.activities.Home;
import com.samsung.intrafficreply.activities.Main;
import com.samsung.intrafficreply.activities.Onboarding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstRunGoesToOnboardingLaterRunsHome() {
        // Only create() runs; the activity Main started is read back from its shadow.
        Main main = Robolectric.buildActivity(Main.class).create().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Onboarding.class.getName(), next.getComponent().getClassName());

        // In this test, setting Home up once is what makes later runs skip onboarding.
        Robolectric.buildActivity(Home.class, new Intent()).setup();

        main = Robolectric.buildActivity(Main.class).create().get();
        next = shadowOf(main).getNextStartedActivity();
        assertEquals(Home.class.getName(), next.getComponent().getClassName());
    }
}
