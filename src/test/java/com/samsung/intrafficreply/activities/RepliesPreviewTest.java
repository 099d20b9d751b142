/*
 * Checks the replies preview screen's layout and paging: the done button's width depends on
 * whether a next button is shown, and after a recreate the next button still blanks the page it
 * leaves. Both tests seed the preferences the screen reads before building it, setting settings to
 * reply_type generic and writing replies_generic with one key per reply.
 */
package com.samsung.intrafficreply.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.samsung.intrafficreply.App;
import com.samsung.intrafficreply.Launcher;
import com.samsung.intrafficreply.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RepliesPreviewTest {

    @Test
    public void doneTakesHalfTheWidthBesideNextAndAllOfItAlone() {
        // Keys in replies_generic take the form order|text, and false marks a reply that is not
        // blocked. Two such entries give two pages, so a next button is needed.
        App.app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("reply_type", "generic").commit();
        App.app.getSharedPreferences("replies_generic", Context.MODE_PRIVATE).edit()
                .putBoolean("1|Driving", false).putBoolean("2|On the road", false).commit();
        RepliesPreview preview = Robolectric.buildActivity(RepliesPreview.class).setup().get();
        View done = preview.findViewById(R.id.button_done);
        View parent = (View) done.getParent();
        assertEquals(View.VISIBLE, preview.findViewById(R.id.button_next).getVisibility());
        // Beside a visible next button, done gets half of its parent's width; a parent of 1080 px
        // would give 540.
        assertEquals(parent.getWidth() / 2, done.getWidth());

        // Removing one entry leaves a single reply, so next is gone and done fills its parent.
        App.app.getSharedPreferences("replies_generic", Context.MODE_PRIVATE).edit().remove("2|On the road").commit();
        preview = Robolectric.buildActivity(RepliesPreview.class).setup().get();
        done = preview.findViewById(R.id.button_done);
        assertEquals(View.GONE, preview.findViewById(R.id.button_next).getVisibility());
        assertEquals(((View) done.getParent()).getWidth(), done.getWidth());
    }

    @Test
    public void afterARotationTheNextButtonStopsThePageItLeaves() {
        App.app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("reply_type", "generic").commit();
        // Each reply carries a link, so each page's WebView loads a URL that can be read after the
        // switch.
        App.app.getSharedPreferences("replies_generic", Context.MODE_PRIVATE).edit()
                .putBoolean("1|Look http://one.test/", false).putBoolean("2|See http://two.test/", false).commit();
        ActivityController<RepliesPreview> controller = Robolectric.buildActivity(RepliesPreview.class).setup();
        // recreate() destroys and rebuilds the activity the way a rotation does, so the pages
        // checked below are the restored ones.
        controller.recreate();
        RepliesPreview preview = controller.get();
        Launcher.idle(preview);

        preview.findViewById(R.id.button_next).performClick();
        Launcher.idle(preview);
        List<String> urls = new ArrayList<>();
        for (Fragment page : preview.getSupportFragmentManager().getFragments()) {
            urls.add(((WebView) page.getView().findViewById(R.id.web)).getUrl());
        }
        // The page left behind is expected to have been reset to about:blank; the list of all URLs
        // serves as the failure message.
        assertTrue(urls.toString(), urls.contains("about:blank"));
    }
}
