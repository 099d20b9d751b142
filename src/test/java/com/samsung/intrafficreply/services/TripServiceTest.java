/*
 * Checks TripService's state changes. They cover the gates that refuse a start, the moves between
 * started, paused, waiting and precheck, the wait timeouts measured from the last state check, the
 * status notification, and the sounds. The state lives in TripService and in App.app, and each
 * test begins from the state that healthyApp sets.
 */
package com.samsung.intrafficreply.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;

import com.samsung.intrafficreply.App;
import com.samsung.intrafficreply.Phone;
import com.samsung.intrafficreply.activities.Home;
import com.samsung.intrafficreply.utils.DateUtil;

import org.junit.Before;
import org.robolectric.shadows.ShadowMediaPlayer;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TripServiceTest {

    SharedPreferences settings;

    @Before
    public void healthyApp() {
        Phone.healthyApp();
        settings = App.app.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    @Test
    public void withAutoReplyOffOnlyForcedActionsPassAndTheHomeScreenOffLetsOnlyCompleteThrough() {
        settings.edit().putBoolean("autoreply", false).commit();
        // With autoreply off, an unforced start leaves the state empty: no trip begins.
        TripService.TripStart(false);
        assertEquals("", TripService.getTripState());

        // With auto-reply turned off on the home screen, even a forced start is refused.
        App.app.setAutoReplyOffByUserOnHomescreen(true);
        TripService.TripStart(true);
        assertEquals("", TripService.getTripState());

        // The state is set directly to stand for a running trip, and a forced complete still gets
        // through.
        TripService.setTripState(TripService.STATE_STARTED);
        TripService.TripComplete(true);
        assertEquals(TripService.STATE_COMPLETED, TripService.getTripState());
    }

    @Test
    public void aStartChecksForPublicTransportOrLeavesAWait() {
        // From no trip, an unforced start goes to precheck first.
        TripService.TripStart(false);
        assertEquals(TripService.STATE_STARTED_PRECHECK, TripService.getTripState());

        // From a wait, a start resumes the trip, and from a paused wait it returns to paused.
        TripService.setTripState(TripService.STATE_WAITING);
        TripService.TripStart(false);
        assertEquals(TripService.STATE_STARTED, TripService.getTripState());

        TripService.setTripState(TripService.STATE_WAITING_WHILE_PAUSED);
        TripService.TripStart(false);
        assertEquals(TripService.STATE_PAUSED, TripService.getTripState());

        // Wait and continue keep the paused side: paused becomes waiting while paused, and back
        // again.
        TripService.Companion.TripWait(false);
        assertEquals(TripService.STATE_WAITING_WHILE_PAUSED, TripService.getTripState());
        TripService.Companion.TripContinue(false);
        assertEquals(TripService.STATE_PAUSED, TripService.getTripState());
    }

    @Test
    public void aWaitEndsTheTripAfterFiveMinutesAndAPausedWaitAfterTen() {
        // The epoch is in seconds. 290 s is under the five-minute limit of 300 s and 310 s is over
        // it. The paused wait uses 600 s, so 590 s holds and 610 s ends the trip.
        long now = DateUtil.INSTANCE.getEpoch();
        TripService.setTripState(TripService.STATE_WAITING);
        App.app.setLastStateCheckTimestamp(now - 290);
        TripService.Companion.CheckTripState();
        assertEquals(TripService.STATE_WAITING, TripService.getTripState());
        App.app.setLastStateCheckTimestamp(now - 310);
        TripService.Companion.CheckTripState();
        assertEquals(TripService.STATE_COMPLETED, TripService.getTripState());

        TripService.setTripState(TripService.STATE_WAITING_WHILE_PAUSED);
        App.app.setLastStateCheckTimestamp(now - 590);
        TripService.Companion.CheckTripState();
        assertEquals(TripService.STATE_WAITING_WHILE_PAUSED, TripService.getTripState());
        App.app.setLastStateCheckTimestamp(now - 610);
        TripService.Companion.CheckTripState();
        assertEquals(TripService.STATE_COMPLETED, TripService.getTripState());
    }

    @Test
    public void withShowStatusOffNoStatusNotificationIsPosted() {
        settings.edit().putBoolean("autoreply", false).putBoolean("show_status", false).commit();
        TripService.TripStart(true);
        assertEquals(TripService.STATE_STARTED, TripService.getTripState());
        // The notification id is checked after the start and again after pause and resume.
        assertNull(shadowOf((NotificationManager) App.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(112072));
        TripService.TripPause(true);
        TripService.TripResume(true);
        assertEquals(TripService.STATE_STARTED, TripService.getTripState());
        assertNull(shadowOf((NotificationManager) App.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(112072));
    }

    @Test
    public void theStatusNotificationOpensHomeAtEveryTap() throws Exception {
        settings.edit().putBoolean("autoreply", false).commit();
        TripService.TripStart(true);
        // The content intent is read once and sent twice; a one-shot PendingIntent would fail on
        // the second tap.
        PendingIntent open = shadowOf((NotificationManager) App.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(112072).contentIntent;
        for (int tap = 0; tap < 2; tap++) {
            open.send();
            assertEquals(Home.class.getName(), shadowOf(App.app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void theStartAndCompleteSoundsPlayWhenSoundsAreOn() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every data source gets media info of 300 ms with no preparation delay, so the shadow
        // players can prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Collects every player created, so the list size counts the sounds played.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        settings.edit().putBoolean("autoreply", false).commit();

        TripService.TripStart(true);
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        TripService.TripComplete(true);
        assertEquals(2, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());

        // With sounds off, the next start and complete create no player, and the count stays at 2.
        settings.edit().putBoolean("play_sounds", false).commit();
        TripService.TripStart(true);
        TripService.TripComplete(true);
        assertEquals(2, players.size());
    }
}
