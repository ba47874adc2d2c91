/*
 * Keeps one playlist in a private JSON file. save serializes the playlist given to the
 * constructor; load reads the file's raw text and its modification time; readPlaylist rebuilds a
 * Playlist from that text, so it needs a load first. Both load and save set cancelMode to RUNNING,
 * then to FINISHED, or to FAILED on an I/O or JSON error, and a CANCELLED mark set meanwhile is
 * kept. The JSON holds the playlist fields at the top and a tracks array of objects, and enums are
 * written by name().
 */
package com.fenviren.teloletmusik;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist saved as JSON in a file of the app's private storage. load reads the file (a missing
 * one throws FileNotFoundException) and takes its modification time as savedTime; readPlaylist
 * then makes the playlist of what was read.
 */
public class PlaylistFile {
    /** Set to CANCELLED by the playlist managers, from any thread, to drop a load under way. */
    volatile CancelMode cancelMode = CancelMode.PENDING;
    /** When the loaded file was saved, in milliseconds since the epoch. */
    long savedTime;
    /**
     * Null after the no-argument constructor; only save reads it.
     */
    private final Playlist playlist;
    /**
     * The file's content decoded as UTF-8 by load; readPlaylist parses it.
     */
    private String text;

    public PlaylistFile() {
        this(null);
    }

    public PlaylistFile(Playlist playlist) {
        this.playlist = playlist;
    }

    public boolean isPending() {
        return cancelMode == CancelMode.PENDING;
    }

    public boolean isRunning() {
        return cancelMode == CancelMode.RUNNING;
    }

    public boolean isCancelled() {
        return cancelMode == CancelMode.CANCELLED;
    }

    public boolean hasFailed() {
        return cancelMode == CancelMode.FAILED;
    }

    public void load(Context context, String filename) throws IOException {
        cancelMode = CancelMode.RUNNING;
        try {
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // The cancel flag is checked before every read of up to 4096 bytes, so a cancel
                // from another thread stops the copy at the next chunk, and the bytes read so far
                // still become text.
                for (int count; !isCancelled() && (count = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, count);
                }
                text = bytes.toString("UTF-8");
            } finally {
                in.close();
            }
            // A FileNotFoundException from openFileInput is an IOException too, so a missing file
            // also reaches the catch below and marks FAILED.
            savedTime = context.getFileStreamPath(filename).lastModified();
        } catch (IOException e) {
            cancelMode = CancelMode.FAILED;
            throw e;
        }
        // A cancel that came during the load is not overwritten, so isCancelled stays true for the
        // managers.
        if (!isCancelled()) {
            cancelMode = CancelMode.FINISHED;
        }
    }

    public void save(Context context, String filename) throws IOException {
        cancelMode = CancelMode.RUNNING;
        try {
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                // The whole document is built in memory and written in one call; MODE_PRIVATE
                // replaces any older content of the file.
                out.write(toJson(playlist).toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (JSONException e) {
            // Callers see only IOException: a JSON error from toJson is wrapped, and both kinds of
            // failure set FAILED.
            cancelMode = CancelMode.FAILED;
            throw new IOException(e);
        } catch (IOException e) {
            cancelMode = CancelMode.FAILED;
            throw e;
        }
        if (!isCancelled()) {
            cancelMode = CancelMode.FINISHED;
        }
    }

    /** The playlist of the loaded file; an IOException when the file holds no playlist. */
    public Playlist readPlaylist(Context context) throws IOException {
        try {
            JSONObject json = new JSONObject(text);
            // Per track, uri and type are required, and so are id, name, playlistType, playOrder,
            // repeatMode and currentIndex for the playlist; a missing one throws JSONException,
            // rethrown as IOException, while the other strings go through string() and may be
            // null.
            JSONArray array = json.getJSONArray("tracks");
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject track = array.getJSONObject(i);
                // valueOf needs the exact constant names that toJson writes with name(), so
                // renaming an enum constant makes older files unreadable; an unknown name throws
                // IllegalArgumentException, which is not wrapped here.
                tracks.add(new AudioItem(track.getString("uri"), string(track, "title"),
                        string(track, "description"), AudioItemType.valueOf(track.getString("type")),
                        string(track, "artist"), string(track, "album"), string(track, "year")));
            }
            Playlist result = new Playlist(json.getString("id"), json.getString("name"),
                    string(json, "owner"), PlaylistType.valueOf(json.getString("playlistType")), tracks,
                    PlayOrder.valueOf(json.getString("playOrder")), RepeatMode.valueOf(json.getString("repeatMode")));
            // The saved index is set before shuffle is called on a playlist saved with SHUFFLE.
            result.setCurrentIndex(json.getInt("currentIndex"));
            if (result.getPlayOrder() == PlayOrder.SHUFFLE) {
                result.shuffle();
            }
            return result;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static JSONObject toJson(Playlist playlist) throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : playlist.getTracks()) {
            tracks.put(new JSONObject().put("uri", item.getUri()).put("title", item.getTitle())
                    .put("description", item.getDescription()).put("type", item.getType().name())
                    .put("artist", item.getArtist()).put("album", item.getAlbum()).put("year", item.getYear()));
        }
        // owner and type are read as fields of Playlist; a null owner leaves its key out, and
        // string() reads that back as null.
        return new JSONObject().put("id", playlist.getId()).put("name", playlist.getName())
                .put("owner", playlist.owner).put("playlistType", playlist.type.name())
                .put("playOrder", playlist.getPlayOrder().name()).put("repeatMode", playlist.getRepeatMode().name())
                .put("currentIndex", playlist.getCurrentIndex()).put("tracks", tracks);
    }

    // Null for a value that was null when saved (JSONObject.put leaves such keys out).
    private static String string(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : json.getString(key);
    }
}
