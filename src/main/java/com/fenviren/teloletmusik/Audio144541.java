/*
 * Drives a list screen through its lifecycle: onCreate chooses where the playlist comes from,
 * onStart binds AudioService and AudioCacheService and registers four receivers, and onStop saves,
 * unbinds and unregisters them again. Playback requests go to the service as intents naming its
 * play, pause, stop, next or previous action, while the receivers call back into the package
 * fields and static helpers here. Track info runs through two managed dialogs: preparing
 * DIALOG_GET_TRACK_INFO starts a loader, and postTrackInfo then swaps it for DIALOG_TRACK_INFO.
 * Shuffle and repeat modes live in the com.fenviren.teloletmusik.AudioActivity preferences file,
 * which wins over the playlist's own modes.
 */
package com.fenviren.teloletmusik;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.io.File;
import java.io.IOException;

/**
 * List screen for one fixed playlist named "Audio144541/playlist_607654_417767_144541", built from
 * the Audio144541_track_* resource arrays. Playback runs in AudioService, reached through a
 * binding made in onStart. Loading, expanding and saving the playlist JSON go through
 * Audio144541_PlaylistManager, and results come back as broadcasts to receivers that live between
 * onStart and onStop. A playlist index is always a list position plus listOffset.
 */
public class Audio144541 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Context menu group ids. onContextItemSelected dispatches on the group id, while the item id
     * carries the list position. The values only need to stay distinct; gaps in the numbering are
     * harmless.
     */
    private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_SET_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_TRACK = 11;
    private static final int CONTEXT_MENU_GROUP_PREFETCH = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_GROUP_RESUME_TRACK = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_GROUP_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_GROUP_RESET_TRACK = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_TRACK = 19;

    /**
     * Ids for the managed dialogs passed to showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_ABOUT = 0;
    /**
     * DIALOG_TRACK_INFO shows the filled trackInfo fields. DIALOG_GET_TRACK_INFO is the progress
     * dialog shown while they load, and preparing it is what starts the load.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Set by CacheConnection on connect and cleared in onStop and on disconnect. onStart binds the
     * cache service only while it is false, and onStop unbinds only while it is true.
     */
    boolean cacheBound;
    /**
     * Assigned in PlayerConnection.onServiceConnected and nulled in onDestroy. Binding is
     * asynchronous, so most methods check it for null and do nothing, or fall back to local work,
     * until the connection arrives.
     */
    AudioService audioService;
    /**
     * Non-null once the cache connection is made. Until then downloads and deletes fall back to
     * intents sent to AudioCacheService, and cancel and reset have no effect on cached data.
     */
    AudioCacheService cacheService;
    /**
     * The playlist the list shows. The receivers replace it with the manager's playlist, and
     * PlayerConnection may replace it with the service's instance, so a reference taken earlier
     * may no longer be the current one.
     */
    Playlist playlist;
    /**
     * Added to every list position before it is used as a playlist index, in menu creation, menu
     * selection and list clicks alike, so all three must keep applying it.
     */
    private int listOffset;
    
    /**
     * The action bar refresh item. It is null whenever the menu was built without
     * needRefreshAction, and showRefreshProgress then falls back to progressPending.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when Playlist.isExpandable accepted the track type and file resources. It chooses
     * loading from JSON over building in place, and it gates saving in onStop and the status check
     * in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * List scroll state taken in onSaveInstanceState and held from onRestoreInstanceState until
     * onResume applies it.
     */
    private Parcelable listState;
    /**
     * Cached view lookups. The setters and updatePlayButtons call findViewById again whenever a
     * field is still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Package-visible so that the receivers can move it. It is cleared in onStop, and
     * updatePlayerControls and resetSeekBar look it up again.
     */
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cleared in onStop and in playTrack. While it is null, updatePlayerControls takes the title
     * from the service's now-playing text.
     */
    private TextView trackTitleView;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills its sections, and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog. It is saved only while the dialog shows, and
     * resetTrackInfoScrollY sets it to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog. Each is saved and restored with the instance state, and a
     * null or empty one hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is meant to be showing. onPrepareDialog fills the dialog only
     * then, and a restored true value makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Compared against a live item's URL in isStatusChanged and kept across recreation under the
     * "LastBad7Html" key. It is volatile so that reads see writes made on other threads.
     */
    volatile String lastHtml;
    /**
     * The item whose info is being fetched. While it is non-null, onSaveInstanceState writes it
     * under GettingTrackInfo, and onCreate treats that as a request still pending.
     */
    AudioItem pendingItem;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and sets the field back to null.
     */
    private Audio144541AudioServiceReceiver audioServiceReceiver;
    private Audio144541SetRingtoneReceiver ringtoneReceiver;
    private Audio144541PlaylistManagerReceiver playlistManagerReceiver;
    private Audio144541AudioCacheServiceReceiver cacheReceiver;
    /**
     * These are held as fields because unbindService must receive the same ServiceConnection
     * instance that bindService was given.
     */
    private ServiceConnection playerConnection = new PlayerConnection(this);
    private ServiceConnection cacheConnection = new CacheConnection(this);
    /**
     * The running info loader, kept so that onDestroy can cancel it. postTrackInfo,
     * resetTrackInfoState and the asset failure path set it back to null.
     */
    TrackLoadTask trackInfoTask;
    /**
     * Started by CacheConnection on each connect and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set as soon as a bind is issued, before the connection callback sets serviceBound, so that
     * onStart and playTrack do not bind a second time. onStop resets both flags.
     */
    private boolean bindRequested = false;
    /**
     * Last text given to setTrackTitle. The receivers compare it with the no_track string before
     * they blank the title.
     */
    String statusText;
    private Toast toast = null;
    /**
     * Created while the activity is constructed on the main thread, so anything posted here runs
     * on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Drives TimeBlinkRunnable, which toggles the current time's visibility. The static
     * startBlinking and stopBlinking helpers act through this object.
     */
    ProgressUpdater positionUpdater = new ProgressUpdater(new TimeBlinkRunnable(this));
    /**
     * Posted on the seek bar 1000 ms after updatePlayerControls runs while the service is playing.
     */
    Runnable progressUpdater = new ProgressTicker(this);
    /**
     * These flags decide which context menu entries are added and are checked again when an entry
     * is chosen. None of them is changed in this class.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Keeps the share action in the options menu when true and removes it when false.
     */
    private boolean shareInMenu = true;
    /**
     * Set to true only by PlayerConnection on connect. It is cleared in onStop and on disconnect,
     * and while it is false playTrack binds before refreshing the controls.
     */
    boolean serviceBound = false;
    /**
     * -1 means the theme is not resolved yet; onCreate looks it up once and keeps it.
     */
    int themeId = -1;
    /**
     * Shared by all instances. onCreate asks it whether the action bar should show home-as-up for
     * the list screen.
     */
    private static HomeAsUpHelper themeHelper = new HomeAsUpHelper();

    /**
     * Static so that the separate receiver classes can format positions the same way as the
     * activity does.
     */
    static String formatTime(int position) {
        return TimeFormatter.formatTime(position);
    }
    
    /**
     * Takes a playlist index that already includes listOffset. The checks run in order: storage
     * mounted, playlist present, index in range, item not live, and for TYPE_RINGTONE only,
     * isPhoneDevice(). The first check that fails shows a long toast, and SetRingtoneService is
     * not started.
     */
    private void setRingtone(int position, int type) {
        // Checked before anything else, so without mounted storage neither the playlist nor the
        // item is looked at.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                // An out-of-range position leaves item null, so the user sees the "could not get
                // selected item" toast instead of an exception.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // A live stream is refused for every type, before the telephony check, so even
                    // a phone cannot use one as a ringtone.
                    if (item.getType().isLive()) {
                        final Toast noLive = Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        this.getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG);
                        noLive.show();
                        return;
                    } else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        final Toast noCall = Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG);
                        noCall.show();
                        return;
                    }
                    // The service receives the item, the playlist folder and the type; its reply
                    // arrives as RINGTONE_SET or ERROR at ringtoneReceiver.
                    Intent ringtone = new Intent(Audio144541.this, SetRingtoneService.class);
                    ringtone.putExtra("com.fenviren.teloletmusik.SetRingtoneService.AUDIO_ITEM", item);
                    ringtone.putExtra("com.fenviren.teloletmusik.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                    ringtone.putExtra("com.fenviren.teloletmusik.SetRingtoneService.RINGTONE_TYPE", type);
                    Audio144541.this.startService(ringtone);
                } else {
                    final Toast noItemToast = Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG);
                    noItemToast.show();
                }
            } else {
                final Toast noPlaylistToast = Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                noPlaylistToast.show();
            }
        } else {
            final Toast noExternalToast = Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage,
                        this.getRingtoneTypeName(type)),
                Toast.LENGTH_LONG);
            noExternalToast.show();
        }
    }
    
    /**
     * Maps a RingtoneManager type to its display name. Any value other than TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM throws, and that includes calls made from the error-toast
     * paths in setRingtone.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch(type) {
        case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Asks the playlist manager to read "Audio144541_playlist.json", passing the argument through
     * unchanged as MAX_AGE_MILLISECS. The outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED at playlistManagerReceiver.
     */
    private void loadPlaylist(long lastModifiedOlderThanMillis) {
        // The explicit component sends the request to Audio144541_PlaylistManager only. The LOAD
        // action tells the manager to load rather than expand or save.
        final Intent intent = new Intent(
                "com.fenviren.teloletmusik.Audio144541.PlaylistManager.action.LOAD",
                null,
                this,
                Audio144541_PlaylistManager.class);
        // expandPlaylist and savePlaylist use the same file name, so all three requests act on one
        // JSON file.
        intent.putExtra("com.fenviren.teloletmusik.PlaylistManager.extra.FILENAME", "Audio144541_playlist.json");
        intent.putExtra(
                "com.fenviren.teloletmusik.PlaylistManager.extra.MAX_AGE_MILLISECS",
                lastModifiedOlderThanMillis);
        Audio144541.this.startService(intent);
    }
    
    /**
     * Creates the adapter on the first call and afterwards only swaps in the current playlist. It
     * then restores the scroll position that savePosition stored, which defaults to the top (index
     * 0, offset 0). A null view does nothing.
     */
    private void updateListView(ListView view) {
        if (view != null) {
            if (this.getListAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(
                        this,
                        playlist,
                        R.layout.audio_list_row_audio144541);
                this.setListAdapter(adapter);
            } else {
                // The cast holds because this method is the only place that sets the adapter, and
                // it always sets a PlaylistAdapter.
                PlaylistAdapter adapter = (PlaylistAdapter)this.getListAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }
            // Show the last-viewed view in the correct scroll position
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                int top = preferences.getInt("listTop", 0);
                // Runs on every call, not only when the adapter is created, so each refresh jumps
                // back to the saved row and pixel offset.
                this.getListView().setSelectionFromTop(index, top);
            }
        }
    }

    /**
     * Static bridge so that the receivers can reach the private updateListView. The other static
     * helpers that take the activity as their first argument exist for the same reason.
     */
    static void refreshList(Audio144541 activity, ListView view) {
        activity.updateListView(view);
    }

    // Fills the track info fields from a stream's status
    static void fillTrackInfo(Audio144541 activity, AudioItem item, LoadedTrack loadedTrack) {
        // The empty result is matched by identity with LoadedTrack.empty(), so only that shared
        // instance takes the plain-title branch. item must not be null in either branch.
        if (loadedTrack != null && loadedTrack != LoadedTrack.empty()) {
            String separator = System.getProperty("line.separator");
            if (loadedTrack.getSongTitle().length() > 0) {
                // Example: item title "Bar" with song title "Foo" gives "Bar", a blank line, then
                // "Foo".
                activity.trackInfoTitle = item.getTitle() + separator + separator + loadedTrack.getSongTitle();
            } else {
                activity.trackInfoTitle = item.getTitle();
            }
            // Five lines joined by the separator: online or offline, chosen by whether the stream
            // status is non-zero, then current with unique listeners, peak, maximum and bitrate,
            // each through its string resource. For example, a status of 0 puts the offline text
            // on the first line.
            activity.trackInfoShoutcast = new StringBuilder()
                    .append(loadedTrack.getStreamStatus() != 0
                            ? activity.getString(R.string.metadata_status_online)
                            : activity.getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(activity.getString(R.string.metadata_current_listeners,
                            loadedTrack.getCurrentListeners(), loadedTrack.getUniqueListeners()))
                    .append(separator)
                    .append(activity.getString(R.string.metadata_peak_listeners,
                            loadedTrack.getPeakListeners()))
                    .append(separator)
                    .append(activity.getString(R.string.metadata_max_listeners,
                            loadedTrack.getMaxListeners()))
                    .append(separator)
                    .append(activity.getString(R.string.metadata_bitrate,
                            loadedTrack.getBitrate()))
                    .toString();
        } else {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }
        // Always cleared here, so onPrepareDialog hides the artist, album and year rows for info
        // filled in by this method.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        // The description is taken as it is. A null or empty one hides the description section of
        // the dialog.
        activity.trackInfoDescription = item.getDescription();
    }
    
    /**
     * Stores the first visible row and its pixel top, plus the playback state name and the current
     * track index when a playlist exists. updateListView reads the two list keys back. commit()
     * writes synchronously.
     */
    private void savePosition() {
        int firstIndex = this.getListView().getFirstVisiblePosition();
        View startView = this.getListView().getChildAt(0);
        // top is negative when the first row is partly scrolled off. setSelectionFromTop restores
        // that same offset, and an empty list stores 0.
        int top = (startView == null) ? 0 : startView.getTop();
        final SharedPreferences preferences =
            this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstIndex);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    // The state is stored by enum name, and the current index as it is, -1
                    // included.
                    editor.putString("playerState", playlist.getPlaybackState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    static void postTrackInfo(final Audio144541 activity, final AudioItem item, final LoadedTrack loadedTrack) {
        // Both fields are cleared before the result is posted, so a recreation after this point
        // does not save "GettingTrackInfo" and start the load again.
        activity.trackInfoTask = null;
        activity.pendingItem = null;
        // The dialog swap is posted to uiHandler, so it runs on the UI thread whichever thread
        // calls this method.
        activity.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is closed and the fields filled before the info dialog opens.
                activity.removeDialog(DIALOG_GET_TRACK_INFO);
                fillTrackInfo(activity, item, loadedTrack);
                resetTrackInfoScrollY(activity);
                activity.showingTrackInfo = true;
                activity.showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /**
     * Builds "title (artist, album, year)", leaving out parts that are missing or empty; stream
     * items get their URL appended. With no title, the text is the URL alone, or empty when there
     * is no URL. For example, title "Song" with album "Live" and nothing else gives "Song (Live)".
     * The result passes through R.string.listening_to; an empty description gives an empty result.
     */
    private String describeItem(AudioItem item) {
        String description;
        if (item != null) {
            String title = item.getTitle();
            if (title != null && title.length() > 0) {
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                if (artist != null && artist.length() > 0) hasArtist = true;
                if (album != null && album.length() > 0) hasAlbum = true;
                if (year != null && year.length() > 0) hasYear = true;
                if (hasArtist || hasAlbum || hasYear) {
                    description = title + " (";
                    // With an artist, the parts follow in the order artist, album, year, joined by
                    // a comma and a space; title Song with artist Ann and year 1999 gives Song
                    // (Ann, 1999). Without an artist the album leads, as in Song (Live, 1999).
                    if (hasArtist) {
                        description = description + artist;
                        if (hasAlbum) {
                            description = description + ", " + album;
                        }
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasAlbum) {
                        description = description + album;
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasYear) {
                        description = description + year;
                    }
                    description = description + ")";
                } else {
                    description = title;
                }
                // The stream URL goes after the bracketed part, separated by a single space.
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + item.getUri();
                }
            } else {
                // Without a title the URI stands alone, and for a remote item it is not appended a
                // second time.
                String url = item.getUri();
                if (url == null || url.length() <= 0) {
                    description = "";
                } else {
                    description = item.getUri();
                }
            }
        } else {
            description = "";
        }
        // listening_to is applied only to a non-empty description, so callers can test for length
        // 0 and choose their own fallback text.
        return description.length() == 0 ? "" : getString(R.string.listening_to, description);
    }
    
    /**
     * Any value other than SHUFFLE shows the "off" icon, because default falls into SEQUENTIAL. If
     * the indicator is not in the layout, nothing happens.
     */
    private void updateShuffleIcon(PlayOrder playOrder) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (playOrder) {
            default:
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            case SHUFFLE:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                break;
            }
        }
    }

    /**
     * Applies the order to the local playlist and to the service's current playlist, reshuffling
     * each when switching to SHUFFLE. The mode is then stored in the shared preferences file that
     * getPlaylistMode reads. Menu callers pass a null notification, which suppresses the toast.
     */
    private void setPlaylistMode(PlayOrder playOrder, String notification) {
        if (playlist != null) {
            // Switching to SEQUENTIAL only changes the order setting; no reshuffle or restore step
            // runs for it here.
            playlist.setPlayOrder(playOrder);
            if (playOrder == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's playlist gets the new order even when it comes from another source than
        // this screen's playlist.
        Playlist currentPlaylist = (audioService != null) ?
            audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.setPlayOrder(playOrder);
            // The service's playlist is not shuffled a second time when it contains the local
            // playlist that was just shuffled above. With no local playlist it is always shuffled.
            if (playOrder == PlayOrder.SHUFFLE &&
                    ((playlist == null) ? true : !currentPlaylist.hasSameOrder(playlist))) {
                currentPlaylist.shuffle();
            }
        }
        updateShuffleIcon(playOrder);
        // The file name and the key must match those read in getPlaylistMode and getRepeatMode.
        SharedPreferences preferences =
            getSharedPreferences("com.fenviren.teloletmusik.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }
        if (notification != null && notification.length() > 0) {
            this.showToast(notification);
        }
    }
    
    /**
     * Any value not listed falls through to the "repeat off" icon.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
            default:
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the local playlist, then stores it under REPEAT_MODE for
     * getRepeatMode.
     */
    private void setRepeatMode(RepeatMode repeatMode, String notification) {
        // Unlike setPlaylistMode, the service is told through its own setRepeatMode, and its
        // playlist is not changed directly here.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences =
            getSharedPreferences("com.fenviren.teloletmusik.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (notification != null && notification.length() > 0) {
            this.showToast(notification);
        }
    }

    private void updatePlayButtons(boolean isPlaying) {
        // The pause button shows only when the service is playing and its playlist is this one;
        // otherwise the play button shows. Exactly one of the two is visible whenever both views
        // exist.
        boolean playing = isPlaying && isPlayingPlaylist();
        // The lookups are retried on every call, so the buttons are still found if they were
        // missing when an earlier call ran.
        if (playButton == null) this.playButton = (ImageButton)this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the URL is non-empty and a file exists at the
     * cached path. The existence check hits the file system on the calling thread.
     */
    static boolean isPinnedItem(Audio144541 activity, String url) {
        return activity.cacheService != null && url != null && url.length() > 0
                && new File(activity.cacheService.getPath(url)).exists();
    }
    
    /**
     * A null text is never a change. With a null lastHtml, any non-null text counts as
     * changed.
     */
    private boolean isStatusChanged(final String text) {
        return (text != null) ? !text.equals(lastHtml) : false;
    }

    /**
     * index is a playlist index. It is set on the playlist first, and the item is then read from
     * the adapter at the same index, so the adapter must already be set by updateListView. Nothing
     * is sent when the service is not connected.
     */
    void playTrack(int index) {
        if (playlist != null) {
            // A null playlist skips this step, but the item is still read from the adapter below.
            playlist.setCurrentIndex(index);
        }
        
        // The adapter is indexed with the playlist index, which equals the list position only
        // while listOffset is 0.
        final AudioItem item = (AudioItem)this.getListAdapter().getItem(index);
        if (item != null) {
            if (audioService != null) {
                // The service switches to this playlist before the play intent goes out, so
                // TRACK_INDEX refers to this playlist.
                audioService.setPlaylist(playlist);
                audioService.refreshPlaylist();
                audioService.setPendingPlay(false);
                final Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.fenviren.teloletmusik.extra.TRACK_INDEX", index);
                Audio144541.this.startService(intent);
                // Clearing the cached view makes updatePlayerControls pull the service's current
                // title again, since it only sets the title while this field is null.
                trackTitleView = null;

                // With the service bound, the controls are refreshed at once; otherwise
                // PlayerConnection refreshes them when the connection arrives.
                if (serviceBound) {
                    updatePlayerControls();
                } else {
                    // bindRequested is set before binding so that onStart will not bind again. The
                    // play intent is reused as the bind intent.
                    bindRequested = true;
                    Audio144541.this.bindService(
                            intent,
                            playerConnection,
                            Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    // Hands the newly loaded playlist to the audio service, keeping its current track and state
    static void mergeIntoService(Audio144541 activity, Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist. When the service has no
        // playlist, the new one is handed over as it is.
        if (activity.audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = activity.audioService.getPlaylist();
            if (currentPlaylist != null) {
                // matches() is called with activity.playlist, which the receivers have already
                // replaced with the new playlist before they call this method.
                if (!currentPlaylist.matches(activity.playlist)) {
                    if (!currentPlaylist.hasSameSource(newPlaylist)) {
                        // The service is on a different playlist, so it keeps that playlist and
                        // its track untouched.
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    // The service's index is kept only when it still points at the item the
                    // service reports as current; -1 means no current track.
                    if (index == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(index),
                            activity.audioService.getCurrentItem())) {
                        AudioItem item = activity.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                // This falls back to matching by URL alone when the item itself is
                                // not found in the new playlist.
                                index = newPlaylist.indexOfUri(item.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // When neither search finds the track, the new playlist keeps its own index.
                    if (newPlaylist.isValidIndex(index)) {
                        // Example: the service is at index 2 and its item 2 is the track it
                        // reports as current, so 2 is kept and set on the new playlist. If item 2
                        // were a different track, the current track would be searched in the new
                        // playlist instead.
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whether or not the index was remapped.
                newPlaylist.setPlaybackState(activity.audioService.getState());
            }
            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.refreshPlaylist();
        }
    }

    /**
     * Lets the receivers switch the buttons. The result still passes through the isPlayingPlaylist
     * check in updatePlayButtons.
     */
    static void setPlayButtons(Audio144541 activity, boolean playing) {
        activity.updatePlayButtons(playing);
    }
    
    /**
     * One Toast instance is created and then reused; each message replaces its text and shows it
     * again. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The ticker's call when the seek bar is gone: nothing to move, as updatePlayerControls finds
     * the views again when the screen is shown.
     */
    static void refreshPlaybackViews() {
    }

    private void setTotalTime(String time) {
        // Looked up lazily like the other time and title views, and kept across onStop, unlike the
        // seek bar and the title view.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    // A new info dialog opens at its top.
    static void resetTrackInfoScrollY(Audio144541 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * statusText is updated even when the view is missing. It is saved in onSaveInstanceState and
     * passed back through here in onCreate.
     */
    final void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Package-visible so that the receivers and SeekListener can write the time. A missing view
     * makes the call do nothing.
     */
    final void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Dropping the pending item means onSaveInstanceState no longer writes GettingTrackInfo, so a
     * recreation will not start the load again.
     */
    static void clearTrackInfoFields(Audio144541 activity) {
        activity.pendingItem = null;
    }

    /**
     * Forgets the loader without cancelling it, so onDestroy has nothing left to cancel.
     */
    static void resetTrackInfoState(Audio144541 activity) {
        activity.trackInfoTask = null;
    }

    final RepeatMode getRepeatMode() {
        // The stored value wins, and it defaults to OFF when the key is absent. valueOf never
        // returns null and throws for a stored string that is not a RepeatMode name, so the
        // fallback chain below only runs when getSharedPreferences returns null.
        RepeatMode repeatMode = null;
        final SharedPreferences preferences =
            getSharedPreferences("com.fenviren.teloletmusik.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    final PlayOrder getPlaylistMode() {
        // Same rules as getRepeatMode: the stored value wins, it defaults to SEQUENTIAL, an
        // unknown stored name throws, and the fallback runs only on null preferences.
        PlayOrder playOrder = null;
        final SharedPreferences preferences =
            getSharedPreferences("com.fenviren.teloletmusik.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            playOrder = PlayOrder.valueOf(
                    preferences.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        }
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.getPlayOrder();
            } else if (audioService != null) {
                playOrder = audioService.getPlayOrder();
            } else {
                playOrder = PlayOrder.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    /**
     * False whenever the service or the local playlist is missing, so a true result guarantees
     * that audioService is not null.
     */
    final boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null) ?
                playlist.hasSameSource(audioService.getPlaylist()) : false;
    }

    /**
     * The blinking stops and the current-time view shows again, once that view has been found.
     */
    static void stopBlinking(Audio144541 activity) {
        if (activity.positionUpdater != null && activity.currentTimeView != null) {
            activity.positionUpdater.stopBlinking();
            activity.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true when there is no TelephonyManager. Otherwise it returns true exactly when the
     * phone type is not PHONE_TYPE_NONE. The ringtone context entry and the TYPE_RINGTONE check in
     * setRingtone both depend on this.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephony != null ? telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE : true;
    }
    
    /**
     * Uses the service's current title, skipping the no_track placeholder, with the stream URL
     * appended. Failing that, it describes the local playlist's current item, and failing that, it
     * falls back to the theme name.
     */
    private Intent createShareIntent() {
        String share = "";
        // isPrepared chooses the branch, so a bound but unprepared service falls through to the
        // local playlist's current item.
        if (audioService != null && audioService.isPrepared()) {
            String text = audioService.getNowPlayingText();
            if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                share = getString(R.string.listening_to, text);
            }
            // The URL is appended even when the title was skipped, so the shared text can be the
            // URL alone.
            final AudioItem item = audioService.getCurrentItem();
            if (item != null && item.isRemote()) {
                if (share.length() > 0) {
                    share += " ";
                }
                share += item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            share = describeItem(playlist.getCurrentItem());
        }
        // Example: with nothing to describe, the text is listening_to filled with the display name
        // that ActionBarHelper gives for themeId.
        if (share.length() == 0) share = getString(R.string.listening_to,
                ActionBarHelper.getDisplayName(this, themeId));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, share);
        return intent;
    }
    
    /**
     * If the refresh item does not exist yet, the request is remembered in progressPending.
     * onCreateOptionsMenu replays it, and onSaveInstanceState keeps it across recreation.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Finds the seek bar again if onStop dropped it, then shows position 0 and the text 0:00.
     */
    static void resetSeekBar(Audio144541 activity) {
        if (activity.seekBar == null) {
            activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
        }
        if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
        }
        activity.setCurrentTime("0:00");
    }
    
    /**
     * The pending flag is cleared too, so a menu created later does not show the spinner.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) refreshMenuItem.setActionView(null);
        progressPending = false;
    }
    
    /**
     * Finds the seek bar again on every call. It is enabled only while the service plays this
     * playlist. A position or duration of -1 shows "0:00". The seek listener is reattached each
     * time.
     */
    final void updatePlayerControls() {
        // The lookup replaces whatever the field held, including the null that onStop leaves
        // behind.
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && this.isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The maximum is set before the progress below, so a position beyond the
                    // previous maximum is not clipped by the bar.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.formatTime(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The first progress refresh comes 1000 ms later, and only while the
                        // service is actually playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces any earlier one, so repeated calls do not stack
                // listeners.
                seekBar.setOnSeekBarChangeListener(new SeekListener(this));
                updatePlayButtons(audioService.isPlaying());
            } else {
                // A disabled bar keeps its last progress; it is not reset here.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Builds a playlist with the same name and stored modes and hands it to the manager through
     * its static slot, not through the intent. The track resource arrays are passed as extras, and
     * SAVE_AFTER_EXPANDING is true. The reply arrives as PLAYLIST_EXPANDED or ERROR.
     */
    final void expandPlaylist() {
        // Unlike loadPlaylist and savePlaylist, this intent is built on the application context.
        final Intent intent = new Intent(
                "com.fenviren.teloletmusik.Audio144541.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio144541_PlaylistManager.class);
        PlaylistExpander builder = new PlaylistExpander(this)
            .setName("Audio144541/playlist_607654_417767_144541")
            .setType(PlaylistType.AUTOMATIC)
            .setPlayOrder(this.getPlaylistMode())
            .setRepeatMode(this.getRepeatMode())
            .setOwner(this.getClass().getName());
        // build() can return null. That case skips the manager entirely, so no broadcast follows
        // and the spinner is not shown.
        Playlist newPlaylist = builder.build();
        if (newPlaylist != null) {
            // The playlist must be in the static slot before startService, because the intent
            // carries only resource ids, the file name and the save flag.
            Audio144541_PlaylistManager.setCurrentPlaylist(newPlaylist);
            intent.putExtra(
                "com.fenviren.teloletmusik.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio144541_track_files);
            intent.putExtra(
                "com.fenviren.teloletmusik.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio144541_track_titles);
            intent.putExtra(
                "com.fenviren.teloletmusik.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio144541_track_descriptions);
            intent.putExtra(
                "com.fenviren.teloletmusik.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio144541_track_types);
            intent.putExtra(
                "com.fenviren.teloletmusik.PlaylistManager.extra.FILENAME",
                "Audio144541_playlist.json");
            intent.putExtra("com.fenviren.teloletmusik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            this.startService(intent);
            // The spinner stays up until playlistManagerReceiver sees PLAYLIST_EXPANDED or
            // ERROR_EXPANDING.
            showRefreshProgress();
        } else {
            final Toast expandFailed = Toast.makeText(
                    this,
                    R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG);
            expandFailed.show();
            // If the builder fails, the list is redrawn with whatever playlist is already loaded.
            this.updateListView(this.getListView());
        }
    }

    /**
     * The manager saves whatever sits in its static slot, so the slot is set to this.playlist,
     * which may be null, before the service starts.
     */
    final void savePlaylist() {
        final Intent intent = new Intent(
                "com.fenviren.teloletmusik.Audio144541.PlaylistManager.action.SAVE",
                null,
                this,
                Audio144541_PlaylistManager.class);
        intent.putExtra("com.fenviren.teloletmusik.PlaylistManager.extra.FILENAME", "Audio144541_playlist.json");
        Audio144541_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Blinking can start before the time view has been found, because TimeBlinkRunnable skips a
     * null view.
     */
    static void startBlinking(Audio144541 activity) {
        if (activity.positionUpdater != null) {
            activity.positionUpdater.startBlinking();
        }
    }

    /**
     * Both icons come from the stored preferences, not from the playlist or the service, so they
     * match what the next toggle will act on.
     */
    static void updateModeIcons(Audio144541 activity) {
        activity.updateShuffleIcon(activity.getPlaylistMode());
        activity.updateRepeatIcon(activity.getRepeatMode());
    }

    /**
     * The tracker is told before super, because the default back handling finishes the activity.
     */
    @Override
    public void onBackPressed() {
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }
    
    /**
     * Play passes the local playlist to the service and plays its current index, or 0 when there
     * is no playlist. Prev and next go through the service only while it plays this playlist;
     * otherwise they just move the local index and redraw the list, without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // getIndex() can be -1 when no track is current; that value is sent unchanged.
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.fenviren.teloletmusik.extra.TRACK_INDEX", index);
                    // PLAYER_TYPE 0 is the same value that onStart sends with its bind intent.
                    intent.putExtra("com.fenviren.teloletmusik.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop go to whatever the service is playing, even a playlist from
                    // another screen, since there is no isPlayingPlaylist check here.
                    this.startService(new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    this.startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    this.startService(new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        // Only the local index moves, so the adapter is told to redraw its rows to
                        // show the new current track.
                        playlist.moveToPrevious();
                        BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        final Toast noPlaylistToast = Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG);
                        noPlaylistToast.show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    this.startService(new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(AdvanceReason.MANUAL);
                        BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        final Toast noPlaylistToast = Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG);
                        noPlaylistToast.show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Shuffle toggles between its two states. Repeat cycles OFF, then ONE_TRACK, then
                // ALL_TRACKS, then back to OFF.
                if (this.getPlaylistMode() == PlayOrder.SEQUENTIAL) {
                    // getPlaylistMode reads the stored value, so the toggle follows the
                    // preferences even when playlist is null.
                    setPlaylistMode(
                            PlayOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(
                            PlayOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(
                            RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                            RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }
    
    /**
     * The item id holds the list position set in onCreateContextMenu, and listOffset is added
     * here. An id of -1 or an unknown group goes to super.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result;
        final int index = item.getItemId();
        if (index != -1) {
            result = true;
            // Example: a long-press on row 3 with listOffset 0 gives offsetIndex 3 for every
            // branch below.
            final int offsetIndex = listOffset + index;
            switch(item.getGroupId()) {
            case CONTEXT_MENU_GROUP_SET_RINGTONE:
                // The enabled flags are checked again here, as well as when the menu is built.
                if (ringtoneEnabled) setRingtone(offsetIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_MENU_GROUP_SET_NOTIFICATION:
                if (notificationEnabled) setRingtone(offsetIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_MENU_GROUP_SET_ALARM:
                if (alarmEnabled) setRingtone(offsetIndex, RingtoneManager.TYPE_ALARM);
                break;
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        // getItem is called without isValidIndex here, unlike in setRingtone; the
                        // menu was only built for an index that was valid at that time.
                        AudioItem track = playlist.getItem(offsetIndex);
                        if (track != null) {
                            String share = describeItem(track);
                            if (share.length() == 0) share = getString(R.string.listening_to,
                                    ActionBarHelper.getDisplayName(this, themeId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, share);
                        } else {
                            final Toast noItemToast = Toast.makeText(
                                this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG);
                            noItemToast.show();
                        }
                    } else {
                        Toast noPlaylistToast = Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                        noPlaylistToast.show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(offsetIndex);
                    if (track != null) {
                        // pendingItem is set before showDialog because onPrepareDialog reads it to
                        // decide what to load; with no item it posts the error runnable instead.
                        this.pendingItem = track;
                        this.showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            // DOWNLOAD_TRACK and PREFETCH differ only in the last download argument and the
            // AUTOPLAY extra: true for download, false for prefetch. Both skip live and
            // non-downloadable items.
            case CONTEXT_MENU_GROUP_DOWNLOAD_TRACK:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(offsetIndex);
                    if (track != null && track.isDownloadable() && !track.getType().isLive()) {
                        if (cacheService != null) {
                            // With autoplay requested, the cache receiver registered in onStart
                            // later plays this track once DOWNLOADED or ALREADY_IN_CACHE arrives.
                            cacheService.download(track.getUri(), false, true);
                        } else {
                            // When the cache service is not bound, the same request goes out as a
                            // DOWNLOAD intent instead.
                            final Intent intent = new Intent(
                                    "com.fenviren.teloletmusik.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.fenviren.teloletmusik.extra.FROM_URI", track.getUri());
                            intent.putExtra("com.fenviren.teloletmusik.extra.AUTOPLAY", true);
                            this.startService(intent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_PREFETCH:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(offsetIndex);
                    if (track != null && track.isDownloadable() && !track.getType().isLive()) {
                        if (cacheService != null) {
                            cacheService.download(track.getUri(), false, false);
                        } else {
                            final Intent intent = new Intent(
                                    "com.fenviren.teloletmusik.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.fenviren.teloletmusik.extra.FROM_URI", track.getUri());
                            intent.putExtra("com.fenviren.teloletmusik.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound service; unlike download and delete, there is no
                // intent to fall back on.
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(offsetIndex);
                    if (track != null) {
                        cacheService.cancelDownload(track.getUri());
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_PLAY_TRACK:
                playTrack(offsetIndex);
                break;
            // Resume sends the same request as Play; playTrack is called with the same index.
            case CONTEXT_MENU_GROUP_RESUME_TRACK:
                playTrack(offsetIndex);
                break;
            case CONTEXT_MENU_GROUP_PAUSE_TRACK:
                // Pause and stop act only when this row is the current track of the playlist the
                // service is playing.
                if (audioService != null && playlist != null &&
                        playlist.hasSameSource(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(offsetIndex)) {
                    audioService.refreshPlaylist();
                    audioService.setPendingPlay(false);
                    this.startService(new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;
            case CONTEXT_MENU_GROUP_STOP_TRACK:
                if (audioService != null && playlist != null &&
                        playlist.hasSameSource(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(offsetIndex)) {
                    audioService.refreshPlaylist();
                    audioService.setPendingPlay(false);
                    this.startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;
            case CONTEXT_MENU_GROUP_RESET_TRACK:
                // For the track being played, this seeks to 0 and clears its saved progress. For
                // other tracks it only clears saved progress, and only while the cache service is
                // bound. The list is redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    boolean needRefresh = false;
                    if (playlist.hasSameSource(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(offsetIndex)) {
                        audioService.refreshPlaylist();
                        audioService.setPendingPlay(false);
                        // seekTo(0) moves the live position, and setProgress on the cache service
                        // stores 0 for the track's URI.
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(offsetIndex), 0);
                        }
                        needRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(offsetIndex), 0);
                        needRefresh = true;
                    }
                    if (needRefresh) {
                        BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_DELETE_TRACK:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(offsetIndex);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(track.getUri());
                        } else {
                            final Intent intent = new Intent(
                                    "com.fenviren.teloletmusik.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.fenviren.teloletmusik.extra.FROM_URI", track.getUri());
                            this.startService(intent);
                        }
                    }
                }
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }
    
    /**
     * The order matters: inflate the controls, wire the buttons, apply the theme, restore saved
     * state, then choose the playlist source. The load's max age depends on state restored just
     * above it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // audio_list must contain the music_controls stub and the ListView that getListView
        // returns, since both are used below.
        this.setContentView(R.layout.audio_list);
        
        // Inflate the music controls
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            final View musicControls = stub.inflate();
            if (musicControls == null) {
                // If inflation gave nothing, the stub is hidden, and the control lookups below
                // find no views.
                stub.setVisibility(View.GONE);
            } else {
                TextView trackTitle = (TextView)musicControls.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    try {
                        // If parsing fails, the color from the layout stays.
                        trackTitle.setTextColor(android.graphics.Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // ignore
                    }
                }
            }
        }
        
        // These lookups run after the stub is inflated, because views inside music_controls do not
        // exist before that.
        if (this.playButton == null) playButton = (ImageButton)this.findViewById(R.id.play);
        if (this.playButton != null) this.playButton.setOnClickListener(this);
        
        if (this.pauseButton == null) pauseButton = (ImageButton)this.findViewById(R.id.pause);
        if (this.pauseButton != null) this.pauseButton.setOnClickListener(this);
        
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        
        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        View shuffleBox = (View)this.findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) shuffleBox.setOnClickListener(this);
        
        View repeatBox = (View)this.findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) repeatBox.setOnClickListener(this);

        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeId(this);
        }

        // Apply the theme
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.configure(
                    actionBar,
                    false,
                    themeHelper.shouldUseHomeAsUp(this, "list"));
            ActionBarHelper.applyTheme(
                    this,
                    actionBar,
                    themeId);
        }

        // Add long-press context menu support
        ListView list = this.getListView();
        this.registerForContextMenu(list);
        
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(0x7F333333);
        }
        
        // True when a track-info request was in progress before recreation. It makes the load
        // below use a max age of 0.
        boolean restoredTrackInfo = false;
        // Restore the state saved before the activity was recreated
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) restoredTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // This also puts the restored text back into statusText and the title view.
            if (statusText != null) setTrackTitle(statusText);

            // Restoring progressPending lets the next onCreateOptionsMenu show the spinner for a
            // request made before recreation.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // When the manager is idle, an expandable playlist is loaded from JSON, and a fixed one is
        // built from resources and shown at once. When the manager is busy, no new request starts
        // and the list is filled later by a broadcast.
        if (!Audio144541_PlaylistManager.isLoading(this)) {
            
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio144541_track_types,
                    R.array.Audio144541_track_files);
            if (playlistExpandable) {
                // Only expandable playlists get the refresh action, because refresh runs
                // expandPlaylist.
                this.needRefreshAction = true;
                // The max age is 86,400,000 ms (one day), or 0 while the track-info dialog is
                // showing or being restored.
                this.loadPlaylist((!this.showingTrackInfo && !restoredTrackInfo) ?
                    java.util.concurrent.TimeUnit.DAYS.toMillis(1) :
                    0);
            } else {
                // setTrackResources reads the arrays here directly, whereas expandPlaylist passes
                // their ids to the manager.
                this.playlist = new PlaylistExpander(this)
                    .setName("Audio144541/playlist_607654_417767_144541")
                    .setTrackResources(this,
                        R.array.Audio144541_track_files,
                        R.array.Audio144541_track_titles,
                        R.array.Audio144541_track_descriptions,
                        R.array.Audio144541_track_types)
                    .setType(PlaylistType.AUTOMATIC)
                    .setPlayOrder(this.getPlaylistMode())
                    .setRepeatMode(this.getRepeatMode())
                    .setOwner(this.getClass().getName())
                    .build();
                this.updateListView(list);
            }
        } else {
            // On recreation these flags were restored from the bundle; they are recomputed only on
            // a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio144541_track_types,
                        R.array.Audio144541_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A manager that is still expanding shows the spinner; a plain load does not.
            if (Audio144541_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityTracker.onCreate(
                this,
                (LinearLayout)findViewById(R.id.contentLayout));
        ActionBarHelper.applyTheme(this, getSupportActionBar(), themeId);
    }
    
    /**
     * menuInfo is an AdapterContextMenuInfo because the ListView was registered in onCreate. Items
     * carry the list position without the offset, and nothing is added when the offset index is
     * out of range.
     */
    @Override
    public void onCreateContextMenu(
            ContextMenu menu,
            View view,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // With listOffset 0, row 5 maps to playlist index 5. The menu items store 5, and
        // onContextItemSelected adds the offset back.
        int offsetIndex = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(offsetIndex)) {
            AudioItem item = playlist.getItem(offsetIndex);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO,
                        info.position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                // A null item gets a generic header and still receives the ringtone, notification,
                // alarm and share entries, but no download entries.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only when isPhoneDevice() returns true.
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE,
                        info.position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION,
                        info.position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SET_ALARM,
                        info.position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE,
                        info.position, Menu.NONE, R.string.audio_context_menu_share);
            }
            // A remote file can be kept as an offline copy.
            if (item != null && item.isDownloadable()) {
                menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_TRACK,
                        info.position, Menu.NONE, R.string.audio_context_menu_download);
                menu.add(CONTEXT_MENU_GROUP_PREFETCH,
                        info.position, Menu.NONE, R.string.audio_context_menu_download_in_background);
                menu.add(CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD,
                        info.position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                menu.add(CONTEXT_MENU_GROUP_RESET_TRACK,
                        info.position, Menu.NONE, R.string.audio_context_menu_reset_position);
                menu.add(CONTEXT_MENU_GROUP_DELETE_TRACK,
                        info.position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
            }
        }
    }
    
    /**
     * Each managed dialog is created once per id, and onPrepareDialog fills it before every
     * showing. trackInfoView is kept for onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case DIALOG_ABOUT:
            dialog = AboutDialogs.createAboutDialog(this);
            break;
        case DIALOG_TRACK_INFO:
            this.trackInfoView =
                LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(this.trackInfoView)
                .setPositiveButton(android.R.string.ok, new DismissOnClickListener2(this))
                .setOnCancelListener(new DismissOnCancelListener2(this))
                .create();
            break;
        case DIALOG_GET_TRACK_INFO:
            // An indeterminate dialog shows a spinner instead of a bar, as the loaders report no
            // progress.
            final ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new CancelTrackInfoListener(this));
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * The share intent is built now, so the provider keeps the text as it was when the menu was
     * created. The refresh item is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = this.getSupportMenuInflater();
        // The audio menu is inflated before the default one, so its items come first.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem sharing = menu.findItem(R.id.share);
            if (sharing != null) {
                ShareActionProvider shareActionProvider =
                    (ShareActionProvider)sharing.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    shareActionProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now that the refresh item is
            // available.
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Cancels any track-info loader and drops the service reference. The unbinding itself happens
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        
        this.audioService = null;
    }
    
    @Override
    protected void onListItemClick(ListView view, View v, int position, long id) {
        int offsetIndex = position + listOffset;
        // Negative indices are ignored and nothing is played.
        if (offsetIndex >= 0) {
            playTrack(offsetIndex);
        }
        super.onListItemClick(view, v, position, id);
    }
    
    /**
     * Items not handled here, and the shuffle items, which return false, fall through to
     * ActionBarHelper and then to super. Repeat items count as handled only when a playlist
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        final int id = item.getItemId();
        if (id == R.id.stop) {
            if (audioService != null) {
                this.startService(new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
            result = true;
        } else if (id == R.id.refresh) {
            // The scroll position is saved first so that updateListView can restore it once the
            // expanded playlist arrives.
            savePosition();
            this.expandPlaylist();
            result = true;
        } else if (id == R.id.share) {
            this.startActivity(createShareIntent());
            result = true;
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(PlayOrder.SHUFFLE, null);
            result = false;
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(PlayOrder.SEQUENTIAL, null);
            result = false;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                this.setRepeatMode(RepeatMode.OFF, null);
                result = true;
            } else {
                result = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                result = true;
            } else {
                result = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                result = true;
            } else {
                result = false;
            }
        } else if (id == R.id.goto_current_track) {
            if (playlist != null) {
                AudioService service = this.audioService;
                // Scrolls to the track the service plays or holds paused from this playlist.
                if (service != null && isPlayingPlaylist() && !service.isStopped()) {
                    // Subtracting listOffset turns the service's playlist index back into a list
                    // position; index 7 with offset 0 selects row 7.
                    getListView().setSelection(service.getPlaylist().getCurrentIndex() - listOffset);
                    // Returning here skips both the no_current_track toast and the fallthrough to
                    // ActionBarHelper.
                    return true;
                }
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        } else {
            result = false;
        }
        return result || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }
    
    /** Called as a part of the activity lifecycle when an activity is going into
     *  the background, but has not (yet) been killed. */
    @Override
    protected void onPause() {
        ActivityTracker.onPause(this);
        super.onPause();
        // Saving in onPause means preferences hold the latest position however the screen is left.
        savePosition();
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section of the track-info dialog shows only when its text is non-empty; a missing
        // title shows a placeholder instead.
        if (id == DIALOG_TRACK_INFO) {
            // Both must hold: the view exists only after onCreateDialog, and the fields are filled
            // for display only once a result has arrived.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                // Empty whenever fillTrackInfo got no LoadedTrack or the shared empty one, so this
                // section shows only for stream status results.
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll position is restored only when the description section is
                        // shown.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so that the scroll happens after the dialog has laid out its
                            // content.
                            scrollView.post(new ScrollToPositionRunnable(this, scrollView));
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // No pending item posts the error runnable. Live items reload only when the URL
            // differs from lastHtml; otherwise an empty result is posted at once. Other
            // items load from an asset file or from their URL.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.getType().isLive()) {
                    if (isStatusChanged(item.getUri())) {
                        // Set again so that a recreation during the load saves the request under
                        // "GettingTrackInfo".
                        pendingItem = item;
                        final ShoutcastInfoTask loadTask = new ShoutcastInfoTask(new TrackLoadListener(this, item));
                        this.trackInfoTask = loadTask;
                        loadTask.execute(item.getUri());
                    } else {
                        postTrackInfo(this, item, LoadedTrack.empty());
                    }
                } else {
                    pendingItem = item;
                    final TrackInfoLoadListener infoCallback = new TrackInfoLoadListener(this, item);
                    // The asset is opened by descriptor here, on the calling thread, before the
                    // task reads it.
                    if (item.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                        this.trackInfoTask = assetTask;
                        AssetFileDescriptor assetFile;
                        try {
                            String filename = item.getUri();
                            // playlist must be non-null here. A non-empty folder becomes a prefix,
                            // so folder "tracks" with URL "a.mp3" opens "tracks/a.mp3".
                            String folder = playlist.getFolder();
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            // openFd throws IOException when the asset cannot be opened by
                            // descriptor, which sends control to the fallback below.
                            assetFile = this.getAssets().openFd(filename);
                            assetTask.execute(assetFile);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure the request state is cleared before the fallback runnable
                            // is posted.
                            this.trackInfoTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new ShowTrackDetailsRunnable(this, item));
                            }
                        }
                    } else {
                        // Start loading track info asynchronously
                        final RemoteInfoTask streamTask = new RemoteInfoTask(infoCallback);
                        this.trackInfoTask = streamTask;
                        // Anything that is neither live nor an asset is treated as remote and
                        // loaded from its URI.
                        streamTask.execute(item.getUri());
                    }
                }
            } else {
                if (this.uiHandler != null) {
                    // The error runnable is posted rather than run, so it executes after the
                    // dialog preparation has returned.
                    this.uiHandler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Runs before each showing of the menu, and checks the submenu entries that match the stored
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu submenu = shuffleMode.getSubMenu();
            if (submenu != null) {
                MenuItem shuffleItem = submenu.findItem(
                        this.getPlaylistMode() == PlayOrder.SEQUENTIAL ? 
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu submenu = repeatMode.getSubMenu();
            if (submenu != null) {
                int itemId;
                // Any mode not listed checks repeat off, as in updateRepeatIcon.
                switch(getRepeatMode()) {
                default:
                case OFF:
                    itemId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                }
                MenuItem menuItem = submenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /** Called as a part of the activity lifecycle when a stopped activity is
     *  started again. */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react here. EXPANDED runs expansion again, SAVED reloads with
        // a one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            // ActivityTracker.onRestart is called only for expandable playlists.
            ActivityTracker.onRestart();

            final CacheError status = Audio144541_PlaylistManager.readStatus(this);
            if (status == CacheError.EXPANDED) {
                this.expandPlaylist();
            } else if (status == CacheError.SAVED) {
                this.loadPlaylist(java.util.concurrent.TimeUnit.DAYS.toMillis(1));
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Kept until onResume, when it is applied to the list.
        this.listState = savedInstanceState.getParcelable("listState");
    }
    
    /** Called as a part of the activity lifecycle when an activity is about to
     *  go into the foreground. */
    @Override
    protected void onResume() {
        super.onResume();
        // The list state is applied once and then dropped, so later resumes keep the current
        // scroll.
        if (listState != null) {
            this.getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityTracker.onResume(this);
    }
    
    
    /**
     * The keys written here must match those read in onCreate. "GettingTrackInfo" is written only
     * while a request is pending, and the scroll Y only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Also kept in listState, so if the activity resumes without being recreated, onResume
        // applies this saved scroll again.
        listState = this.getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // lastHtml may be null; putString stores null, and onCreate reads null back.
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // The scroll offset is written only when the dialog view and its scroll view
                    // exist; otherwise no value is saved and onCreate reads the default 0.
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds once, guarded by both flags. Each receiver is registered only if it is not already
     * registered. The controls are refreshed last, after the receivers are in place.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart(this);
        ActionBarHelper.updateActionBar(this.getSupportActionBar(), themeId);
        
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action and PLAYER_TYPE 0 travel in the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent(
                    "com.fenviren.teloletmusik.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.fenviren.teloletmusik.extra.PLAYER_TYPE", 0);
            bindService(intent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Binds the cache service; CacheConnection sets cacheBound.
        if (!cacheBound) {
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // An offline copy asked for with AUTOPLAY is played once it is there.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
            filter.addAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new Audio144541AudioCacheServiceReceiver();
            // activity is set before registration, because onReceive uses it as soon as a
            // broadcast arrives.
            cacheReceiver.activity = this;
            this.registerReceiver(cacheReceiver, filter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenviren.teloletmusik.broadcast.STATE_CHANGED");
            filter.addAction("com.fenviren.teloletmusik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenviren.teloletmusik.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenviren.teloletmusik.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenviren.teloletmusik.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new Audio144541AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenviren.teloletmusik.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenviren.teloletmusik.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new Audio144541SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                this.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenviren.teloletmusik.Audio144541.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenviren.teloletmusik.Audio144541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenviren.teloletmusik.Audio144541.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenviren.teloletmusik.Audio144541.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenviren.teloletmusik.Audio144541.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new Audio144541PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                this.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        this.updatePlayerControls();
    }
    
    /** Called as a part of the activity lifecycle when an activity is no longer
     *  visible. */
    @Override
    protected void onStop() {
        super.onStop();
        
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable &&
                !Audio144541_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        // A sync pass that is still running is cancelled before the cache service is unbound
        // below.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (serviceBound) {
            // The flags are reset so that the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // The cached views are dropped so that the next use finds them afresh.
        trackTitleView = null;
        seekBar = null;
        // Removes any spinner and drops the pending request. Only a later onCreate that finds the
        // manager still expanding shows it again.
        this.hideRefreshProgress();

        ActivityTracker.onStop(this);
    }

    // No helper class is typed for these parts of this screen; they are its own.
    static class PlayerConnection implements ServiceConnection {
        /**
         * Held as a field of the activity it refers to, so the connection and the activity share
         * one lifetime.
         */
        final Audio144541 activity;

        PlayerConnection(Audio144541 activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder, so only a service that returns that binder type
            // can be bound here.
            activity.audioService = (AudioService)((ServiceBinder)service).getService();
            activity.serviceBound = true;
            activity.updatePlayerControls();
            if (activity.audioService.getState() == PlaybackState.Paused) {
                startBlinking(activity);
            }
            // An empty service takes this screen's playlist. When it holds the same playlist, the
            // screen and its rows take the service's instance, so both share one object.
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (activity.playlist != null && (servicePlaylist == null || servicePlaylist.size() == 0)) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refreshPlaylist();
                // The stored shuffle order is pushed to the service in both branches that adopt or
                // share a playlist.
                activity.audioService.setPlayOrder(activity.getPlaylistMode());
            } else if (activity.playlist != null && activity.playlist.hasSameSource(servicePlaylist)) {
                activity.playlist = servicePlaylist;
                activity.audioService.refreshPlaylist();
                activity.audioService.setPlayOrder(activity.getPlaylistMode());
                ((PlaylistAdapter)activity.getListAdapter()).setPlaylist(servicePlaylist);
            }
            // Runs for every connection, including when the service keeps a playlist from another
            // source.
            updateModeIcons(activity);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its reference until onDestroy clears it.
            activity.serviceBound = false;
        }
    }

    static class CacheConnection implements ServiceConnection {
        final Audio144541 activity;

        CacheConnection(Audio144541 activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            activity.cacheService = (AudioCacheService)((ServiceBinder)service).getService();
            activity.cacheBound = true;
            // The screen's cache file name is selected before the sync pass starts.
            activity.cacheService.selectItem("Audio144541_cache.dat");
            // The rows' cache marks are brought in line with the files and the player; onStop
            // cancels a pass still running.
            activity.cacheSyncTask = new CacheSyncTask();
            activity.cacheSyncTask.activity = activity;
            activity.cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; cacheService keeps its reference.
            activity.cacheBound = false;
        }
    }

    // Run by positionUpdater while paused: the current time is shown and hidden in turn.
    static class TimeBlinkRunnable implements Runnable {
        final Audio144541 activity;

        TimeBlinkRunnable(Audio144541 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Each run flips between VISIBLE and INVISIBLE. INVISIBLE keeps the view's layout
            // space, so the controls around it do not shift.
            if (activity.currentTimeView != null) {
                activity.currentTimeView.setVisibility(activity.currentTimeView.getVisibility() == View.VISIBLE
                        ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    static class SeekListener implements SeekBar.OnSeekBarChangeListener {
        final Audio144541 activity;

        SeekListener(Audio144541 activity) {
            this.activity = activity;
        }

        // Only a user's drag seeks, and only in this screen's playlist; the time follows the drag.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && activity.audioService != null) {
                if (activity.isPlayingPlaylist()) {
                    activity.audioService.seekTo(progress);
                }
                activity.setCurrentTime(formatTime(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
