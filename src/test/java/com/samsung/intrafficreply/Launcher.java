/*
 * Stands in for a phone and a user when run as a test. It restores saved preferences into the
 * app's data directory before Main is built, so that run sees the earlier state, and saves them
 * back at the end. follow() builds every activity that the current one starts, and idle() runs the
 * looper and draws frames between steps. Each tap resolves an id name at run time, clicks that
 * view and follows again.
 */
package com.samsung.intrafficreply;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.samsung.intrafficreply.activities.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/**
 * The start: does the phone's part. It keeps the app's preferences between runs in
 * target/launcher, starts activities.Main as the phone's launcher does, follows the activity that
 * Main starts, taps the views named in -Dtap (ids, comma-separated) as a user would, and prints
 * the screen it ends on and saves a PNG of it under target/launcher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Launcher {

    /**
     * A path relative to the working directory that the test is run from.
     */
    static final File STORE = new File("target/launcher/shared_prefs");

    @Test
    public void launch() throws Exception {
        File prefs = new File(RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs");
        // Copied before any activity exists, so the app reads the restored preferences from its
        // first access.
        copy(STORE, prefs);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity activity = follow(Robolectric.buildActivity(Main.class, launch).setup().get());

        // An unset property gives [""], and that empty entry is skipped.
        for (String tap : System.getProperty("tap", "").split(",")) {
            if (tap.isEmpty()) continue;
            // getIdentifier returns 0 for an unknown name; findViewById then returns null and the
            // click fails the run.
            int id = activity.getResources().getIdentifier(tap, "id", activity.getPackageName());
            activity.findViewById(id).performClick();
            activity = follow(activity);
        }

        View screen = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(screen);
        // The bitmap takes the decor view's size, which follows the w360dp-h640dp qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/launcher/" + activity.getClass().getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved " + png);

        // Copied back last, so the next run starts from the state this one ended in.
        copy(prefs, STORE);
    }

    /** Starts each activity that the current one started, until one starts no other. */
    static Activity follow(Activity activity) {
        idle(activity);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // An intent without a component cannot be built here, so following stops at the current
        // activity.
        while (next != null && next.getComponent() != null) {
            try {
                // The class is loaded by name and must be an Activity; asSubclass throws for any
                // other class.
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(type, next).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            idle(activity);
            next = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    /** Lets a second pass, drawing a frame every 16 ms as the phone does, so scrolls and animations run. */
    public static void idle(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        // createBitmap rejects a zero size, which a view that has not been laid out can report, so
        // each side is at least 1.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888));
        // 60 frames of 16 ms advance the main looper by 960 ms in all.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            screen.draw(canvas);
        }
    }

    static void printTexts(View view) {
        // Views that are hidden or have no visible area on screen are left out.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Children are visited in order, depth first, so texts print in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }

    /**
     * Only the files directly in the folder are copied. A missing source folder gives null from
     * listFiles and copies nothing.
     */
    static void copy(File from, File to) throws Exception {
        to.mkdirs();
        File[] files = from.listFiles();
        if (files == null) return;
        for (File file : files) {
            Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
