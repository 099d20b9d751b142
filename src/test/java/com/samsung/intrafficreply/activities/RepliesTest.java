/*
 * Checks the text of the SMS the app sends back to an incoming message during a trip, and how the
 * preview's block checkboxes limit which replies go out. Before each test all permissions are
 * granted, two messaging packages are enabled, autoreply is switched off and a trip is started by
 * hand. replyTo broadcasts an incoming SMS, runs the main looper and reads the last text the
 * shadow SmsManager recorded. texts strips the order prefix from a bundled string array so the
 * answers can be matched against it.
 */
package com.samsung.intrafficreply.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.samsung.intrafficreply.App;
import com.samsung.intrafficreply.Phone;
import com.samsung.intrafficreply.R;
import com.samsung.intrafficreply.constants.AppPackage;
import com.samsung.intrafficreply.fragments.RepliesPreviewPage;
import com.samsung.intrafficreply.services.TripService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The reply texts follow the Replies screen; the preview blocks replies but never the last one. */
@RunWith(RobolectricTestRunner.class)
public class RepliesTest {

    @Before
    public void tripStarted() {
        Phone.grantAll();
        Phone.enableApplications(AppPackage.WHATSAPP, AppPackage.STOCK_SMS_PACKAGE_NAME);
        // With autoreply off, no fences are registered (SettingsTest checks this), so the trip
        // state here is set only by the next line.
        App.app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("autoreply", false).commit();
        TripService.TripStart(true);
    }

    /** The text of the SMS that answers a message from the given number. */
    static String replyTo(String number) {
        App.app.sendBroadcast(Phone.smsReceived(number, "Hi"));
        // The broadcast is delivered on the main looper, so the looper must be run before the sent
        // message can be read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
    }

    static List<String> texts(int array) {
        List<String> texts = new ArrayList<>();
        // Array entries look like 2|On the road; the pipe is escaped because split takes a regex,
        // and element 1 is the text, here On the road.
        for (String entry : App.app.getResources().getStringArray(array)) texts.add(entry.split("\\|")[1]);
        return texts;
    }

    @Test
    public void theReplyIsTheOwnTextOrOneOfTheChosenCategory() {
        App.app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("reply_type", "fun").commit();
        // A stored stack of fun replies, 3,4; the assert after building Replies checks that
        // opening the screen leaves it untouched.
        App.app.getSharedPreferences("replies_stack", Context.MODE_PRIVATE).edit().putString("stack", "3,4").commit();
        Replies replies = Robolectric.buildActivity(Replies.class).setup().get();
        assertEquals("3,4", App.app.getSharedPreferences("replies_stack", Context.MODE_PRIVATE).getString("stack", null));
        // With own reply chosen, the answer is whatever the text field holds at the moment the SMS
        // arrives.
        replies.findViewById(R.id.setting_reply_own).performClick();
        ((EditText) replies.findViewById(R.id.input_own_reply)).setText("Driving, back at five");
        assertEquals("Driving, back at five", replyTo("+31600000001"));

        replies.findViewById(R.id.setting_reply_fun).performClick();
        assertTrue(texts(R.array.replies_fun).contains(replyTo("+31600000002")));

        // With nl-NL stored and generic chosen, the answer matches none of the bundled generic
        // texts and starts with Ik, so the stored replies follow the language.
        App.app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("language", "nl-NL").commit();
        replies.findViewById(R.id.setting_reply_generic).performClick();
        String dutch = replyTo("+31600000003");
        assertTrue(dutch, texts(R.array.replies_generic).stream().noneMatch(dutch::equals));
        assertTrue(dutch, dutch.startsWith("Ik "));
    }

    @Test
    public void blockedRepliesAreNotSentAndTheLastOneCannotBeBlocked() {
        App.app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("reply_type", "generic").commit();
        App.app.getSharedPreferences("replies_generic", Context.MODE_PRIVATE).edit()
                .putBoolean("1|First", false).putBoolean("2|Second", false).commit();
        // Building the preview fills the static RepliesPreview.fragments list with one page per
        // reply.
        Robolectric.buildActivity(RepliesPreview.class).setup();
        RepliesPreviewPage first = RepliesPreview.fragments.get(0);
        RepliesPreviewPage second = RepliesPreview.fragments.get(1);
        // Each page has an embargo checkbox that blocks that page's reply.
        CheckBox blockFirst = first.getView().findViewById(R.id.embargo);
        CheckBox blockSecond = second.getView().findViewById(R.id.embargo);

        blockFirst.performClick();
        // Blocking the first leaves only one unblocked reply, so the second checkbox is disabled:
        // the last reply can't be blocked.
        assertFalse(blockSecond.isEnabled());
        String kept = second.Reply();
        // Three senders in a row, +31600000010 to +31600000012, all get the kept reply, and the
        // blocked one is never sent.
        for (int sender = 0; sender < 3; sender++) assertEquals(kept, replyTo("+3160000001" + sender));

        blockFirst.performClick();
        assertTrue(blockSecond.isEnabled());
        // Unblocking enables the other checkbox again and stores false again, so no key is left
        // holding true.
        assertFalse(App.app.getSharedPreferences("replies_generic", Context.MODE_PRIVATE).getAll().containsValue(true));
    }
}
