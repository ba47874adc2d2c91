/*
 * Each test starts ReplacementServer and opens a fresh Audio144533, then drives it through
 * ScreenDriver's helpers by shown titles and view ids. Host runs the posted and background work
 * before the assertions check the screen, the playback service and the cache service.
 */
package com.fenviren.teloletmusik;

import static org.junit.Assert.assertEquals;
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

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/**
 * Audio144533 from its launcher entry, one test per feature (list, playback, shuffle and repeat, track info,
 * ringtone, share, offline copy, refresh, about and navigation), driven as a user does.
 */
@RunWith(RobolectricTestRunner.class)
// A tall screen, so that every row of the list is laid out and can be long-pressed.
@Config(qualifiers = "h2000dp")
public class Audio144533Test extends ScreenDriver {
    @Before
    public void launch() throws Exception {
        ReplacementServer.start();
        open("Audio144533");
    }

    @Test
    public void listsTheExpandedPlaylistAndLoadsTheSavedOneAfterARestart() {
        // These seven titles, in this order, are the expanded playlist before anything is saved.
        assertEquals(Arrays.asList("Harbour Horn", "Market Melody", "Remote Track", "Live Stream", "Remote Telolet",
                "Server Session", "Slow Remote Track"), titles());
        tap("Server Session");
        restart();
        // The saved playlist comes back with its current track, which a new expansion would not have.
        assertTrue(list.getChildAt(position("Server Session")).isActivated());
        // The restored list keeps the same seven rows.
        assertEquals(7, list.getCount());
    }

