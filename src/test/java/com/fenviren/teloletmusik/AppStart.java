/*
 * Runs as a plain Java program that executes its own single JUnit test under Robolectric. main
 * passes the screen name through the app.screen system property; start launches that screen and
 * prints its title and shown texts; the exit code is 0 only when the test passed. launch and
 * shownTexts are static, so other test code can reuse them.
 */
package com.fenviren.teloletmusik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenviren.teloletmusik.stubs.ReplacementServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: launches one screen under Robolectric, the app's host, the way a launcher does
 * (its MAIN/LAUNCHER entry of the manifest), lets it settle and prints what it shows.
 * Usage: mvn -q test-compile exec:java -Dexec.args=Audio144533
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        // JUnitCore builds its own test instance, so the name travels as a system property; with
        // no argument the name is empty, and no launcher entry matches it.
        System.setProperty("app.screen", args.length > 0 ? args[0] : "");
        Result result = new JUnitCore().run(AppStart.class);
        for (Failure failure : result.getFailures()) {
            // Failures go to stderr, which leaves stdout for the screen's texts.
            System.err.println(failure.getMessage());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("app.screen", "");
        ReplacementServer.start();
        Activity activity = launch(screen);
        System.out.println("screen: " + screen);
        // The action bar's title is used when the screen has an action bar, else the window title.
        System.out.println("title: " + (activity.getActionBar() != null
                ? activity.getActionBar().getTitle() : activity.getTitle()));
        for (String line : shownTexts(activity.getWindow().getDecorView())) {
            System.out.println(line);
        }
    }

    /** Resolves the launcher entry named screen from the manifest and starts its activity. */
    static Activity launch(String screen) {
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        String name = null;
        // Only this package's launcher entries are searched, and the class name must be the
        // package, a dot and screen, e.g. com.fenviren.teloletmusik.Audio144533.
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.equals(context.getPackageName() + "." + screen)) {
                name = info.activityInfo.name;
            }
        }
        // A screen without a launcher entry fails before any host setup runs.
        if (name == null) {
            throw new AssertionError("no launcher entry for '" + screen + "' in the manifest");
        }
        // HostMedia and Host are set up after the manifest check and before the activity class is
        // loaded and created.
        HostMedia.setUp();
        Host.setUp();
        Class<? extends Activity> type;
        try {
            type = Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(screen + " is not in the build yet");
        }
        // setup() takes the activity through create, start and resume until it is visible; the
        // launcher intent gets the explicit class name.
        Activity activity = Robolectric.buildActivity(type, new Intent(main).setClassName(context, name))
                .setup().get();
        // Lets the screen settle: work handed to background threads posts its results back.
        for (int i = 0; i < 10; i++) {
            // Each of the 10 rounds moves the main looper on by 100 ms of virtual time and sleeps
            // 50 ms of real time for background threads: one virtual second and about half a real
            // second in all.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, not swallowed.
                Thread.currentThread().interrupt();
            }
        }
        Host.run();
        return activity;
    }

    /** The texts of the shown views, and each row of a list or grid as one line. */
    static List<String> shownTexts(View view) {
        List<String> lines = new ArrayList<>();
        // isShown is false when the view or any ancestor is hidden, so a hidden branch adds
        // nothing.
        if (!view.isShown()) {
            return lines;
        }
        // An empty TextView adds no line, and since it is not a ViewGroup the walk ends there.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            lines.add("text: " + ((TextView) view).getText());
        } else if (view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            Adapter adapter = list.getAdapter();
            // Child i is taken as position i, which holds while the list is scrolled to its top; a
            // list's own children are not walked in any other way.
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                // A laid-out row as shown; rows past the screen are made by the adapter.
                View row = i < list.getChildCount() ? list.getChildAt(i) : adapter.getView(i, null, list);
                // Each row becomes one line, e.g. row 0: Harbour Horn | image 48x48.
                lines.add("row " + i + ": " + String.join(" | ", rowTexts(row)));
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                lines.addAll(shownTexts(group.getChildAt(i)));
            }
        }
        return lines;
    }

    private static List<String> rowTexts(View view) {
        List<String> texts = new ArrayList<>();
        // Rows made by the adapter are not attached to the window, so each view's own visibility
        // is checked instead of isShown.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            Drawable image = ((ImageView) view).getDrawable();
            // An image has no text, so it is reported by its intrinsic size.
            texts.add("image " + image.getIntrinsicWidth() + "x" + image.getIntrinsicHeight());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(rowTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
