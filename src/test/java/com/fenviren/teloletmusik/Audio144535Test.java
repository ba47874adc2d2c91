/*
 * Drives the Audio144535 screen under Robolectric through the helpers inherited from ScreenDriver,
 * one feature per test, and checks both what the screen shows and the state of the service field.
 * Every test begins in launch, which starts ReplacementServer and opens the screen by its launcher
 * name, so each test works on the same fixed four-row playlist. Clicks, option items and context
 * items go through the same helpers a user path would. Host.run or Host.runUntil drains pending
 * work before any state is read.
 */
package com.fenviren.teloletmusik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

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
 * Audio144535 from its launcher entry, one test per feature (list, playback, shuffle and repeat, track info,
 * ringtone, share, offline copy, about and navigation), driven as a user does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class Audio144535Test extends ScreenDriver {
    @Before
    public void launch() throws Exception {
        // The server is started before open so that anything the screen reaches for while opening
        // already finds it running.
        ReplacementServer.start();
        open("Audio144535");
    }

    @Test
    public void listsTheFixedPlaylistWithNothingToRefresh() {
        // titles() is compared as a whole list, so the rows must appear in exactly this order. A
        // missing refresh item in the options menu marks the playlist as fixed.
        assertEquals(Arrays.asList("Highway Chime", "Night Bus Song", "Remote Track", "Live Stream"), titles());
        assertNull(options().findItem(R.id.refresh));
    }

    @Test
    public void tappedRowPlaysAndTheControlsDriveTheService() {
        tap("Highway Chime");
        assertEquals("Highway Chime", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_total));
        assertShown(R.id.pause, R.id.play);
        // Reads the state label of row 0 straight from the list's first child view, which only
        // works while that row is laid out.
        assertEquals("Playing", ((TextView) list.getChildAt(0).findViewById(R.id.row_state)).getText().toString());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertShown(R.id.play, R.id.pause);
        // With playback paused, advancing the main looper by 500 ms must leave the current-time
        // view invisible. Only its visibility is checked here, not its text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it. Progress
        // 1200 becomes the position: the service reports 1200 and the label shows 0:01, so the
        // label counts whole seconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1200, true);
        // Lets the seek reach the service before its position is read back.
        Host.run();
        assertEquals(1200, service.getPosition());
        assertEquals("0:01", text(R.id.time_current));

        // next moves to the second row and prev returns to the first; stop then empties the title
        // to No track.
        click(R.id.next);
        assertEquals("Night Bus Song", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Highway Chime", text(R.id.track_title));
        click(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFollowIndicatorsAndSubmenusAndStayAfterARestart() {
        // A click on the shuffle box sets SHUFFLE and one click on the repeat box gives ONE_TRACK,
        // while the submenu items below set a mode directly.
        click(R.id.indicator_shuffle_box);
        assertEquals(PlayOrder.SHUFFLE, service.getPlayOrder());
        click(R.id.indicator_repeat_box);
        assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
        option(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        option(R.id.shuffle_mode_off);
        assertEquals(PlayOrder.SEQUENTIAL, service.getPlayOrder());
        // shuffle_mode_on comes last, so the state that must survive the restart is shuffle on
        // with repeat all.
        option(R.id.shuffle_mode_on);

        // Leaving and reopening by launcher name is the restart. The service, both indicator
        // drawables and the checked repeat item must all still show the modes set above.
        Host.leave(screen);
        open("Audio144535");
        assertEquals(PlayOrder.SHUFFLE, service.getPlayOrder());
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawable(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_all, drawable(R.id.indicator_repeat));
        assertTrue(options().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoShowsTagsOfAssetAndRemoteFileAndTheStreamsStatus() throws Exception {
        // The asset path and the remote URI are handed to HostMetadata before any info is
        // requested, so the tag lookups below have both sources.
        HostMetadata.addAsset(screen, "Audio144535/playlist_607654_417767_144535/highway_chime.ogg");
        HostMetadata.addUrl(item("Remote Track").getUri());
        assertEquals("Telolet Test Band", trackInfo("Highway Chime", R.id.artist_text));
        assertEquals("Server Sessions", trackInfo("Remote Track", R.id.album_text));
        // For the live stream only the status line is checked, and only by its opening words.
        assertTrue(trackInfo("Live Stream", R.id.shoutcast_text).startsWith("Stream is online"));
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSoundButNotTheStream() {
        // types and items are parallel arrays: menu entry i must set the default of type i, so
        // both must keep the same length and order.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] items = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        for (int i = 0; i < types.length; i++) {
            contextItem("Night Bus Song", items[i]);
            // Lets the setting finish before the default URI is read back from RingtoneManager.
            Host.run();
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, types[i]));
        }
        // The live stream is refused with a toast instead of being set.
        contextItem("Live Stream", R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheTrackTheOptionsAndTheProvider() {
        // addSharer comes first; every share below is read back through sharedText.
        addSharer();
        contextItem("Night Bus Song", R.string.audio_context_menu_share);
        assertEquals("Listening to Night Bus Song", sharedText());
        tap("Remote Track");
        option(R.id.share);
        // The context share gives the title alone, while the options share of the now playing
        // remote track adds its URI.
        String playing = "Listening to Remote Track " + item("Remote Track").getUri();
        assertEquals(playing, sharedText());
        // The provider is reached through the ActionBarSherlock wrapper on the share item. Its
        // submenu is built on a fresh MenuBuilder, and the entry with id 0 must send the same text
        // as the options item.
        ShareActionProvider provider = (ShareActionProvider) ((com.actionbarsherlock.internal.view.ActionProviderWrapper)
                options().findItem(R.id.share).getActionProvider()).unwrap();
        com.actionbarsherlock.view.SubMenu sharers = new com.actionbarsherlock.internal.view.menu.MenuBuilder(screen)
                .addSubMenu("Share");
        provider.onPrepareSubMenu(sharers);
        sharers.performIdentifierAction(0, 0);
        assertEquals(playing, sharedText());
    }

    @Test
    public void remoteTrackIsDownloadedPlayedResetDeletedCancelledAndDownloadedInBackground() {
        String uri = item("Remote Track").getUri();
        contextItem("Remote Track", R.string.audio_context_menu_download);
        // The wait ends only when the track plays and is not streaming, that is, from the copy
        // whose path AudioCacheMap then holds.
        Host.runUntil(() -> service.isPlaying() && !service.isStreaming());
        assertEquals(uri, service.getCurrentItem().getUri());
        assertNotNull(AudioCacheMap.cachedPath(uri));

        click(R.id.pause);
        // Seeking to 1200 while paused gives reset position something to undo; after Host.run the
        // position must be 0.
        service.seekTo(1200);
        contextItem("Remote Track", R.string.audio_context_menu_reset_position);
        Host.run();
        assertEquals(0, service.getPosition());

        // Playback is stopped before the copy is deleted, and the wait ends once AudioCacheMap
        // holds no path for the URI.
        click(R.id.stop);
        contextItem("Remote Track", R.string.audio_context_menu_delete_from_cache);
        Host.runUntil(() -> AudioCacheMap.cachedPath(uri) == null);
        // Cancel is for a running download: the request is taken as the downloader takes it, and the
        // status set as its DOWNLOADING broadcast sets it (AudioCacheServiceTest cancels a real one).
        contextItem("Remote Track", R.string.audio_context_menu_download_in_background);
        // getNextStartedService takes intents off a queue, so this call consumes the background
        // request and the later call sees only the cancel request.
        assertEquals(uri, shadowOf(screen.getApplication()).getNextStartedService()
                .getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        Host.service(AudioCacheService.class).setStatus(uri, CacheState.DOWNLOADING);
        contextItem("Remote Track", R.string.audio_context_menu_cancel_download);
        Intent cancel = shadowOf(screen.getApplication()).getNextStartedService();
        // The cancel intent carries FileDownloader.ACTION_CANCEL and the same URI extra as the
        // request.
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        assertEquals(uri, cancel.getStringExtra(AudioCacheService.EXTRA_FROM_URI));

        contextItem("Remote Track", R.string.audio_context_menu_download_in_background);
        Host.runUntil(() -> AudioCacheMap.cachedPath(uri) != null);
        // A background download does not start playback, so the service is still stopped once the
        // copy exists.
        assertTrue(service.isStopped());
        // A copy gone from disk loses its cached mark when the screen connects to the cache again.
        Host.runUntil(() -> Host.service(AudioCacheService.class).isCached(uri));
        // The wait above ensures the service had marked the copy before the file is removed, so
        // any later change of mark comes from the screen reconnecting.
        new File(AudioCacheMap.cachedPath(uri)).delete();
        comeBack();
        Host.runUntil(() -> !Host.service(AudioCacheService.class).isCached(uri));
    }

    @Test
    public void aboutGoToCurrentTrackStopAndHome() {
        option(R.id.about);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        option(R.id.goto_current_track);
        // Nothing has played yet, so going to the current track only shows this toast.
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
        tap("Live Stream");
        // Toasts are reset after the tap, so a null latest toast proves the second go-to raised
        // none and only moved the selection.
        ShadowToast.reset();
        option(R.id.goto_current_track);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(position("Live Stream"), list.getSelectedItemPosition());
        option(R.id.stop);
        // Lets the stop reach the service before isStopped is checked.
        Host.run();
        assertTrue(service.isStopped());
        // The home item of the action bar finishes the screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }
}
