/*
 * Tests reach a screen only through open, which launches it through AppStart by name and keeps its
 * list view and the AudioService taken from Host. Every other method works on those fields, so
 * open must run first; restart replaces all of them and trackInfoAfterTurning replaces screen.
 * Rows are found by title: titles reads each adapter item's title, position turns a title into an
 * index or fails the test, and item, state, tap and contextItem build on it. Each action is
 * followed by Host.run or an idle of the main looper before the test reads the screen again, and
 * dialogs are read from ShadowDialog's latest dialog.
 */
package com.fenviren.teloletmusik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The audio screens' tests drive a screen as a user does, from its launcher entry: rows found by
 * title, taps, clicks, the options and context menus, the track info dialog, what is shared.
 */
abstract class ScreenDriver {
    /**
     * Kept only so that restart can open the same screen again.
     */
    private String name;
    /**
     * Set by open, so it is null until then; restart sets all three again.
     */
    Activity screen;
    ListView list;
    AudioService service;

    void open(String name) {
        this.name = name;
        screen = AppStart.launch(name);
        // The screen's layout must hold a ListView with the id android.R.id.list, or the cast
        // fails.
        list = (ListView) screen.findViewById(android.R.id.list);
        service = Host.service(AudioService.class);
    }

    /** Leaves the screen and opens it again. */
    void restart() {
        // The old screen is left before the new one is launched under the same name.
        Host.leave(screen);
        open(name);
    }

    /** Sends the screen to the background and brings it back: it stops and starts again. */
    void comeBack() {
        // Reads the shadow's field named controller by reflection, so that this same activity
        // instance goes through the calls below.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(screen), "controller");
        // The order the framework uses for an activity brought back from the background: onPause,
        // onStop, onRestart, onStart, onResume.
        controller.pause().stop().restart().resume();
        Host.run();
    }

    /**
     * Turns the device while the tags of the asset row titled title load, before the screen has
     * its playlist again; the first line of the info dialog that replaces the progress dialog.
     */
    String trackInfoAfterTurning(String title) {
        // Until reset, every AsyncTask started is dropped and never runs, so the tag load begun by
        // Track info is still pending when the device turns.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        contextItem(title, R.string.audio_context_menu_track_info);
        // Tasks started by the recreated screen run normally again.
        ShadowPausedAsyncTask.reset();
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(screen), "controller");
        // recreate gives a new activity instance, so screen must point to it; list still holds the
        // old screen's view.
        screen = controller.recreate().get();
        // Android shows the managed progress dialog again after a turn; Robolectric's activity keeps none.
        screen.showDialog(3);
        Host.run();
        assertNull("the progress dialog stays", shadowOf(screen).getDialogById(3));
        // Only the first line of the title view is returned; a title without a line break is
        // returned whole.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString().split("\n")[0];
    }

    /** An app that takes shared text, so that the share menus have one to offer. */
    void addSharer() {
        // Without a resolver for ACTION_SEND of text/plain, the share menus have nothing to list.
        ResolveInfo sharer = new ResolveInfo();
        sharer.activityInfo = new ActivityInfo();
        sharer.activityInfo.packageName = "org.example.sharer";
        sharer.activityInfo.name = "org.example.sharer.Share";
        // Both activityInfo and its applicationInfo carry the package name, so code reading either
        // finds it.
        sharer.activityInfo.applicationInfo = new ApplicationInfo();
        sharer.activityInfo.applicationInfo.packageName = "org.example.sharer";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), sharer);
    }

    /**
     * One title per adapter item, in adapter order, including items that have no row view; every
     * item must be an AudioItem or the cast fails.
     */
    List<String> titles() {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(((AudioItem) list.getItemAtPosition(i)).getTitle());
        }
        return titles;
    }

    /**
     * indexOf gives the first match, so with duplicate titles the upper row is used; -1 fails the
     * test with the title in the message.
     */
    int position(String title) {
        int position = titles().indexOf(title);
        assertTrue("no row " + title, position != -1);
        return position;
    }

    AudioItem item(String title) {
        return (AudioItem) list.getItemAtPosition(position(title));
    }

    String state(String title) {
        // getChildAt counts laid-out child views, not adapter positions, so this matches only
        // while the list shows its first row at the top and the row is laid out; otherwise it
        // gives null.
        return ((TextView) list.getChildAt(position(title)).findViewById(R.id.row_state)).getText().toString();
    }

    void tap(String title) {
        // The position is passed as the row id too.
        list.performItemClick(list.getChildAt(position(title)), position(title), position(title));
        Host.run();
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        Host.run();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The hidden view must be GONE; INVISIBLE fails the second assertion.
     */
    void assertShown(int shown, int hidden) {
        assertEquals(View.VISIBLE, screen.findViewById(shown).getVisibility());
        assertEquals(View.GONE, screen.findViewById(hidden).getVisibility());
    }

    int drawable(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The options menu as the framework builds it for the action bar. */
    Menu options() {
        // A fresh menu each call, filled by onCreatePanelMenu and then onPreparePanel, so items
        // shown or hidden in the prepare step come out as the action bar would have them.
        Menu menu = new MenuBuilder(screen);
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    void option(int id) {
        option(options(), id);
    }

    /**
     * Takes a menu already built, so a test can inspect it before selecting from it; findItem
     * gives null for an id not in it.
     */
    void option(Menu menu, int id) {
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        // Runs what the selection posted to the main looper before the test reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses the row titled title and picks the context menu item titled item. */
    void contextItem(String title, int item) {
        // The context menu is expected as the latest dialog, an AlertDialog whose list holds the
        // item titles.
        list.showContextMenuForChild(list.getChildAt(position(title)));
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Matches the item's text against the string resource; the first match is clicked,
            // with no view, and its position given as the id.
            if (items.getItemAtPosition(i).toString().equals(screen.getString(item))) {
                items.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no item's text equals the wanted title.
        throw new AssertionError("no context menu item " + screen.getString(item));
    }

    /** Picks Track info for the row titled title; the text the info dialog shows in view id. */
    String trackInfo(String title, int id) {
        contextItem(title, R.string.audio_context_menu_track_info);
        // The info dialog comes after background work, so this waits until the latest dialog is an
        // AlertDialog holding R.id.title_text.
        Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog info = ShadowDialog.getLatestDialog();
        // Checks that the dialog belongs to the row asked for, by the first line of its title.
        assertEquals(title, ((TextView) info.findViewById(R.id.title_text)).getText().toString().split("\n")[0]);
        String text = ((TextView) info.findViewById(id)).getText().toString();
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Android prepares a managed dialog on every show, Robolectric only when it creates it.
        screen.removeDialog(2);
        return text;
    }

    String sharedText() {
        // getNextStartedActivity takes the intent off the shadow's queue, so a second call sees
        // the next activity started, or null.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The actions of the broadcasts sent so far. */
    List<String> broadcasts() {
        List<String> actions = new ArrayList<String>();
        // Every broadcast the application sent since the test began, in order, not only those of
        // the last action.
        for (Intent intent : shadowOf(screen.getApplication()).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }
}
