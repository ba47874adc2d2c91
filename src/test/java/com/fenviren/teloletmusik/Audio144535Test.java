package com.fenviren.teloletmusik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.SubMenu;
import com.fenviren.teloletmusik.stubs.ReplacementServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/** Audio144535 from its launcher entry: the jobs A to I of PROJECT.md, each driven through the screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio144535Test {
    private static final String FOLDER = "Audio144535/playlist_607654_417767_144535";

    private String remote;
    private Audio144535 screen;
    private ListView list;

    @Before
    public void launch() throws Exception {
        remote = ReplacementServer.start() + "/files/remote_track.ogg";
        screen = (Audio144535) AppStart.launch("Audio144535");
        list = screen.getListView();
    }

    @Test
    public void listShowsTheFixedPlaylistWithNothingToRefresh() {
        assertEquals(Arrays.asList("row 0: Highway Chime | A short 494 Hz tone from the assets.",
                "row 1: Night Bus Song | A short 587 Hz tone from the assets.",
                "row 2: Remote Track | An audio file on the replacement server.",
                "row 3: Live Stream | The live stream of the replacement server."), AppStart.shownTexts(list));
        assertNull(optionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void tapPlaysAndTheControlsDriveTheService() {
        AudioService service = Host.service(AudioService.class);
        tap(0);
        assertTrue(service.isPlaying());
        assertEquals("Highway Chime", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Playing", ((TextView) list.getChildAt(0).findViewById(R.id.row_state)).getText().toString());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        Host.run();
        assertEquals(1000, service.getPosition());
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.next);
        assertEquals("Night Bus Song", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Highway Chime", text(R.id.track_title));
        click(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatModesStayAfterARestart() {
        click(R.id.indicator_shuffle_box);
        click(R.id.indicator_repeat_box);
        assertEquals(RepeatMode.ONE_TRACK, Host.service(AudioService.class).getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, Host.service(AudioService.class).getRepeatMode());
        assertEquals(PlayOrder.SHUFFLE, Host.service(AudioService.class).getPlayOrder());
        screen.finish();

        screen = (Audio144535) AppStart.launch("Audio144535");
        assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlayOrder());
        assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, shownImage(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_all, shownImage(R.id.indicator_repeat));
    }

    @Test
    public void trackInfoOfAnAssetTheRemoteFileAndTheLiveStream() throws Exception {
        HostMetadata.addAsset(screen, FOLDER + "/highway_chime.ogg");
        HostMetadata.addUrl(remote);
        View info = trackInfo(0);
        assertEquals("Telolet Test Band", text(info, R.id.artist_text));
        assertEquals("Audio144535 Samples", text(info, R.id.album_text));
        assertEquals("2013", text(info, R.id.year_text));
        assertEquals("Fenviren Remote", text(trackInfo(2), R.id.artist_text));
        info = trackInfo(3);
        assertTrue(text(info, R.id.title_text).endsWith("Server Session"));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online"));
    }

    @Test
    public void assetTrackBecomesRingtoneNotificationAndAlarmButNotTheStream() {
        int[] items = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < items.length; i++) {
            contextItem(1, items[i]);
            Host.run();
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, types[i]));
        }
        contextItem(3, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareFromTheRowTheMenuAndTheProvider() {
        contextItem(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Highway Chime", sharedText(shadowOf(screen).getNextStartedActivity()));

        tap(2);
        shadowOf(screen).clickMenuItem(R.id.share);
        String playing = "Listening to Remote Track " + remote;
        assertEquals(playing, sharedText(shadowOf(screen).getNextStartedActivity()));

        ResolveInfo sharer = new ResolveInfo();
        sharer.activityInfo = new ActivityInfo();
        sharer.activityInfo.name = "org.example.ShareActivity";
        sharer.activityInfo.packageName = "org.example";
        sharer.activityInfo.applicationInfo = new ApplicationInfo();
        sharer.activityInfo.applicationInfo.packageName = "org.example";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, playing), sharer);
        MenuBuilder menu = optionsMenu();
        SubMenu choices = menu.addSubMenu("Share");
        ((ShareActionProvider) menu.findItem(R.id.share).getActionProvider()).onPrepareSubMenu(choices);
        choices.performIdentifierAction(0, 0);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals("org.example", started.getComponent().getPackageName());
        assertEquals(playing, sharedText(started));
    }

    @Test
    public void remoteFileIsDownloadedThenPlayedFromItsCopyAndRewound() {
        AudioService service = Host.service(AudioService.class);
        contextItem(2, R.string.audio_context_menu_download);
        Host.runUntil(() -> service.isPlaying());
        assertTrue(Host.service(AudioCacheService.class).isCached(remote));
        assertFalse(service.isStreaming());
        assertEquals("Remote Track", text(R.id.track_title));

        click(R.id.pause);
        service.seekTo(1000);
        contextItem(2, R.string.audio_context_menu_reset_position);
        Host.run();
        assertEquals(0, service.getPosition());
    }

    @Test
    public void backgroundDownloadIsCancelledOrDeleted() {
        AudioCacheService cache = Host.service(AudioCacheService.class);
        contextItem(2, R.string.audio_context_menu_download_in_background);
        // Taken from the queue, as by a downloader that has started it.
        assertEquals(remote, shadowOf(screen.getApplication()).getNextStartedService()
                .getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        cache.setStatus(remote, CacheState.DOWNLOADING);
        contextItem(2, R.string.audio_context_menu_cancel_download);
        Intent cancel = shadowOf(screen.getApplication()).getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        assertEquals(remote, cancel.getStringExtra(AudioCacheService.EXTRA_FROM_URI));

        contextItem(2, R.string.audio_context_menu_download_in_background);
        Host.runUntil(() -> cache.isCached(remote));
        assertFalse(Host.service(AudioService.class).isPlaying());
        File copy = new File(cache.getPath(remote));
        assertTrue(copy.exists());
        contextItem(2, R.string.audio_context_menu_delete_from_cache);
        Host.runUntil(() -> !cache.isCached(remote));
        assertFalse(copy.exists());
    }

    @Test
    public void goToCurrentTrackAboutAndHome() {
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        tap(3);
        list.setSelection(0);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(3, list.getSelectedItemPosition());

        shadowOf(screen).clickMenuItem(R.id.about);
        assertEquals("About Telolet Musik", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    private void tap(int row) {
        list.performItemClick(row(row), row, row);
        Host.run();
    }

    // The row's view, scrolled into the list.
    private View row(int row) {
        list.setSelection(row);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(row - list.getFirstVisiblePosition());
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        Host.run();
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private int shownImage(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String sharedText(Intent intent) {
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    // The options menu as the screen builds it.
    private MenuBuilder optionsMenu() {
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        return menu;
    }

    /** Opens the track info dialog of row, waits for it, closes it and returns its view. */
    private View trackInfo(int row) {
        contextItem(row, R.string.audio_context_menu_track_info);
        Host.runUntil(() -> screen.showingTrackInfo);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View view = dialog.findViewById(R.id.scrollview);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.showingTrackInfo);
        // Robolectric prepares a managed dialog only when it creates it, a device at each showing.
        screen.removeDialog(2);
        return view;
    }

    /** Long-presses row and picks the context menu item titled title. */
    private void contextItem(int row, int title) {
        list.showContextMenuForChild(row(row));
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(screen.getString(title))) {
                items.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no context menu item " + screen.getString(title));
    }
}
