/*
 * Starts a trip in @Before and then feeds the app message notifications, SMS broadcasts and
 * phone-state broadcasts. Each test checks the answers that go out. Notification replies show up
 * as REPLY_ACTION broadcasts that carry the RemoteInput text. SMS replies are read from the shadow
 * SmsManager. Copies of answered notifications are posted with the dark icon. notificationId
 * numbers each fake notification, and smsSent resets the shared SMS record.
 */
package com.samsung.intrafficreply.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Looper;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.samsung.intrafficreply.App;
import com.samsung.intrafficreply.Phone;
import com.samsung.intrafficreply.R;
import com.samsung.intrafficreply.constants.AppPackage;
import com.samsung.intrafficreply.net.NotificationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Replies go out through each caller of ReplyService, once per sender per trip. */
@RunWith(RobolectricTestRunner.class)
public class ReplyServiceTest {

    /**
     * Each reply PendingIntent broadcasts this action, which lets notificationReplies pick the
     * replies out of everything the app broadcast.
     */
    static final String REPLY_ACTION = "test.REPLY";

    Application app;
    NotificationService listener;
    /**
     * Rises with each message. It gives each PendingIntent its own request code, because
     * getBroadcast with an equal intent and the same code would return the first PendingIntent,
     * still carrying the first sender's extra.
     */
    int notificationId;

    @Before
    public void startTrip() {
        app = RuntimeEnvironment.getApplication();
        Phone.grantAll();
        Phone.enableApplications(AppPackage.WHATSAPP, AppPackage.STOCK_PHONE_PACKAGE_NAME, AppPackage.STOCK_SMS_PACKAGE_NAME);
        // Auto-reply "always off": the user starts the trip, with no public-transport check.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putBoolean("autoreply", false).putString("reply_type", "generic").commit();
        TripService.TripStart(true);
        assertEquals(TripService.STATE_STARTED, TripService.getTripState());
        // setupService creates the listener through its lifecycle, so onNotificationPosted can be
        // called on it directly.
        listener = Robolectric.setupService(NotificationService.class);
        smsSent(); // the SMS manager outlives a test: forget an earlier test's message
    }

    StatusBarNotification message(String sender, String text) {
        // The current time puts the message after the trip start, which is the case that gets
        // answered.
        return message(sender, text, System.currentTimeMillis(), false);
    }

    StatusBarNotification message(String sender, String text, long now, boolean group) {
        // FLAG_MUTABLE is needed because the reply text is filled into the intent when it is sent;
        // an immutable PendingIntent would drop it.
        PendingIntent reply = PendingIntent.getBroadcast(app, ++notificationId, new Intent(REPLY_ACTION).putExtra("sender", sender),
                PendingIntent.FLAG_MUTABLE);
        // The action is added only through WearableExtender, so the replies the tests expect come
        // from the wearable actions.
        Notification.Action action = new Notification.Action.Builder(Icon.createWithResource(app, R.drawable.ic_reply), "Reply", reply)
                .addRemoteInput(new RemoteInput.Builder(AppPackage.WHATSAPP_REPLY).build()).build();
        Notification notification = new Notification.Builder(app, "chat")
                .setSmallIcon(R.drawable.ic_notification).setContentTitle(sender).setContentText(text).setWhen(now)
                .setCategory(Notification.CATEGORY_MESSAGE).addExtras(groupExtra(group))
                .extend(new Notification.WearableExtender().addAction(action)).build();
        // The post time is the `now` passed in, so an earlier value makes the message predate the
        // trip.
        return new StatusBarNotification(AppPackage.WHATSAPP, AppPackage.WHATSAPP, notificationId, null, 0, 0, notification,
                Process.myUserHandle(), null, now);
    }

