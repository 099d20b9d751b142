package com.samsung.intrafficreply.activities;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;

import com.samsung.intrafficreply.App;
import com.samsung.intrafficreply.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RepliesPreviewTest {

    @Test
    public void doneTakesHalfTheWidthBesideNextAndAllOfItAlone() {
        App.app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("reply_type", "generic").commit();
        App.app.getSharedPreferences("replies_generic", Context.MODE_PRIVATE).edit()
                .putBoolean("1|Driving", false).putBoolean("2|On the road", false).commit();
        RepliesPreview preview = Robolectric.buildActivity(RepliesPreview.class).setup().get();
        View done = preview.findViewById(R.id.button_done);
        View parent = (View) done.getParent();
        assertEquals(View.VISIBLE, preview.findViewById(R.id.button_next).getVisibility());
        assertEquals(parent.getWidth() / 2, done.getWidth());

        App.app.getSharedPreferences("replies_generic", Context.MODE_PRIVATE).edit().remove("2|On the road").commit();
        preview = Robolectric.buildActivity(RepliesPreview.class).setup().get();
        done = preview.findViewById(R.id.button_done);
        assertEquals(View.GONE, preview.findViewById(R.id.button_next).getVisibility());
        assertEquals(((View) done.getParent()).getWidth(), done.getWidth());
    }
}