    @Test
    public void tappedRowPlaysAndTheControlsDriveTheService() {
        tap("Harbour Horn");
        assertEquals("Harbour Horn", text(R.id.track_title));
        // 0:01 means a duration from 1000 to 1999 ms, as TimeFormatter cuts off to whole seconds.
        assertEquals("0:01", text(R.id.time_total));
        assertShown(R.id.pause, R.id.play);
        assertEquals("Playing", state("Harbour Horn"));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertShown(R.id.play, R.id.pause);
        assertEquals("Paused", state("Harbour Horn"));
        // 500 ms is one ProgressUpdater interval, so one blink has hidden the paused track's
        // current time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called as if the user dragged the bar to 1200 ms; after Host.run the
        // service is at 1200, which shows as 0:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1200, true);
        Host.run();
        assertEquals(1200, service.getPosition());
        assertEquals("0:01", text(R.id.time_current));

        // From Harbour Horn, next reaches Market Melody, the following row, and prev goes back.
        click(R.id.next);
        assertEquals("Market Melody", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Harbour Horn", text(R.id.track_title));
        click(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("No track", text(R.id.track_title));
        assertShown(R.id.play, R.id.pause);
    }

    @Test
    public void shuffleAndRepeatFollowIndicatorsAndSubmenusAndStayAfterARestart() {
        // One click on the shuffle box gives SHUFFLE with a toast, and one click on the repeat box
        // gives ONE_TRACK.
        click(R.id.indicator_shuffle_box);
        assertEquals(PlayOrder.SHUFFLE, service.getPlayOrder());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat_box);
        assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
        // The submenu items set the modes directly; shuffle is turned on again last, so the
        // restart has SHUFFLE and ALL_TRACKS to restore.
        option(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        option(R.id.shuffle_mode_off);
        assertEquals(PlayOrder.SEQUENTIAL, service.getPlayOrder());
        option(R.id.shuffle_mode_on);

        restart();
        // The indicators and the checked submenu item are built from the restored modes.
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawable(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_all, drawable(R.id.indicator_repeat));
        assertTrue(options().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoShowsTagsOfAssetAndRemoteFileAndTheStreamsStatus() throws Exception {
        // Tag data is registered for the asset file and for the remote uri before any info task
        // reads them.
        HostMetadata.addAsset(screen, "Audio144533/playlist_607654_417767_144533/harbour_horn.ogg");
        HostMetadata.addUrl(item("Remote Track").getUri());
        assertEquals("Telolet Test Band", trackInfo("Harbour Horn", R.id.artist_text));
        assertEquals("Server Sessions", trackInfo("Remote Track", R.id.album_text));
        // For Live Stream the check reads shoutcast_text, the stream status view, and not the tag
        // views.
        assertTrue(trackInfo("Live Stream", R.id.shoutcast_text).startsWith("Stream is online"));

        assertEquals("Market Melody", trackInfoAfterTurning("Market Melody"));
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSound() {
        // types and items are paired by index, so each menu item must set the default for the type
        // at the same position.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] items = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        for (int i = 0; i < types.length; i++) {
            contextItem("Market Melody", items[i]);
            // Host.run comes before the check, so the ringtone service's work has run by then.
            Host.run();
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, types[i]));
        }
    }

    @Test
    public void sharesTheTrackTheOptionsAndTheProvider() {
        // addSharer comes first so that the share intent has an activity to resolve to.
        addSharer();
        contextItem("Market Melody", R.string.audio_context_menu_share);
        assertEquals("Listening to Market Melody", sharedText());
        // The options share item shares the app name instead of a track.
        option(R.id.share);
        assertEquals("Listening to Telolet Musik", sharedText());
        // The provider is unwrapped from the ActionBarSherlock wrapper so the test can call it
        // directly.
        ShareActionProvider provider = (ShareActionProvider) ((com.actionbarsherlock.internal.view.ActionProviderWrapper)
                options().findItem(R.id.share).getActionProvider()).unwrap();
        com.actionbarsherlock.view.SubMenu sharers = new com.actionbarsherlock.internal.view.menu.MenuBuilder(screen)
                .addSubMenu("Share");
        // onPrepareSubMenu fills a fresh submenu from the chooser model; item id 0 is model
        // position 0, the first listed activity, and choosing it shares again.
        provider.onPrepareSubMenu(sharers);
        sharers.performIdentifierAction(0, 0);
        assertEquals("Listening to Telolet Musik", sharedText());
    }

    @Test
    public void remoteTrackIsDownloadedPlayedResetDeletedDownloadedInBackgroundAndCancelled() {
        String uri = item("Remote Track").getUri();
        contextItem("Remote Track", R.string.audio_context_menu_download);
        // The wait ends when the service plays the track from local data, not a stream, and the
        // cache then has a path for it.
        Host.runUntil(() -> service.isPlaying() && !service.isStreaming());
        assertEquals(uri, service.getCurrentItem().getUri());
        assertNotNull(AudioCacheMap.cachedPath(uri));

        click(R.id.pause);
        // The seek goes to the service directly, and reset position must bring it back to 0.
        service.seekTo(1200);
        contextItem("Remote Track", R.string.audio_context_menu_reset_position);
        Host.run();
        assertEquals(0, service.getPosition());

        click(R.id.stop);
        contextItem("Remote Track", R.string.audio_context_menu_delete_from_cache);
        // Deleting and downloading in the background are both checked through the cached path, and
        // the service stays stopped because a background download does not play.
        Host.runUntil(() -> AudioCacheMap.cachedPath(uri) == null);
        contextItem("Remote Track", R.string.audio_context_menu_download_in_background);
        Host.runUntil(() -> AudioCacheMap.cachedPath(uri) != null);
        assertTrue(service.isStopped());
        // A copy gone from disk loses its cached mark when the screen connects to the cache again.
        Host.runUntil(() -> Host.service(AudioCacheService.class).isCached(uri));
        new File(AudioCacheMap.cachedPath(uri)).delete();
        comeBack();
        Host.runUntil(() -> !Host.service(AudioCacheService.class).isCached(uri));

        AudioCacheService cache = Host.service(AudioCacheService.class);
        String slow = item("Slow Remote Track").getUri();
        contextItem("Slow Remote Track", R.string.audio_context_menu_download_in_background);
        // The slow track is cancelled while it is DOWNLOADING, and the cancelled download leaves
        // no cached path.
        Host.runUntil(() -> cache.getStatus(slow) == CacheState.DOWNLOADING);
        contextItem("Slow Remote Track", R.string.audio_context_menu_cancel_download);
        Host.runUntil(() -> cache.getStatus(slow) == CacheState.CANCELLED);
        assertNull(AudioCacheMap.cachedPath(slow));
    }

    @Test
    public void refreshExpandsThePlaylistAgainShowingProgress() {
        Menu menu = options();
        // The options menu is opened once, so the same menu object is checked before and after the
        // refresh.
        option(menu, R.id.refresh);
        // While the expansion runs, a progress action view takes the refresh item's place, and it
        // is removed when the expansion ends.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        Host.run();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertTrue(titles().contains("Remote Track"));
    }

    @Test
    public void aboutGoToCurrentTrackStopAndHome() {
        option(R.id.about);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        option(R.id.goto_current_track);
        // With nothing played yet, the option only shows this toast.
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
        tap("Live Stream");
        // Resetting the toast record means the next check sees only toasts shown from now on.
        ShadowToast.reset();
        option(R.id.goto_current_track);
        assertNull(ShadowToast.getTextOfLatestToast());
        // The list selection moves to the current track's row.
        assertEquals(position("Live Stream"), list.getSelectedItemPosition());
        option(R.id.stop);
        Host.run();
        assertTrue(service.isStopped());
        // The home item finishes the screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }
}