    static android.os.Bundle groupExtra(boolean group) {
        android.os.Bundle extras = new android.os.Bundle();
        extras.putBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION, group);
        return extras;
    }

    void post(StatusBarNotification sbn) {
        // RankingMap has no public constructor, so its hidden one is called with an empty Ranking
        // array.
        NotificationListenerService.RankingMap ranking = ReflectionHelpers.callConstructor(NotificationListenerService.RankingMap.class,
                ReflectionHelpers.ClassParameter.from(NotificationListenerService.Ranking[].class, new NotificationListenerService.Ranking[0]));
        listener.onNotificationPosted(sbn, ranking);
    }

    /** The replies sent through the notifications' RemoteInputs, as "sender: text". */
    List<String> notificationReplies() {
        List<String> replies = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (!REPLY_ACTION.equals(sent.getAction())) continue;
            // The sender extra comes from message(), and the text is the one the service filled
            // into the RemoteInput results.
            replies.add(sent.getStringExtra("sender") + ": " + RemoteInput.getResultsFromIntent(sent).getCharSequence(AppPackage.WHATSAPP_REPLY));
        }
        return replies;
    }

    void deliver(Intent broadcast) {
        app.sendBroadcast(broadcast);
        // Idling the main looper delivers the broadcast to the app's receivers before the caller
        // checks what was sent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The destination of the SMS sent since the last call, or null. */
    String smsSent() {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
        // Clearing makes the next call return null unless a new SMS went out, which is how the
        // tests prove that no second reply was sent.
        sms.clearLastSentTextMessageParams();
        return sent == null ? null : sent.getDestinationAddress();
    }

    @Test
    public void notificationIsAnsweredOncePerSenderAndCopied() {
        post(message("Alice", "Are you coming?"));
        post(message("Alice", "Hello?"));
        post(message("Bob", "Lunch?"));
        post(message("Bob", "Today?"));

        List<String> replies = notificationReplies();
        // Four messages from two senders give two replies, one for each sender.
        assertEquals(replies.toString(), 2, replies.size());
        List<String> generic = new ArrayList<>();
        // Each generic reply is stored as fields joined by "|" and escaped because split takes a
        // regex; for "a|b" this keeps "b", the text that is sent.
        for (String reply : app.getResources().getStringArray(R.array.replies_generic)) generic.add(reply.split("\\|")[1]);
        // 7 is the length of "Alice: " and 5 the length of "Bob: ", so the substrings are the bare
        // reply texts.
        assertTrue(replies.get(0), replies.get(0).startsWith("Alice: ") && generic.contains(replies.get(0).substring(7)));
        assertTrue(replies.get(1), replies.get(1).startsWith("Bob: ") && generic.contains(replies.get(1).substring(5)));
        List<String> copies = new ArrayList<>();
        for (Notification posted : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (posted.getSmallIcon().getResId() == R.drawable.ic_notification_dark) copies.add(posted.extras.getString(Notification.EXTRA_TITLE));
        }
        // Sorted because the order in which the copies were posted is not part of the check.
        copies.sort(null);
        assertEquals(List.of("Alice", "Bob"), copies);
    }

    @Test
    public void smsIsAnsweredBySmsOncePerSender() {
        deliver(Phone.smsReceived("+31612345678", "Hi"));
        // The first SMS from a number is answered to that number, the second is not, and a new
        // number gets its own answer.
        assertEquals("+31612345678", smsSent());
        deliver(Phone.smsReceived("+31612345678", "Still there"));
        assertNull(smsSent());
        deliver(Phone.smsReceived("+32470123456", "Hello"));
        assertEquals("+32470123456", smsSent());
    }

    @Test
    public void anEmptyOwnTextHoldsTheReplyUntilFilledInAndALongAccentedOneGoesInParts() {
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("reply_type", "own").putString("own_reply", "").commit();
        deliver(Phone.smsReceived("+31612345678", "Hi"));
        // With an empty own text, no SMS goes out for this message.
        assertNull(smsSent());

        // ê and ô lie outside the GSM 7-bit alphabet, so the message needs UCS-2, which holds 70
        // characters per SMS. This text is longer than 70, so it goes out in parts.
        String own = "Je suis en route, je ne peux pas répondre tout de suite. Même à la fête, côté route, je réponds plus tard.";
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("own_reply", own).commit();
        deliver(Phone.smsReceived("+31612345678", "Hi again"));
        ShadowSmsManager.TextMultipartParams parts = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("+31612345678", parts.getDestinationAddress());
        // Joining the parts must give back the whole text, with nothing lost or added by the
        // split.
        assertEquals(own, String.join("", parts.getParts()));
    }

    @Test
    public void missedCallIsAnsweredBySmsOncePerCaller() {
        for (int call = 0; call < 2; call++) {
            // Ringing followed by idle with no offhook counts as a missed call. Two such calls
            // from one number give one SMS.
            deliver(Phone.phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+31612345678"));
            deliver(Phone.phoneState(TelephonyManager.EXTRA_STATE_IDLE, "+31612345678"));
            assertEquals(call == 0 ? "+31612345678" : null, smsSent());
        }
    }

    @Test
    public void groupChatsAndMessagesFromBeforeTheTripAreNotAnswered() {
        post(message("Family", "Dinner at 7", System.currentTimeMillis(), true));
        // Posted 60,000 ms, one minute, before the trip started, so it counts as an earlier
        // message.
        post(message("Carol", "Earlier message", App.app.getTripStartTimestamp() - 60_000, false));
        assertEquals(List.of(), notificationReplies());
    }

    @Test
    public void anAnsweredCallIsNotAnswered() {
        deliver(Phone.phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+31612345678"));
        // Offhook between ringing and idle marks the call as answered, so no SMS follows.
        deliver(Phone.phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "+31612345678"));
        deliver(Phone.phoneState(TelephonyManager.EXTRA_STATE_IDLE, "+31612345678"));
        assertNull(smsSent());

        // The phone sends each state without and with the number.
        for (String state : List.of(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE)) {
            deliver(Phone.phoneState(state, null));
            deliver(Phone.phoneState(state, "+31612345679"));
        }
        assertNull(smsSent());
    }
}
