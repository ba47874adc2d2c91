/*
 * The constructor copies the tracks and fills order with 0..n-1, which sequential order never
 * reads. shuffle permutes order, and the cursor methods move through positions: a position maps to
 * a track index through order in SHUFFLE and is the index itself otherwise. The current index,
 * play order, repeat mode and playback state are mutable, while the id, name and tracks are fixed.
 */
package com.fenviren.teloletmusik;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A playlist's tracks with its cursor (the current index, -1 for none), play order, repeat mode
 * and the player state its rows show. In SHUFFLE order the tracks follow each other as listed in
 * order, a permutation of the indexes; built by PlaylistExpander.
 */
public class Playlist {
    private final String id;
    private final String name;
    // The class name of the screen that built it, and how it is loaded; kept with the playlist.
    final String owner;
    final PlaylistType type;
    private final List<AudioItem> items;
    /**
     * Always a permutation of 0..size-1, because only shuffle changes it and shuffle only reorders
     * it.
     */
    private final List<Integer> order = new ArrayList<Integer>();
    private int currentIndex = -1;
    private PlayOrder playOrder;
    private RepeatMode repeatMode;
    private PlaybackState state = PlaybackState.Stopped;

    Playlist(String id, String name, String owner, PlaylistType type, List<AudioItem> items,
            PlayOrder playOrder, RepeatMode repeatMode) {
        this.id = id;
        this.name = name;
        this.owner = owner;
        this.type = type;
        // A copy, so later changes to the caller's list do not change the playlist.
        this.items = new ArrayList<AudioItem>(items);
        this.playOrder = playOrder;
        this.repeatMode = repeatMode;
        for (int i = 0; i < this.items.size(); i++) {
            order.add(i);
        }
    }

    /**
     * True when the arrays hold a playlist entry with a file, which the playlist manager has to
     * expand into its tracks.
     */
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesId);
        String[] files = resources.getStringArray(filesId);
        // Stops at the shorter array. An unknown type string makes valueOf throw
        // IllegalArgumentException.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItemType.valueOf(types[i].trim().toUpperCase(Locale.US)) == AudioItemType.PLAYLIST
                    && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    // A playlist's asset tracks lie in the assets folder named after it.
    public String getFolder() {
        return name;
    }

    public List<AudioItem> getTracks() {
        return items;
    }

    public int size() {
        return items.size();
    }

    // Null for an index outside the playlist.
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.getUri() : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, so no row matches when there is no current track.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Matches by isSameTrack, while indexOfUri matches only the URI; both return the first match
     * or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).getUri(), uri)) {
                return i;
            }
        }
        return -1;
    }

    public PlayOrder getPlayOrder() {
        return playOrder;
    }

    public void setPlayOrder(PlayOrder playOrder) {
        this.playOrder = playOrder;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public void setPlaybackState(PlaybackState state) {
        this.state = state;
    }

    // A new random order; the current track, if any, comes first so that all others follow it.
    public void shuffle() {
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes this remove by value, not by position. Example: shuffled
            // [3,0,2,1] with current 2 becomes [3,0,1] and then [2,3,0,1].
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares only the permutations, so two playlists with the same size in sequential order
        // always match.
        return other != null && order.equals(other.order);
    }

    /**
     * Moves the cursor to the track that follows the current one (the first one when there is
     * none). Returns false, leaving the cursor, when there is none to go to: an ended last track
     * with repeat other than ALL_TRACKS. An ended track with repeat ONE_TRACK stays current. A
     * MANUAL move always wraps round.
     */
    public boolean moveToNext(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeat-one applies only to a track that ended on its own; a MANUAL move still advances.
        if (reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // No current track gives position -1 in both orders, because order.indexOf(-1) is -1, so
        // the move lands on position 0.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            // Example: SEQUENTIAL, 3 tracks, current 2, repeat OFF. Position 3 is past the end, so
            // TRACK_END returns false, while MANUAL wraps to 0.
            if (reason == AdvanceReason.TRACK_END && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        // In SHUFFLE the position is mapped back through order, so currentIndex always holds a
        // track index, never a position.
        currentIndex = indexAt(position);
        return true;
    }

    // Moves the cursor to the track before the current one, from the first to the last.
    public void moveToPrevious() {
        if (items.isEmpty()) {
            return;
        }
        // Example: 3 tracks, current 0, sequential order gives -1, which wraps to 2. With no
        // current track the move also lands on the last position.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
    }

    // -1 for no current track.
    private int positionOf(int index) {
        return playOrder == PlayOrder.SHUFFLE ? order.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return playOrder == PlayOrder.SHUFFLE ? order.get(position) : position;
    }

    // The same playlist, built again or expanded since: the id is the same.
    public boolean hasSameSource(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    // The same playlist with the same tracks in the same places.
    public boolean matches(Playlist other) {
        if (other == this) {
            return true;
        }
        // The id check comes first, so playlists with identical tracks but different ids never
        // match.
        if (!hasSameSource(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }
}
