/*
 * Drives one bound AudioService through the start intents its screens would send, on Robolectric's
 * simulated clock. HostMedia.setUp makes every track last DURATION milliseconds, so moving the
 * main looper on by that much plays exactly one track to its end. playedFrom relies on this to
 * record which playlist index is current after each track. Broadcasts are read back as flattened
 * text lines, so a test can compare an action and its extras with one plain string.
 */
package com.fenviren.teloletmusik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Name given to the playlist. It decides where the tracks are looked for: the same arrays
     * under another name fail in missingAssetIsAnError.
     */
    private static final String FOLDER = "Audio144535/playlist_607654_417767_144535";

    private Application app;
    private AudioService service;
    private Playlist playlist;

    @Before
    @SuppressWarnings("unchecked")
    public void bindWithPlaylist() {
        HostMedia.setUp();
        app = RuntimeEnvironment.getApplication();
        // create runs only onCreate. The binder from onBind yields the instance itself, and every
        // later command reaches it through send.
        service = ((ServiceBinder<AudioService>) Robolectric.buildService(AudioService.class).create()
                .get().onBind(new Intent())).getService();
        playlist = build(FOLDER);
        service.setPlaylist(playlist);
        service.refreshPlaylist();
    }

    @Test
    public void endOfTrackFollowsRepeatAndShuffle() {
        // With repeat off, playback from index 1 runs 1, 2, 3 and stops, so the playlist holds
        // four tracks. The next two cases both reach the cap of four samples, and ALL_TRACKS wraps
        // from 3 back to 0.
        assertEquals(Arrays.asList(1, 2, 3), playedFrom(1));
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        assertEquals(Arrays.asList(1, 1, 1, 1), playedFrom(1));
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        assertEquals(Arrays.asList(1, 2, 3, 0), playedFrom(1));

        // Shuffled with track 1 current, every other track follows it once.
        service.setRepeatMode(RepeatMode.OFF);
        playlist.setCurrentIndex(1);
        service.setPlayOrder(PlayOrder.SHUFFLE);
        List<Integer> played = playedFrom(1);
        assertEquals(4, played.size());
        // The shuffled order is random, so only the set is compared. Four samples holding four
        // distinct indices mean no track came twice.
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2, 3)), new HashSet<Integer>(played));
    }

    @Test
    public void missingAssetIsAnError() {
        service.setPlaylist(build("Audio144535/missing"));
        send(service.getPlayAction(), 0);
        List<String> broadcasts = broadcasts();
        // The line is the broadcast action without its prefix, followed by the sorted extras. Only
        // the start of the message is fixed.
        assertTrue(broadcasts.get(0).startsWith("ERROR ERROR_MESSAGE=Highway Chime: "));
        assertTrue(service.isStopped());
    }

    private Playlist build(String name) {
        return new PlaylistExpander(app).setName(name).setTrackResources(app, R.array.Audio144535_track_files,
                R.array.Audio144535_track_titles, R.array.Audio144535_track_descriptions,
                R.array.Audio144535_track_types).setType(PlaylistType.AUTOMATIC)
                .setPlayOrder(PlayOrder.SEQUENTIAL).setRepeatMode(RepeatMode.OFF).setOwner("Audio144535").build();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // -1 leaves the index out, as the STOP command in playedFrom needs.
        if (trackIndex != -1) {
            intent.putExtra("com.fenviren.teloletmusik.extra.TRACK_INDEX", trackIndex);
        }
        intent.putExtra("com.fenviren.teloletmusik.extra.PLAYER_TYPE", 0);
        service.onStartCommand(intent, 0, 1);
    }

    // The tracks played from trackIndex on, each to its end, until the player stops (at most 4).
    private List<Integer> playedFrom(int trackIndex) {
        send(service.getPlayAction(), trackIndex);
        List<Integer> played = new ArrayList<Integer>();
        // Runs the PLAY command and the player's immediate preparation, so isPlaying is already
        // true before the first sample.
        shadowOf(Looper.getMainLooper()).idle();
        while (service.isPlaying() && played.size() < 4) {
            played.add(playlist.getCurrentIndex());
            // Each pass moves the clock on by exactly one track. The cap of four ends the repeat
            // modes that would never stop.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(HostMedia.DURATION));
        }
        // Stopping and then draining the broadcasts leaves both the service and the broadcast list
        // clean for the next call.
        send(service.getStopAction(), -1);
        broadcasts();
        return played;
    }

    // The broadcasts sent since the last call: action and extras, sorted by name.
    private List<String> broadcasts() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> lines = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            StringBuilder line = new StringBuilder(intent.getAction().replace("com.fenviren.teloletmusik.broadcast.", ""));
            Bundle extras = intent.getExtras();
            // Keys are sorted so a line does not depend on the bundle's order. An intent without
            // extras gives just the bare action.
            for (String key : extras != null ? new TreeSet<String>(extras.keySet()) : new TreeSet<String>()) {
                line.append(' ').append(key.replace("com.fenviren.teloletmusik.extra.", "")).append('=').append(extras.get(key));
            }
            lines.add(line.toString());
        }
        // Cleared so that each call returns only what was sent after the previous one.
        shadowOf(app).clearBroadcastIntents();
        return lines;
    }
}
