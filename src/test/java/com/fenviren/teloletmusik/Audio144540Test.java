/*
 * Drives the Audio144540 screen under Robolectric through the ScreenDriver helpers, one feature
 * per test. Unlike a fixed list, this playlist is expanded from the server at first open, saved,
 * and loaded from the save on later opens. The tests tell these two paths apart by the broadcasts
 * sent under the MANAGER prefix. launch keeps the server base address in base, so a test can build
 * its own remote URIs and write a saved playlist that the next open loads.
 */
package com.fenviren.teloletmusik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.RingtoneManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import com.fenviren.teloletmusik.stubs.ReplacementServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Audio144540 from its launcher entry, one test per feature (list, playback, shuffle and repeat, track info,
 * ringtone, share, offline copy, refresh, about and navigation), driven as a user does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class Audio144540Test extends ScreenDriver {
    /**
     * Common prefix of the playlist manager's broadcast actions; a test appends PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED to it.
     */
    private static final String MANAGER = "com.fenviren.teloletmusik.Audio144540.PlaylistManager.broadcast.";

    /**
     * Base address returned by ReplacementServer.start, set fresh in launch before every test.
     */
    private String base;

    @Before
    public void launch() throws Exception {
        // The server starts before open, and its address is kept for URIs built later in a test.
        base = ReplacementServer.start();
        open("Audio144540");
    }

    @Test
    public void listsItsExpandedPlaylistAndLoadsTheSavedOneAfterARestart() {
        List<String> titles = titles();
        // The first open expands the playlist to these six rows, in this order.
        assertEquals(Arrays.asList("Mountain Road", "Coastal Run", "Remote Track", "Live Stream", "Remote Telolet",
                "Server Session"), titles);
        Host.leave(screen);
        // Broadcasts are cleared between leaving and reopening, so the checks below see only what
        // the second open sent: a load of the saved list and no new expansion.
        shadowOf(screen.getApplication()).clearBroadcastIntents();
        open("Audio144540");
        assertEquals(titles, titles());
        assertTrue(broadcasts().contains(MANAGER + "PLAYLIST_LOADED"));
        assertFalse(broadcasts().contains(MANAGER + "PLAYLIST_EXPANDED"));
    }

    @Test
    public void tappedRowPlaysAndTheControlsDriveTheService() {
        tap("Mountain Road");
        assertEquals("Mountain Road", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_total));
        assertShown(R.id.pause, R.id.play);
        assertEquals("Playing", state("Mountain Road"));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertShown(R.id.play, R.id.pause);
        // Unlike Audio144537Test, the row state label is also checked after pausing.
        assertEquals("Paused", state("Mountain Road"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1200, true);
        Host.run();
        assertEquals(1200, service.getPosition());
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.next);
        assertEquals("Coastal Run", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Mountain Road", text(R.id.track_title));
        click(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("No track", text(R.id.track_title));
        // After stop the play button shows again and pause is hidden.
        assertShown(R.id.play, R.id.pause);
    }

    @Test
    public void shuffleAndRepeatFollowIndicatorsAndSubmenusAndStayAfterARestart() {
        click(R.id.indicator_shuffle_box);
        assertEquals(PlayOrder.SHUFFLE, service.getPlayOrder());
        // Turning shuffle on by its indicator also raises this toast.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat_box);
        assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
        option(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        option(R.id.shuffle_mode_off);
        assertEquals(PlayOrder.SEQUENTIAL, service.getPlayOrder());
        // Ending with shuffle_mode_on leaves shuffle on and repeat all as the state to carry
        // across the restart.
        option(R.id.shuffle_mode_on);

        Host.leave(screen);
        // The service, both indicator drawables and the checked repeat item must still show those
        // modes after reopening.
        open("Audio144540");
        assertEquals(PlayOrder.SHUFFLE, service.getPlayOrder());
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawable(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_all, drawable(R.id.indicator_repeat));
        assertTrue(options().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoShowsTagsOfAssetAndRemoteFileAndTheStreamsStatus() throws Exception {
        // Both sources are registered with HostMetadata before any info is requested, so the tag
        // lookups can read them.
        HostMetadata.addAsset(screen, "Audio144540/playlist_607654_417767_144540/mountain_road.ogg");
        HostMetadata.addUrl(item("Remote Track").getUri());
        assertEquals("Telolet Test Band", trackInfo("Mountain Road", R.id.artist_text));
        assertEquals("Server Sessions", trackInfo("Remote Track", R.id.album_text));
        assertTrue(trackInfo("Live Stream", R.id.shoutcast_text).startsWith("Stream is online"));

        // trackInfoAfterTurning for Coastal Run must come back with that same title.
        assertEquals("Coastal Run", trackInfoAfterTurning("Coastal Run"));
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSound() {
        // types and items are parallel arrays: entry i of items sets the default of type i, so
        // both must keep the same length and order.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] items = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        for (int i = 0; i < types.length; i++) {
            contextItem("Coastal Run", items[i]);
            // The setting finishes before RingtoneManager is asked for the default.
            Host.run();
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, types[i]));
        }
    }

    @Test
    public void sharesTheTrackTheOptionsAndTheProvider() {
        addSharer();
        contextItem("Coastal Run", R.string.audio_context_menu_share);
        assertEquals("Listening to Coastal Run", sharedText());
        tap("Remote Track");
        option(R.id.share);
        // The options share of the playing remote track appends its URI, while the context share
        // above sends the title only.
        assertEquals("Listening to Remote Track " + item("Remote Track").getUri(), sharedText());
        // The wrapped provider fills a fresh submenu, and performing its entry with id 0 must send
        // the same text.
        ShareActionProvider provider = (ShareActionProvider) ((com.actionbarsherlock.internal.view.ActionProviderWrapper)
                options().findItem(R.id.share).getActionProvider()).unwrap();
        com.actionbarsherlock.view.SubMenu sharers = new com.actionbarsherlock.internal.view.menu.MenuBuilder(screen)
                .addSubMenu("Share");
        provider.onPrepareSubMenu(sharers);
        sharers.performIdentifierAction(0, 0);
        assertEquals("Listening to Remote Track " + item("Remote Track").getUri(), sharedText());
    }

    @Test
    public void remoteTrackIsDownloadedPlayedResetDeletedDownloadedInBackgroundAndCancelled() throws Exception {
        String uri = item("Remote Track").getUri();
        contextItem("Remote Track", R.string.audio_context_menu_download);
        // The wait ends only when the track plays from its stored copy, not from a stream.
        Host.runUntil(() -> service.isPlaying() && !service.isStreaming());
        assertEquals(uri, service.getCurrentItem().getUri());

        click(R.id.pause);
        // Seeking to 1200 while paused gives reset position a value to bring back to 0.
        service.seekTo(1200);
        contextItem("Remote Track", R.string.audio_context_menu_reset_position);
        Host.run();
        assertEquals(0, service.getPosition());

        // Playback stops before the copy is deleted, then a background download must store it
        // again without starting playback.
        click(R.id.stop);
        contextItem("Remote Track", R.string.audio_context_menu_delete_from_cache);
        Host.runUntil(() -> AudioCacheMap.cachedPath(uri) == null);
        contextItem("Remote Track", R.string.audio_context_menu_download_in_background);
        Host.runUntil(() -> AudioCacheMap.cachedPath(uri) != null);
        assertTrue(service.isStopped());

        // A playlist saved by an earlier run holds a remote file the server sends slowly.
        Host.leave(screen);
        // The slow path sits under the same base, so the track comes from the server this test
        // started.
        String slow = base + "/slow/remote_track.ogg";
        // addTracks takes parallel arrays, one entry per track: here a single track, Slow Track,
        // at the slow URI.
        Playlist saved = new PlaylistExpander("Audio144540/playlist_607654_417767_144540", "Audio144540/playlist_607654_417767_144540")
                .addTracks(new String[] {slow}, new String[] {"Slow Track"}, new String[] {""}, new String[] {"remote"}).build();
        // The playlist is written while the screen is away, so the next open loads it instead of
        // expanding a new list, as the first test checks.
        new PlaylistFile(saved).save(screen, "Audio144540_playlist.json");
        open("Audio144540");
        AudioCacheService cache = Host.service(AudioCacheService.class);
        contextItem("Slow Track", R.string.audio_context_menu_download_in_background);
        // Cancel is sent only after the status reads DOWNLOADING, so it stops a download that is
        // actually running.
        Host.runUntil(() -> cache.getStatus(slow) == CacheState.DOWNLOADING);
        contextItem("Slow Track", R.string.audio_context_menu_cancel_download);
        Host.runUntil(() -> cache.getStatus(slow) == CacheState.CANCELLED);
        // A cancelled download must leave no path mapped for its URI.
        assertNull(AudioCacheMap.cachedPath(slow));
    }

    @Test
    public void refreshExpandsThePlaylistAgainShowingProgress() {
        // Broadcasts are cleared first, so a PLAYLIST_EXPANDED found below can only come from this
        // refresh.
        shadowOf(screen.getApplication()).clearBroadcastIntents();
        Menu menu = options();
        // The same menu instance is passed in and checked, since the refresh item's action view is
        // set and cleared on that instance.
        option(menu, R.id.refresh);
        // While the refresh runs, the item carries an action view as its progress display, and
        // Host.run must clear it again.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        Host.run();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertTrue(broadcasts().contains(MANAGER + "PLAYLIST_EXPANDED"));
        // The refreshed list again holds the last row of the expanded playlist.
        assertTrue(titles().contains("Server Session"));
    }

    @Test
    public void aboutGoToCurrentTrackStopAndHome() {
        option(R.id.about);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        option(R.id.goto_current_track);
        // With no track played yet, going to the current track only shows a toast.
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
        tap("Server Session");
        // Reset after the tap, so a null toast afterwards shows the go-to only moved the selection
        // to Server Session.
        ShadowToast.reset();
        option(R.id.goto_current_track);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(position("Server Session"), list.getSelectedItemPosition());
        option(R.id.stop);
        // The stop is delivered before the service is checked.
        Host.run();
        assertTrue(service.isStopped());
        // The home item of the action bar finishes the screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }
}
