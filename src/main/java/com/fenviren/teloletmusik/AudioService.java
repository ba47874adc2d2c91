/*
 * Keeps one MediaPlayer at a time for the Playlist's current track. load releases the old player,
 * sets the new source and prepares it asynchronously; onPrepared then moves the state from
 * Preparing to Playing or Paused, and onCompletion goes on to the next track or stops. Start
 * intents and bound callers change the same fields (playlist, player, state, pendingPlay). Every
 * state change is pushed into the playlist rows before it is broadcast. A failure broadcasts ERROR
 * and then stops.
 */
package com.fenviren.teloletmusik;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a Playlist with MediaPlayer: an asset track from the playlist's assets folder, a remote
 * file or a live stream from its URL. Driven by the start intents whose actions it hands out and,
 * once bound through ServiceBinder, by direct calls. Every change goes out as a broadcast:
 * STATE_CHANGED, POSITION_CHANGED (after a seek), NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and
 * ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {
    /**
     * Kept private. Other code gets the action strings through the get...Action methods.
     */
    private static final String ACTION_PLAY = "com.fenviren.teloletmusik.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.fenviren.teloletmusik.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.fenviren.teloletmusik.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.fenviren.teloletmusik.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.fenviren.teloletmusik.audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = "com.fenviren.teloletmusik.extra.TRACK_INDEX";
    /**
     * Read from each start intent and echoed in every STATE_CHANGED broadcast.
     */
    private static final String EXTRA_PLAYER_TYPE = "com.fenviren.teloletmusik.extra.PLAYER_TYPE";

    private Playlist playlist;
    private MediaPlayer player;
    // The track loaded into the player; it stays the current item after a stop.
    private AudioItem currentItem;
    /**
     * Preparing lies between Stopped and Playing or Paused.
     */
    private PlaybackState state = PlaybackState.Stopped;
    // Set while the current track comes from its URL rather than from the assets or the cache.
    private boolean streaming;
    // Whether the track starts once it is prepared; a pause while preparing clears it.
    private boolean pendingPlay;
    /**
     * Survives across intents; an intent without the extra leaves it as it was.
     */
    private int playerType;

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind wraps this same service in a new binder.
        return new ServiceBinder<AudioService>(this);
    }

    /**
     * PLAY plays the track at TRACK_INDEX (the playlist's current track without it), or resumes
     * it when it is paused. PREVIOUS and NEXT move the playlist and play the new current track,
     * unless the player is stopped.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored.
        if (intent != null) {
            String action = intent.getAction();
            // The player type is taken before the action is handled, so the STATE_CHANGED that the
            // action causes already carries it.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                // -1 stands for no index; play then falls back to the current or first track.
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action) && playlist != null && playlist.size() > 0) {
                playlist.moveToPrevious();
                skipToCurrent();
            } else if (ACTION_NEXT.equals(action) && playlist != null
                    && playlist.moveToNext(AdvanceReason.MANUAL)) {
                skipToCurrent();
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the native player before the service goes away; releasePlayer does nothing when
        // none is held.
        releasePlayer();
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    // A playlist just handed over shows the player's state in its rows.
    public void refreshPlaylist() {
        if (playlist != null) {
            playlist.setPlaybackState(state);
        }
    }

    public void setPendingPlay(boolean pendingPlay) {
        this.pendingPlay = pendingPlay;
    }

    public RepeatMode getRepeatMode() {
        return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
    }

    public PlayOrder getPlayOrder() {
        return playlist != null ? playlist.getPlayOrder() : PlayOrder.SEQUENTIAL;
    }

    // Turning SHUFFLE on shuffles the playlist.
    public void setPlayOrder(PlayOrder playOrder) {
        if (playlist != null) {
            // Worked out before setPlayOrder, because afterwards the old order can no longer be
            // compared. Only a switch into SHUFFLE reshuffles.
            boolean reshuffle = playOrder == PlayOrder.SHUFFLE
                    && playlist.getPlayOrder() != PlayOrder.SHUFFLE;
            playlist.setPlayOrder(playOrder);
            if (reshuffle) {
                playlist.shuffle();
            }
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    // Once prepared, the player plays or pauses until it is released.
    public boolean isPrepared() {
        // Preparing is left out, so position, duration and seek calls never reach a player that
        // has not been prepared.
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    // The current track's title, or "" while stopped.
    public String getNowPlayingText() {
        if (currentItem == null || state == PlaybackState.Stopped || currentItem.getTitle() == null) {
            return "";
        }
        return currentItem.getTitle();
    }

    // Milliseconds, or -1 before a track is prepared.
    public int getPosition() {
        // Returns the player's position in milliseconds, such as 15000 fifteen seconds in, or -1
        // while Preparing or Stopped.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    // Answered by POSITION_CHANGED once the player has moved.
    public void seekTo(int position) {
        if (isPrepared()) {
            // Before preparation the seek is dropped silently, and no POSITION_CHANGED follows.
            player.seekTo(position);
        }
    }

    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // With index -1 and a valid current index of 3, play uses 3. With no valid current index
        // it uses 0.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // Counts as the same track only while not stopped, at the same index, and with isSameTrack
        // agreeing, so a replaced playlist entry at that index reloads.
        boolean sameTrack = state != PlaybackState.Stopped && index == playlist.getCurrentIndex()
                && AudioItem.isSameTrack(currentItem, playlist.getItem(index));
        if (sameTrack && state == PlaybackState.Paused) {
            // A paused player resumes without reloading.
            player.start();
            setState(PlaybackState.Playing);
        } else if (sameTrack) {
            // Preparing, or already playing: setting the flag makes onPrepared start the track,
            // and while playing the flag has no effect.
            pendingPlay = true;
        } else {
            playlist.setCurrentIndex(index);
            load(playlist.getItem(index));
        }
    }

    private void pause() {
        // Clearing the flag first makes a track still preparing end up Paused in onPrepared rather
        // than Playing.
        pendingPlay = false;
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        pendingPlay = false;
        // The player is released even when already stopped. Only a real change is broadcast, so a
        // repeated STOP sends nothing.
        releasePlayer();
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
            broadcastNowPlayingText();
        }
    }

    // After PREVIOUS or NEXT: a stopped player only reports the new current track.
    private void skipToCurrent() {
        // A stopped player reports the new current track only; it neither loads nor plays it.
        if (state == PlaybackState.Stopped) {
            sendBroadcast(broadcast("TRACK_CHANGED"));
        } else {
            load(playlist.getCurrentItem());
        }
    }

    private void load(AudioItem item) {
        // Releases the old player first, so there is never more than one player at a time.
        releasePlayer();
        currentItem = item;
        // A new load always plays once prepared, unless a pause arrives while it is Preparing.
        pendingPlay = true;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                // An asset is opened by descriptor with its start offset and length. The
                // descriptor can be closed once setDataSource returns, because the player keeps
                // its own reference.
                AssetFileDescriptor descriptor = getAssets().openFd(item.getAssetPath(playlist.getFolder()));
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
                descriptor.close();
                streaming = false;
            } else {
                // An offline copy at generatePath's location wins over the URL. streaming is true
                // only when the URL is used.
                String cached = AudioCacheMap.cachedPath(item.getUri());
                player.setDataSource(cached != null ? cached : item.getUri());
                streaming = cached == null;
            }
            // Returns at once; onPrepared or onError follows on the player's callbacks.
            player.prepareAsync();
        } catch (IOException e) {
            // fail broadcasts ERROR and stops, so Preparing and TRACK_CHANGED are skipped;
            // currentItem is already the failed track.
            fail(item.getTitle() + ": " + e.getMessage());
            return;
        }
        // Preparing is set before the now-playing broadcast, so getNowPlayingText no longer sees
        // Stopped and sends the title.
        setState(PlaybackState.Preparing);
        sendBroadcast(broadcast("TRACK_CHANGED"));
        broadcastNowPlayingText();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (pendingPlay) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    // The playlist says what follows; without a next track the player stops.
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The playlist decides, with TRACK_END as the reason, whether a next track exists under
        // its repeat and play order.
        if (playlist != null && playlist.moveToNext(AdvanceReason.TRACK_END)) {
            load(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail((currentItem != null ? currentItem.getTitle() : "") + ": error " + what + ", " + extra);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        Intent intent = broadcast("POSITION_CHANGED");
        // Reports where the player actually is after the seek, which may differ from the position
        // asked for.
        intent.putExtra("com.fenviren.teloletmusik.extra.SEEK_POSITION", mediaPlayer.getCurrentPosition());
        sendBroadcast(intent);
    }

    private void fail(String message) {
        Intent intent = broadcast("ERROR");
        intent.putExtra("com.fenviren.teloletmusik.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
        // ERROR goes out before stop's STATE_CHANGED and now-playing broadcasts.
        stop();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Setting the field to null stops a second release on the next call.
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The playlist rows get the new state before any receiver hears STATE_CHANGED.
        refreshPlaylist();
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra("com.fenviren.teloletmusik.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        sendBroadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.fenviren.teloletmusik.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        sendBroadcast(intent);
    }

    private Intent broadcast(String name) {
        // Every broadcast shares one prefix, so "ERROR" becomes
        // "com.fenviren.teloletmusik.broadcast.ERROR".
        Intent intent = new Intent("com.fenviren.teloletmusik.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
