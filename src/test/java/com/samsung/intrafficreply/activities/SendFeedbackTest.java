/*
 * Submits the feedback form to a local MockWebServer and checks both the form fields that reach it
 * and the screens that follow. Before each test the server starts and App.retrofit is rebuilt on
 * its URL with a callback executor that posts to the main looper; after each test the server shuts
 * down. submit fills the form, clicks submit and builds the busy activity from the intent the form
 * started. awaitAnswer runs the main looper until the busy screen finishes, and fields decodes the
 * URL-encoded body the server recorded.
 */
package com.samsung.intrafficreply.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import com.samsung.intrafficreply.App;
import com.samsung.intrafficreply.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** The form host can't be had here: App.retrofit points at a local server. */
@RunWith(RobolectricTestRunner.class)
public class SendFeedbackTest {

    /**
     * One server per test, created in localFormHost and shut down in stop.
     */
    MockWebServer server;

    @Before
    public void localFormHost() throws Exception {
        server = new MockWebServer();
        server.start();
        // On the phone Retrofit answers on the main thread; on this JVM it has to be told.
        Handler main = new Handler(Looper.getMainLooper());
        // server.url("/") carries the port the server picked when it started, so each test's
        // Retrofit reaches that test's own server.
        App.retrofit = new Retrofit.Builder().baseUrl(server.url("/")).callbackExecutor(main::post)
                .addConverterFactory(GsonConverterFactory.create()).build();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /** Fills and submits the form; returns the busy screen that uploads it. */
    static SendFeedbackBusy submit(String name, String email, String feedback) {
        SendFeedback form = Robolectric.buildActivity(SendFeedback.class).setup().get();
        ((EditText) form.findViewById(R.id.name)).setText(name);
        ((EditText) form.findViewById(R.id.email)).setText(email);
        ((EditText) form.findViewById(R.id.feedback)).setText(feedback);
        form.findViewById(R.id.submit).performClick();
        // Robolectric only records the started intent, so the busy screen is built from that
        // intent by hand.
        Intent busy = shadowOf(form).getNextStartedActivity();
        return Robolectric.buildActivity(SendFeedbackBusy.class, busy).setup().get();
    }

    static Map<String, String> fields(RecordedRequest request) throws Exception {
        Map<String, String> fields = new HashMap<>();
        // The body is form-encoded as name=value pairs joined by &. The limit of 2 keeps a value
        // whole, and an empty field such as entry.905900224= splits into its key and an empty
        // string, which the second submit relies on.
        for (String pair : request.getBody().readUtf8().split("&")) {
            String[] parts = pair.split("=", 2);
            // Decoding turns + into a space and %XX escapes into characters, so Works+well becomes
            // Works well.
            fields.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        return fields;
    }

    /** Waits for Retrofit's answer, which it hands to the main thread. */
    static void awaitAnswer(SendFeedbackBusy busy) throws Exception {
        // Up to 50 rounds of 100 ms, about five seconds, each running the main looper so that
        // Retrofit's posted callback can finish the busy screen. It returns early once the screen
        // is finishing; on a timeout it returns quietly and the next assert fails.
        for (int i = 0; i < 50 && !busy.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    @Config(qualifiers = "nl-rBE")
    public void twoFormsReachTheServerWithTheirFieldsAndTheDoneScreenFollows() throws Exception {
        // Two 200 answers are queued, one for each submit.
        server.enqueue(new MockResponse().setResponseCode(200));
        server.enqueue(new MockResponse().setResponseCode(200));
        // Clicking do-not-track on the privacy screen stores a setting that later shows up in the
        // settings dump sent with the form.
        Robolectric.buildActivity(Privacy.class).setup().get().findViewById(R.id.checkbox_do_not_track).performClick();

        SendFeedbackBusy busy = submit("Ann", "ann@example.org", "Works well");
        Map<String, String> first = fields(server.takeRequest(5, TimeUnit.SECONDS));
        assertEquals("Ann", first.get("entry.905900224"));
        assertEquals("ann@example.org", first.get("entry.943528219"));
        assertEquals("Works well", first.get("entry.2121775982"));
        assertEquals("1.0.0", first.get("entry.1556124308"));
        // This field holds the settings as JSON text, and the test checks only that two keys are
        // present.
        assertTrue(first.get("entry.954641759").contains("\"reply_type\""));
        assertTrue(first.get("entry.954641759").contains("\"do_not_track\":true"));
        assertEquals("nl-BE", first.get("entry.478755674"));
        awaitAnswer(busy);
        // On success the busy screen starts SendFeedbackComplete.
        assertEquals(SendFeedbackComplete.class.getName(), shadowOf(busy).getNextStartedActivity().getComponent().getClassName());

        // An empty name is still sent, as an empty field.
        submit("", "bob@example.org", "No name given");
        Map<String, String> second = fields(server.takeRequest(5, TimeUnit.SECONDS));
        assertEquals("", second.get("entry.905900224"));
        assertEquals("No name given", second.get("entry.2121775982"));
    }

    @Test
    public void aFailureGoesBackWithTheErrorToastAndCancelStopsTheUpload() throws Exception {
        // A 500 answer counts as a failure: the busy screen finishes and shows the error toast.
        server.enqueue(new MockResponse().setResponseCode(500));
        SendFeedbackBusy busy = submit("Ann", "ann@example.org", "Hello");
        server.takeRequest(5, TimeUnit.SECONDS);
        awaitAnswer(busy);
        assertTrue(busy.isFinishing());
        assertEquals(busy.getString(R.string.feedback_error_sending_form), ShadowToast.getTextOfLatestToast());

        // NO_RESPONSE keeps the request open, so cancel is pressed while the upload is still
        // pending.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        busy = submit("Ann", "ann@example.org", "Hello again");
        busy.findViewById(R.id.button_cancel).performClick();
        assertTrue(busy.isFinishing());
        awaitAnswer(busy);
        // Waiting after the cancel shows that the cancelled call starts no further screen.
        assertNull(shadowOf(busy).getNextStartedActivity());
    }
}
