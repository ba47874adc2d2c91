package com.fenviren.teloletmusik;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds a Playlist: a screen's fixed playlist from its resource arrays, or the shell of an
 * expandable one; the playlist managers expand a playlist through it. The id defaults to the
 * name, and the name is also the playlist's assets folder.
 */
public class PlaylistExpander {
    private final String id;
    private String name;
    private String owner;
    private PlaylistType type = PlaylistType.AUTOMATIC;
    private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();

    // The building screen is the playlist's owner until setOwner says otherwise.
    public PlaylistExpander(Context context) {
        this.id = null;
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
        String[] files = resources.getStringArray(filesId);
        String[] titles = resources.getStringArray(titlesId);
        String[] descriptions = resources.getStringArray(descriptionsId);
        String[] types = resources.getStringArray(typesId);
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

    // A SHUFFLE playlist comes out shuffled.
    public Playlist build() {
        Playlist playlist = new Playlist(id != null ? id : name, name, owner, type, tracks,
                playOrder, repeatMode);
        if (playOrder == PlayOrder.SHUFFLE) {
            playlist.shuffle();
        }
        return playlist;
    }
}
