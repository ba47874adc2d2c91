/*
 * The setters collect options and raw tracks; build then copies PLAYLIST entries out into the
 * remote tracks of their M3U files and returns a new Playlist, or null. Its progress is kept in
 * state, which moves from PENDING to RUNNING to FINISHED or FAILED. cancel may be called from any
 * thread, and once CANCELLED no later move changes the state, which is how a cancel stops build.
 */
package com.fenviren.teloletmusik;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds a Playlist: a screen's fixed playlist from its resource arrays, or the shell of an
 * expandable one; the playlist managers expand a playlist through it. The id defaults to the
 * name, and the name is also the playlist's assets folder.
 * build() expands: each playlist entry is fetched over HTTP and replaced by the remote tracks its
 * M3U lists (titles from #EXTINF). An expansion can be cancelled from another thread while it
 * runs; it then builds nothing (null), as it does when a fetch fails.
 */
public class PlaylistExpander {
    private final String id;
    private String name;
    private String owner;
    private PlaylistType type = PlaylistType.AUTOMATIC;
    private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private int currentIndex = -1;
    /**
     * Read and written only in synchronized methods, since cancel comes from another thread than
     * build.
     */
    private CancelMode state = CancelMode.PENDING;

    // The building screen is the playlist's owner until setOwner says otherwise.
    public PlaylistExpander(Context context) {
        this.id = null;
        // Leaves the id null, so build falls back to the name as the id.
        this.owner = context.getClass().getName();
    }

    public PlaylistExpander(String id, String title) {
        this.id = id;
        this.name = title;
    }

    public PlaylistExpander setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * Adds one track for each entry of the four arrays: file, title, description and type (asset,
     * remote, stream or playlist).
     */
    public PlaylistExpander setTrackResources(Context context, int filesId, int titlesId,
            int descriptionsId, int typesId) {
        Resources resources = context.getResources();
        return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
    }

    public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        // Indexed by files, so titles, descriptions and types must each be at least as long as
        // files, or this throws.
        for (int i = 0; i < files.length; i++) {
            tracks.add(new AudioItem(files[i], titles[i], descriptions[i],
                    AudioItemType.valueOf(types[i].trim().toUpperCase(Locale.US)), null, null, null));
        }
        return this;
    }

    public PlaylistExpander setType(PlaylistType type) {
        this.type = type;
        return this;
    }

    public PlaylistExpander setPlayOrder(PlayOrder playOrder) {
        this.playOrder = playOrder;
        return this;
    }

    public PlaylistExpander setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    public PlaylistExpander setOwner(String owner) {
        this.owner = owner;
        return this;
    }

    public PlaylistExpander withTracks(List<AudioItem> tracks) {
        this.tracks.addAll(tracks);
        return this;
    }

    public PlaylistExpander setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
        return this;
    }

    public synchronized void cancel() {
        state = CancelMode.CANCELLED;
    }

    public synchronized boolean isPending() {
        return state == CancelMode.PENDING;
    }

    public synchronized boolean isRunning() {
        return state == CancelMode.RUNNING;
    }

    public synchronized boolean isCancelled() {
        return state == CancelMode.CANCELLED;
    }

    // False, leaving the state, once cancelled.
    private synchronized boolean moveTo(CancelMode next) {
        // CANCELLED is final: every later move fails, so build can tell a cancel apart from its
        // own progress.
        if (state == CancelMode.CANCELLED) {
            return false;
        }
        state = next;
        return true;
    }

    // A SHUFFLE playlist comes out shuffled.
    public Playlist build() {
        List<AudioItem> expanded = new ArrayList<AudioItem>();
        try {
            // The cancel check runs before each entry, so a cancel between entries stops the loop.
            // With no tracks the state goes straight from PENDING to FINISHED.
            for (int i = 0; i < tracks.size() && moveTo(CancelMode.RUNNING); i++) {
                AudioItem track = tracks.get(i);
                if (track.getType() == AudioItemType.PLAYLIST) {
                    expanded.addAll(fetch(track));
                } else {
                    expanded.add(track);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Leaves CANCELLED in place if a cancel came first, since moveTo refuses to overwrite
            // it.
            moveTo(CancelMode.FAILED);
            return null;
        }
        // Catches a cancel that landed during or after the last entry, including one that cut a
        // fetch short, so a partly expanded list is never built.
        if (!moveTo(CancelMode.FINISHED)) {
            return null;
        }
        // The expanded tracks replace the raw ones, so one entry that lists five tracks becomes
        // five items.
        Playlist playlist = new Playlist(id != null ? id : name, name, owner, type, expanded,
                playOrder, repeatMode);
        // Applied before shuffle so that the current track is moved to the front of the new order.
        playlist.setCurrentIndex(currentIndex);
        if (playOrder == PlayOrder.SHUFFLE) {
            playlist.shuffle();
        }
        return playlist;
    }

    // The remote tracks of an M3U playlist entry; reading stops when cancelled.
    private List<AudioItem> fetch(AudioItem entry) throws IOException {
        List<AudioItem> items = new ArrayList<AudioItem>();
        URL url = new URL(entry.getUri());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String title = null;
            // The cancel check before each line stops the read early; build then returns null
            // instead of using the partial list.
            for (String line; !isCancelled() && (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    // Keeps the text after the first comma, so "#EXTINF:123,Song" gives "Song". A
                    // line with no comma gives indexOf -1, so the whole line is kept.
                    title = line.substring(line.indexOf(',') + 1);
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    String uri = new URL(url, line).toString();
                    items.add(new AudioItem(uri, title != null ? title : uri, entry.getDescription(),
                            AudioItemType.REMOTE, null, null, null));
                    // A title applies only to the next track; a track without its own #EXTINF line
                    // is titled with its URI.
                    title = null;
                }
            }
        } finally {
            connection.disconnect();
        }
        return items;
    }
}
