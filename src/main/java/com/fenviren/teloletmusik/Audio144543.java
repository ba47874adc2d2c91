/*
 * Builds the track list, keeps it in step with two background services and shows per-track
 * information. onCreate either builds the playlist straight from the Audio144543 resource arrays
 * or, when those are expandable, asks Audio144543_PlaylistManager to load it. The manager answers
 * by broadcast and takes the playlist it saves or expands through its static setCurrentPlaylist
 * slot. Taps and menu items reach the bound AudioService as intents, and applyPlaylist moves the
 * service onto a newly loaded playlist without losing its current track. Shuffle and repeat modes
 * live in a preferences file and are copied onto both playlists when changed. Track info is
 * fetched by a task started from the progress dialog, and its result is posted back through the
 * handler.
 */
package com.fenviren.teloletmusik;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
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
 * Track list screen for the playlist "Audio144543/playlist_607654_417767_144543". Its arrays hold
 * a remote playlist, so the list is the saved playlist, expanded through
 * Audio144543_PlaylistManager when there is none, saved again on stop and expanded anew from the
 * options menu. Playback runs in AudioService and offline copies in AudioCacheService, both bound
 * while the screen is started; their broadcasts reach the receivers registered in onStart.
 */
public class Audio144543 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Ids for showDialog and onCreateDialog; the track-info pair is package-visible, so other
	 * classes of the package can name them.
	 */
	private static final int DIALOG_ABOUT = 0;
	/**
	 * Filled by onPrepareDialog from the trackInfo fields once showingTrackInfo is set.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Preparing this dialog is what starts the fetch of gettingTrackInfo.
	 */
	static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	// Context menu groups; the item id carries the list position.
	private static final int MENU_RINGTONE = 1;
	private static final int MENU_NOTIFICATION = 2;
	private static final int MENU_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_DOWNLOAD = 11;
	private static final int MENU_DOWNLOAD_IN_BACKGROUND = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_RESET_POSITION = 18;
	private static final int MENU_DELETE_FROM_CACHE = 19;

	/**
	 * Given to every playlist this screen builds through PlaylistExpander.setName.
	 */
	private static final String PLAYLIST_NAME = "Audio144543/playlist_607654_417767_144543";
	/**
	 * File the manager is told to load from, save to and save into after expanding; the same name
	 * goes in every manager intent.
	 */
	private static final String PLAYLIST_FILE = "Audio144543_playlist.json";
	/**
	 * Prefix that action and broadcast suffixes are appended to, as in MANAGER + "action.LOAD";
	 * its trailing dot makes the joined names well formed, and onStart's filter uses the same
	 * prefix.
	 */
	private static final String MANAGER = "com.fenviren.teloletmusik.Audio144543.PlaylistManager.";

	/**
	 * Static, so one helper serves every instance of this screen.
	 */
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	// -1 until onCreate resolves the theme.
	int themeId = -1;

	/**
	 * The list shown and handed to the service; stays null for an expandable playlist until the
	 * manager's broadcast brings one.
	 */
	Playlist playlist;
	/**
	 * Set from Playlist.isExpandable on the track arrays; it decides whether the playlist goes
	 * through the manager, is saved in onStop and is reloaded in onRestart.
	 */
	private boolean playlistIsExpandable;
	/**
	 * Whether the Refresh item stays in the options menu; saved with the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * A progress request made before the Refresh item existed; onCreateOptionsMenu replays it.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Null before the options menu is built and whenever Refresh was removed from it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * The list's framework state from onRestoreInstanceState, applied once in onResume.
	 */
	private Parcelable listState;
	// When set, the first track plays once the service is bound.
	boolean playOnLoad;

	/**
	 * Null until the player service is bound; every use checks it, and onDestroy clears it.
	 */
	AudioService audioService;
	boolean serviceBound;
	/**
	 * Set while a bind is on its way, so onStart and playTrack do not bind a second time; onStop
	 * clears it.
	 */
	private boolean bindPending;
	/**
	 * Null while the cache service is not bound; download and delete then go through a service
	 * intent.
	 */
	AudioCacheService audioCacheService;
	boolean cacheBound;
	/**
	 * Each connection is created with this screen and passed to both bindService and
	 * unbindService.
	 */
	private ServiceConnection playerConnection = new PlayerServiceConnection(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection2(this);
	/**
	 * Cancelled and cleared in onStop.
	 */
	ItemCacheSyncTask cacheSyncTask;
	/**
	 * The four receivers are made anew in each onStart and unregistered in onStop.
	 */
	private Audio144543AudioServiceReceiver audioServiceReceiver;
	private Audio144543SetRingtoneReceiver setRingtoneReceiver;
	private Audio144543PlaylistManagerReceiver playlistManagerReceiver;
	private Audio144543AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Looked up again on every updateSeekBar call and cleared in onStop.
	 */
	SeekBar seekBar;
	TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The last text given to setTrackTitle, kept even when the view is missing so that it survives
	 * recreation.
	 */
	String statusText;
	/**
	 * Created on first use by showToast.
	 */
	private Toast toast;
	// The blink phase of the current time while paused.
	boolean stateBlinkVisible;
	/**
	 * Drives the pause blink; startBlinking and stopBlinking are called from showPausedState and
	 * stopBlinking.
	 */
	ProgressUpdater blinkUpdater = new ProgressUpdater(new BlinkRunnable(this));
	/**
	 * Posted one second ahead by updateSeekBar while the service is playing.
	 */
	Runnable seekUpdater = new SeekProgressUpdater(this);

	/**
	 * Made on the thread that constructs the activity, so runnables posted here run on that
	 * thread.
	 */
	private final Handler handler = new Handler();
	// The status page of a live stream that could not be had; it is not asked for again.
	volatile String lastBad7Html;
	/**
	 * The fetch in progress, if any; onDestroy cancels it and postTrackInfo clears it.
	 */
	TrackLoadTask trackInfoTask;
	/**
	 * Item whose info is being fetched; kept in the saved state so a recreated screen can fetch it
	 * again.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * True while the info dialog is meant to show; onPrepareDialog fills the views only then.
	 */
	boolean showingTrackInfo;
	/**
	 * Inflated with the info dialog and kept to fill it and to read its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog, read in onSaveInstanceState and restored after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Delegates to TimeFormatter.formatTime with the same milliseconds.
	 */
	static String formatTime(int milliseconds) {
		return TimeFormatter.formatTime(milliseconds);
	}

	/**
	 * Called when the seek bar is gone: nothing to move, as updateSeekBar finds the views again
	 * when the screen is shown.
	 */
	static void refreshPlaybackViews() {
	}

	/**
	 * The static helpers taking an activity let other classes of this package change its fields;
	 * this one leaves cacheBound unchanged.
	 */
	static void clearCacheState(Audio144543 activity) {
		activity.audioCacheService = null;
	}

	static void showPausedState(Audio144543 activity) {
		activity.blinkUpdater.startBlinking();
	}

	static void playFirstTrack(Audio144543 activity) {
		activity.playTrack(0);
	}

	static void clearPlayOnLoad(Audio144543 activity) {
		activity.playOnLoad = false;
	}

	/**
	 * Both indicators follow the stored modes, not the playlist's.
	 */
	static void updateControls(Audio144543 activity) {
		activity.updateShuffleIcon(activity.getPlayOrder());
		activity.updateRepeatIcon(activity.getRepeatMode());
	}

	// True when the cache service is bound and a copy of uri is on disk.
	static boolean isCached(Audio144543 activity, String uri) {
		// getPath gives the cache file for the URI; an empty or null URI, or an unbound service,
		// yields false without touching the disk.
		return activity.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(activity.audioCacheService.getPath(uri)).exists();
	}

	// A null URI, or one equal to lastBad7Html, counts as not new.
	static boolean isNewHtml(Audio144543 activity, String uri) {
		return uri != null && !uri.equals(activity.lastBad7Html);
	}

	/**
	 * Both fields are cleared before the result is posted, so a new request can start while the
	 * result is still waiting on the handler.
	 */
	static void postTrackInfo(Audio144543 activity, AudioItem item, LoadedTrack track) {
		activity.trackInfoTask = null;
		activity.gettingTrackInfo = null;
		activity.handler.post(new TrackLoadedRunnable(activity, item, track));
	}

	// A live stream's info: its title with the song playing, and its status page.
	static void fillTrackInfo(Audio144543 activity, AudioItem item, LoadedTrack track) {
		// Only the shared empty result (a page that could not be had) shows the plain title.
		if (track != null && track != LoadedTrack.empty()) {
			// Line separator of the platform, so with "\n" a station "Radio" playing "Song" gets
			// the title "Radio\n\nSong", a blank line between.
			String separator = System.getProperty("line.separator");
			// An empty song title leaves the station's own title.
			if (track.getSongTitle().length() > 0) {
				activity.trackInfoTitle = item.getTitle() + separator + separator + track.getSongTitle();
			} else {
				activity.trackInfoTitle = item.getTitle();
			}
			// Five lines: online when getStreamStatus is non-zero, offline at zero, then
			// listeners, peak, maximum and bitrate.
			activity.trackInfoShoutcast = new StringBuilder()
					.append(activity.getString(track.getStreamStatus() != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(activity.getString(R.string.metadata_current_listeners,
							track.getCurrentListeners(), track.getUniqueListeners())).append(separator)
					.append(activity.getString(R.string.metadata_peak_listeners, track.getPeakListeners()))
					.append(separator)
					.append(activity.getString(R.string.metadata_max_listeners, track.getMaxListeners()))
					.append(separator)
					.append(activity.getString(R.string.metadata_bitrate, track.getBitrate())).toString();
		} else {
			// With no data the status section is empty, and onPrepareDialog hides it.
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		}
		// A live stream has no tags; the fields are emptied so values from an earlier track do not
		// show.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		// Comes from the playlist item, not from the stream.
		activity.trackInfoDescription = item.getDescription();
	}

	// New info is shown from its top.
	static void resetTrackInfoScrollY(Audio144543 activity) {
		activity.trackInfoScrollY = 0;
	}

	static void resetTrackInfoState(Audio144543 activity) {
		activity.trackInfoTask = null;
	}

	static void clearTrackInfoFields(Audio144543 activity) {
		activity.gettingTrackInfo = null;
	}

	/**
	 * "title (artist, album, year)" with the parts that are there, a remote item's URI after it;
	 * without a title the URI alone.
	 */
	private String getNowPlayingText(AudioItem item) {
		// Example: title "Song", artist "Artist", empty album, year "Year" gives "Song (Artist,
		// Year)"; for a remote item " " and its URI follow.
		String text = "";
		if (item != null) {
			String title = item.getTitle();
			if (title == null || title.length() == 0) {
				text = item.getUri() != null ? item.getUri() : "";
			} else {
				String details = "";
				// Non-empty parts are joined with ", " in the order artist, album, year.
				for (String part : new String[] {item.getArtist(), item.getAlbum(), item.getYear()}) {
					if (part != null && part.length() > 0) {
						details += (details.length() > 0 ? ", " : "") + part;
					}
				}
				text = details.length() > 0 ? title + " (" + details + ")" : title;
				if (item.isRemote()) {
					text += " " + item.getUri();
				}
			}
		}
		// Empty text stays empty rather than being wrapped, so shareIntent can fall back to the
		// app name.
		return text.length() == 0 ? "" : getString(R.string.listening_to, text);
	}

	/**
	 * Needs mounted external storage, a valid index, an item that is not live and, for a
	 * ringtone, a phone; otherwise a toast says which is missing.
	 */
	private void setAsSound(int position, int type) {
		// Checks run in order and the first that fails decides the toast, so with storage missing
		// nothing else is looked at.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		} else if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (!playlist.isValidIndex(position) || playlist.getItem(position) == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		} else if (playlist.getItem(position).getType().isLive()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		} else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		} else {
			// The service does the work and reports back with a RINGTONE_SET or ERROR broadcast.
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.fenviren.teloletmusik.SetRingtoneService.AUDIO_ITEM", playlist.getItem(position));
			intent.putExtra("com.fenviren.teloletmusik.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
			intent.putExtra("com.fenviren.teloletmusik.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);
		}
	}

	private String getSoundTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			// Callers pass only the three RingtoneManager constants; any other type throws.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	// A missing TelephonyManager counts as a phone.
	private boolean isPhoneDevice() {
		// Any phone type other than PHONE_TYPE_NONE counts, so only devices reporting no telephony
		// are excluded.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in the PlaylistManagerReceiver.
	private void loadPlaylist(long maxAgeMillis) {
		// maxAgeMillis goes to the manager as is; the loaded playlist arrives by broadcast, not as
		// a return value.
		Intent intent = new Intent(MANAGER + "action.LOAD", null, this, Audio144543_PlaylistManager.class);
		intent.putExtra("com.fenviren.teloletmusik.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.fenviren.teloletmusik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Builds a playlist with this screen's name and stored modes and hands it to the manager,
	 * which adds the tracks of the arrays (expanding the remote playlist) and saves the result.
	 */
	final void expandPlaylist() {
		// Unlike the build in onCreate, no track resources are set here; the manager adds them
		// from the array ids in the intent.
		Playlist newPlaylist = new PlaylistExpander(this)
			.setName(PLAYLIST_NAME)
			.setType(PlaylistType.AUTOMATIC)
			.setPlayOrder(getPlayOrder())
			.setRepeatMode(getRepeatMode())
			.setOwner(getClass().getName())
			.build();
		// A null build is reported by toast, and the list is shown again with the playlist it
		// already had.
		if (newPlaylist != null) {
			// The playlist reaches the manager through its static slot, not the intent, so the
			// slot must be set before the service starts.
			Audio144543_PlaylistManager.setCurrentPlaylist(newPlaylist);
			Intent intent = new Intent(MANAGER + "action.EXPAND", null, getApplicationContext(),
					Audio144543_PlaylistManager.class);
			// Only resource ids travel in the intent; the manager reads the arrays itself.
			intent.putExtra("com.fenviren.teloletmusik.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio144543_track_files);
			intent.putExtra("com.fenviren.teloletmusik.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio144543_track_titles);
			intent.putExtra("com.fenviren.teloletmusik.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio144543_track_descriptions);
			intent.putExtra("com.fenviren.teloletmusik.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio144543_track_types);
			intent.putExtra("com.fenviren.teloletmusik.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
			// Asks the manager to write the expanded playlist to PLAYLIST_FILE as well.
			intent.putExtra("com.fenviren.teloletmusik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// Hidden again on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
			showProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	// The manager saves the playlist it is handed through its static slot.
	final void savePlaylist() {
		// The intent carries only the file name; the playlist itself is put into the static slot
		// before the service starts.
		Intent intent = new Intent(MANAGER + "action.SAVE", null, this, Audio144543_PlaylistManager.class);
		intent.putExtra("com.fenviren.teloletmusik.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		Audio144543_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Creates the adapter once, later gives it the new playlist; then restores the saved scroll.
	final void refreshList(ListView listView) {
		// The first call creates the adapter with this screen's row layout; later calls keep it
		// and swap the playlist, which may be null.
		if (getListAdapter() == null) {
			setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio144543));
		} else {
			((PlaylistAdapter)getListAdapter()).setPlaylist(playlist);
		}
		// Reads the position saveListState wrote; with nothing saved the list goes to row 0 at
		// offset 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		listView.setSelectionFromTop(prefs.getInt("listIndex", 0), prefs.getInt("listTop", 0));
	}

	private void saveListState() {
		// The topmost visible row; its top offset, negative when partly scrolled off, lets the
		// list come back to the same pixel.
		View first = getListView().getChildAt(0);
		SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
		editor.putInt("listIndex", getListView().getFirstVisiblePosition());
		editor.putInt("listTop", first == null ? 0 : first.getTop());
		// commit writes at once, so refreshList right after a refresh reads the new values.
		editor.commit();
	}

	// Moves the service onto newPlaylist when it plays this playlist, keeping its current track.
	final void applyPlaylist(Playlist newPlaylist) {
		// Nothing happens while the service is unbound or there is no new playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist livePlaylist = audioService.getPlaylist();
			if (livePlaylist != null) {
				// A service playlist that matches this screen's is simply replaced, keeping
				// whatever current index newPlaylist has.
				if (!livePlaylist.matches(playlist)) {
					// A service playing a playlist from another source is left alone.
					if (!livePlaylist.hasSameSource(newPlaylist)) {
						return;
					}
					// Example: live index 3 still holds the playing item, so newPlaylist gets
					// index 3; if it holds another item, newPlaylist is searched for the item,
					// then for its URI.
					int index = livePlaylist.getCurrentIndex();
					AudioItem currentItem = audioService.getCurrentItem();
					if (index == -1 || !AudioItem.isSameTrack(livePlaylist.getItem(index), currentItem)) {
						index = -1;
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.getUri());
							}
						}
					}
					// When the item is not found the index is -1 and newPlaylist's own current
					// index stays.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's play, pause or stop state is carried onto the playlist it is
				// given.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			// With no service playlist yet, newPlaylist is handed over without any state copied.
			audioService.setPlaylist(newPlaylist);
			audioService.refreshPlaylist();
		}
	}

	/**
	 * The current index is set even when the service is not bound, so the list shows the choice.
	 */
	final void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// The adapter is asked, so a position with no item starts nothing.
		if (getListAdapter().getItem(index) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
			// Cleared before the play intent, which names the track to play.
			audioService.setPendingPlay(false);
			// The same intent that starts playing is used to bind when the screen is not bound
			// yet.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.fenviren.teloletmusik.extra.TRACK_INDEX", index);
			startService(intent);
			// updateSeekBar then shows the service's now-playing text.
			trackTitleView = null;
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	final boolean isPlaylistPlaying() {
		// Compared by source, so a reloaded copy of the same playlist still counts as playing.
		return audioService != null && playlist != null && playlist.hasSameSource(audioService.getPlaylist());
	}

	final RepeatMode getRepeatMode() {
		// Shared preferences file and key that setRepeatMode writes; a missing value gives OFF,
		// and valueOf throws for a name that is not a RepeatMode constant.
		return RepeatMode.valueOf(getSharedPreferences("com.fenviren.teloletmusik.AudioActivity", MODE_PRIVATE)
				.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}

	final PlayOrder getPlayOrder() {
		// Same file as the repeat mode, key PLAYLIST_MODE; SEQUENTIAL when nothing is stored.
		return PlayOrder.valueOf(getSharedPreferences("com.fenviren.teloletmusik.AudioActivity", MODE_PRIVATE)
				.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
	}

	/**
	 * The order goes onto the screen's playlist, the service's playlist and the stored value, so
	 * all three agree.
	 */
	private void setPlayOrder(PlayOrder newOrder, String message) {
		if (playlist != null) {
			playlist.setPlayOrder(newOrder);
			if (newOrder == PlayOrder.SHUFFLE) {
				// Shuffling is done when the order is set, not while playing.
				playlist.shuffle();
			}
		}
		Playlist livePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (livePlaylist != null) {
			livePlaylist.setPlayOrder(newOrder);
			// Often the same instance as this screen's, which was just shuffled.
			if (newOrder == PlayOrder.SHUFFLE && (playlist == null || !livePlaylist.hasSameOrder(playlist))) {
				livePlaylist.shuffle();
			}
		}
		updateShuffleIcon(newOrder);
		// Stored last, so getPlayOrder and the menus show the new order from now on.
		getSharedPreferences("com.fenviren.teloletmusik.AudioActivity", MODE_PRIVATE).edit()
				.putString("PLAYLIST_MODE", newOrder.name()).commit();
		// The options menu passes null, so changes made there show no toast.
		showToast(message);
	}

	private void setRepeatMode(RepeatMode newMode, String message) {
		// The service takes the mode directly, apart from the mode on the playlist.
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(newMode);
		}
		updateRepeatIcon(newMode);
		// Stored under REPEAT_MODE, the key getRepeatMode reads.
		getSharedPreferences("com.fenviren.teloletmusik.AudioActivity", MODE_PRIVATE).edit()
				.putString("REPEAT_MODE", newMode.name()).commit();
		showToast(message);
	}

	private void updateShuffleIcon(PlayOrder playOrder) {
		// Layouts without the indicator are left alone.
		ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			indicator.setImageDrawable(getResources().getDrawable(playOrder == PlayOrder.SHUFFLE
					? R.drawable.ic_indicator_shuffle_on : R.drawable.ic_indicator_shuffle_off));
		}
	}

	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			// Any mode but ONE_TRACK and ALL_TRACKS, including OFF, shows the off icon.
			int icon = R.drawable.ic_indicator_repeat_off;
			if (repeatMode == RepeatMode.ONE_TRACK) {
				icon = R.drawable.ic_indicator_repeat_one;
			} else if (repeatMode == RepeatMode.ALL_TRACKS) {
				icon = R.drawable.ic_indicator_repeat_all;
			}
			indicator.setImageDrawable(getResources().getDrawable(icon));
		}
	}

	// One toast is reused, so a new message replaces the shown one.
	private void showToast(String message) {
		// Null or empty messages show nothing.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				// Made once with empty text; later messages only change the text.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(message);
			toast.show();
		}
	}

	// Pause shows only while the service plays this playlist; otherwise Play.
	final void setPlaybackControls(boolean playing) {
		// Example: the service plays another playlist, so playing is true but playingPlaylist is
		// false and Play is shown.
		boolean playingPlaylist = playing && isPlaylistPlaying();
		// The buttons are looked up once and kept; a layout without them is skipped.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playingPlaylist ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playingPlaylist ? View.VISIBLE : View.GONE);
		}
	}

	// Ends the paused state's blinking with the current time shown.
	final void stopBlinking() {
		// The time view is made visible, as blinking may have left it hidden.
		blinkUpdater.stopBlinking();
		if (timeCurrentView != null) {
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	final void setTrackTitle(String title) {
		statusText = title;
		// Looked up lazily; playTrack and onStop clear the reference to force a fresh lookup.
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	final void setTimeCurrent(String time) {
		// Looked up lazily; a layout without the view is skipped.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	private void setTimeTotal(String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}

	/**
	 * The seek bar is enabled only while the service plays this playlist; it then shows the
	 * position and duration, and moves on every second while playing.
	 */
	final void updateSeekBar() {
		// Looked up on every call, as onStop drops the reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				// Before the player is prepared only the progress is reset; title and times keep
				// their old text.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// Takes the service's text only after playTrack or onStop has dropped the view
					// reference, so other titles are not overwritten.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// Negative positions reported by the service show as 0.
					int position = Math.max(audioService.getPosition(), 0);
					seekBar.setProgress(position);
					setTimeCurrent(formatTime(position));
					setTimeTotal(formatTime(Math.max(audioService.getDuration(), 0)));
					if (audioService.isPlaying()) {
						// Only a playing service schedules the next update; paused or stopped, the
						// bar stays still.
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is set on every call.
				seekBar.setOnSeekBarChangeListener(new SeekBarListener3(this));
				setPlaybackControls(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * A prepared bound service gives the text; otherwise the list's current item is used, and with
	 * neither the text is empty.
	 */
	private Intent createShareIntent() {
		String text = "";
		if (audioService != null && audioService.isPrepared()) {
			String nowPlaying = audioService.getNowPlayingText();
			// The service's no_track text counts as nothing to share.
			if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, nowPlaying);
			}
			AudioItem item = audioService.getCurrentItem();
			// A remote item's URI is added after a space, or stands alone when there was no text.
			if (item != null && item.isRemote()) {
				text += (text.length() > 0 ? " " : "") + item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			// getNowPlayingText already wraps its text in listening_to.
			text = getNowPlayingText(playlist.getCurrentItem());
		}
		return shareIntent(text);
	}

	// With nothing to share, the app's name is shared.
	private Intent shareIntent(String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// An empty text shares listening_to with the display name for the current theme.
		intent.putExtra(Intent.EXTRA_TEXT, text.length() > 0 ? text
				: getString(R.string.listening_to, ActionBarHelper.getDisplayName(this, themeId)));
		return intent;
	}

	// Until the options menu exists the request is remembered, and onCreateOptionsMenu replays it.
	private void showProgress() {
		// Setting the action view turns the Refresh item into the spinning progress.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenActionReady = false;
		} else {
			startProgressWhenActionReady = true;
		}
	}

	/**
	 * Clears the pending flag too, so a menu built later shows no progress.
	 */
	final void hideProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenActionReady = false;
	}

	// Asks the cache service, bound or through its intent, for an offline copy of the item.
	private void download(AudioItem item, boolean autoplay) {
		// Null, not downloadable and live items are ignored without any message.
		if (item != null && item.isDownloadable() && !item.getType().isLive()) {
			if (audioCacheService != null) {
				// The bound service is called directly; otherwise the request goes through a
				// DOWNLOAD intent with the same URI and autoplay flag.
				audioCacheService.download(item.getUri(), false, autoplay);
			} else {
				Intent intent = new Intent("com.fenviren.teloletmusik.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.fenviren.teloletmusik.extra.FROM_URI", item.getUri());
				intent.putExtra("com.fenviren.teloletmusik.extra.AUTOPLAY", autoplay);
				startService(intent);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The tracker is told before the default handling, which may finish the screen.
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Prev and Next go through the service while it plays this playlist; otherwise they only move
	 * this list's current track.
	 */
	@Override
	public void onClick(View button) {
		int id = button.getId();
		// Play hands this screen's playlist to the service first, so it plays this list even when
		// another was loaded.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refreshPlaylist();
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Without a playlist track 0 is asked for; PLAYER_TYPE 0 matches the bind in
				// onStart.
				intent.putExtra("com.fenviren.teloletmusik.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.fenviren.teloletmusik.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev || id == R.id.next) {
			// While another playlist plays, Prev and Next move only this list's marker and play
			// nothing.
			if (isPlaylistPlaying()) {
				startService(new Intent(id == R.id.prev ? audioService.getPreviousAction()
						: audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				if (id == R.id.prev) {
					playlist.moveToPrevious();
				} else {
					// MANUAL tells the playlist this is a user's step, not the end of a track.
					playlist.moveToNext(AdvanceReason.MANUAL);
				}
				((BaseAdapter)getListAdapter()).notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle_box) {
			// The stored order decides which way the toggle goes, not the playlist's.
			if (getPlayOrder() == PlayOrder.SEQUENTIAL) {
				setPlayOrder(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlayOrder(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat_box) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			switch (getRepeatMode()) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			default:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// onCreateContextMenu used the list position as the item id.
		int index = item.getItemId();
		// An invalid position gives a null track; each action below checks for it or reports it.
		AudioItem track = playlist != null && playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		switch (item.getGroupId()) {
		// setAsSound checks the position itself and reports a bad one.
		case MENU_RINGTONE:
			setAsSound(index, RingtoneManager.TYPE_RINGTONE);
			return true;
		case MENU_NOTIFICATION:
			setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
			return true;
		case MENU_ALARM:
			setAsSound(index, RingtoneManager.TYPE_ALARM);
			return true;
		case MENU_SHARE:
			if (track != null) {
				startActivity(shareIntent(getNowPlayingText(track)));
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			return true;
		case MENU_TRACK_INFO:
			// A null track does nothing here, as no dialog is shown.
			if (track != null) {
				// onPrepareDialog starts the fetch for gettingTrackInfo.
				gettingTrackInfo = track;
				showDialog(DIALOG_TRACK_INFO_PROGRESS);
			}
			return true;
		case MENU_DOWNLOAD:
			download(track, true);
			return true;
		case MENU_DOWNLOAD_IN_BACKGROUND:
			download(track, false);
			return true;
		case MENU_CANCEL_DOWNLOAD:
			// Cancelling needs the bound service; it has no intent fallback.
			if (track != null && audioCacheService != null) {
				audioCacheService.cancelDownload(track.getUri());
			}
			return true;
		case MENU_RESET_POSITION:
			// The track playing is rewound; the saved position is reset while the cache is bound.
			if (track != null && audioService != null) {
				// Only the track now playing from this list is rewound; other entries just lose
				// their saved position.
				if (isPlaylistPlaying() && playlist.isCurrentIndex(index)) {
					audioService.refreshPlaylist();
					audioService.setPendingPlay(false);
					// Refreshing and clearing the pending play come first, so the seek acts on the
					// current playlist.
					audioService.seekTo(0);
				}
				if (audioCacheService != null) {
					audioCacheService.setProgress(track.getUri(), 0);
				}
				((BaseAdapter)getListAdapter()).notifyDataSetChanged();
			}
			return true;
		case MENU_DELETE_FROM_CACHE:
			if (track != null) {
				// Delete falls back to a DELETE intent with the same URI when the cache service is
				// not bound.
				if (audioCacheService != null) {
					audioCacheService.deleteItem(track.getUri());
				} else {
					Intent intent = new Intent("com.fenviren.teloletmusik.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.fenviren.teloletmusik.extra.FROM_URI", track.getUri());
					startService(intent);
				}
			}
			return true;
		default:
			// Items of other groups go to the default handling.
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		// The controls layout is chosen at run time before the stub is inflated.
		controlsStub.setLayoutResource(R.layout.music_controls);
		// The inflated controls keep the id of their own layout.
		controlsStub.setInflatedId(View.NO_ID);
		((TextView)controlsStub.inflate().findViewById(R.id.track_title)).setTextColor(Color.parseColor("#bebebe"));
		// All six controls share this screen's onClick, which tells them apart by id.
		for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle_box,
				R.id.indicator_repeat_box}) {
			findViewById(id).setOnClickListener(this);
		}

		// -1 means not yet resolved; any other value is kept.
		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// The "list" key decides here whether the home button goes up.
			ActionBarHelper.configure(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "list"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}
		ListView listView = getListView();
		// Makes long presses call onCreateContextMenu.
		registerForContextMenu(listView);
		findViewById(R.id.background_frosting).setBackgroundColor(0x7F333333);

		// True when track info was showing or being fetched before the screen was recreated.
		boolean trackInfoPending = false;
		// Restores what onSaveInstanceState wrote; with no saved state all keep their defaults.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info counts as pending when an item was being fetched or the dialog was
			// showing.
			trackInfoPending = gettingTrackInfo != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the old status text back before the service is bound.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			// These flags may be overwritten just below when the manager is idle.
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// While the manager is still loading or expanding, its broadcast brings the playlist.
		if (!Audio144543_PlaylistManager.isLoading(this)) {
			// Decided from the track type and file arrays.
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio144543_track_types,
					R.array.Audio144543_track_files);
			if (playlistIsExpandable) {
				// An expandable playlist gets the Refresh item.
				needRefreshAction = true;
				// A saved playlist up to one day old is used; any age while track info is pending.
				loadPlaylist(trackInfoPending ? 0 : 24 * 60 * 60 * 1000);
			} else {
				// A playlist that needs no expanding is built here in one go from the arrays,
				// without the manager.
				playlist = new PlaylistExpander(this)
					.setName(PLAYLIST_NAME)
					.setTrackResources(this, R.array.Audio144543_track_files, R.array.Audio144543_track_titles,
							R.array.Audio144543_track_descriptions, R.array.Audio144543_track_types)
					.setType(PlaylistType.AUTOMATIC)
					.setPlayOrder(getPlayOrder())
					.setRepeatMode(getRepeatMode())
					.setOwner(getClass().getName())
					.build();
				// The list is shown at once; the expandable case waits for the manager's
				// broadcast.
				refreshList(listView);
			}
		} else {
			// A fresh screen computes the flags itself; a recreated one has them from the saved
			// state.
			if (savedInstanceState == null) {
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
						R.array.Audio144543_track_types, R.array.Audio144543_track_files);
			}
			// A running expansion shows its progress now; hideProgress ends it when the result
			// arrives.
			if (Audio144543_PlaylistManager.isExpanding(this)) {
				showProgress();
			}
		}
		// Volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityTracker.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The position also becomes each item's id, for onContextItemSelected.
		int position = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			// Items are added only for a valid position; otherwise the menu stays empty.
			menu.setHeaderTitle(item.getTitle());
			menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			// The ringtone item follows the same phone check setAsSound makes.
			if (isPhoneDevice()) {
				menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			// A remote file can be kept as an offline copy.
			if (item.isDownloadable()) {
				// Download options are offered only for downloadable items.
				menu.add(MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
				menu.add(MENU_DOWNLOAD_IN_BACKGROUND, position, 0, R.string.audio_context_menu_download_in_background);
				menu.add(MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(MENU_RESET_POSITION, position, 0, R.string.audio_context_menu_reset_position);
				menu.add(MENU_DELETE_FROM_CACHE, position, 0, R.string.audio_context_menu_delete_from_cache);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_ABOUT:
			return AboutDialogs.createAboutDialog(this);
		// Inflated once for each dialog creation; the listeners close it and clear its state.
		case DIALOG_TRACK_INFO:
			// Kept for onPrepareDialog and onSaveInstanceState.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DismissOnClickListener22(this))
				.setOnCancelListener(new DismissOnCancelListener22(this))
				.create();
		case DIALOG_TRACK_INFO_PROGRESS:
			// Indeterminate, as the fetch gives no progress; cancelling it goes to
			// CancelTrackInfoListener2.
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new CancelTrackInfoListener2(this));
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Rebuilds the options menu; the share intent is computed once here.
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		ShareActionProvider shareProvider = (ShareActionProvider)menu.findItem(R.id.share).getActionProvider();
		// Share choices are remembered in this history file.
		shareProvider.setShareHistoryFileName("share_history.xml");
		shareProvider.setShareIntent(createShareIntent());
		// The default menu is added after the list menu.
		inflater.inflate(R.menu.default_options_menu, menu);
		// Refresh is offered for an expandable playlist only.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A progress request made before the menu existed is now shown.
			if (startProgressWhenActionReady) {
				showProgress();
			}
		} else {
			refreshMenuItem = null;
			// Without an expandable playlist the Refresh item is removed and never referenced.
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// The fetch is cancelled with interruption, so its result is not posted to a destroyed
		// screen.
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		// The reference is dropped; unbinding is done in onStop.
		audioService = null;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Plays the tapped row at once, whatever was playing before.
		playTrack(position);
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// true ends handling here; false passes the item on at the end of the method.
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case R.id.refresh:
			// The scroll is saved first, so refreshList after the expansion restores it.
			saveListState();
			expandPlaylist();
			break;
		case R.id.share:
			startActivity(createShareIntent());
			break;
		case R.id.shuffle_mode_on:
			// The shuffle items go on to ActionBarHelper and the superclass as well.
			setPlayOrder(PlayOrder.SHUFFLE, null);
			result = false;
			break;
		case R.id.shuffle_mode_off:
			setPlayOrder(PlayOrder.SEQUENTIAL, null);
			result = false;
			break;
		case R.id.repeat_mode_off:
		case R.id.repeat_mode_single:
		case R.id.repeat_mode_all:
			// Without a playlist the repeat items are passed on instead of being handled.
			result = playlist != null;
			if (result) {
				setRepeatMode(item.getItemId() == R.id.repeat_mode_off ? RepeatMode.OFF
						: item.getItemId() == R.id.repeat_mode_single ? RepeatMode.ONE_TRACK : RepeatMode.ALL_TRACKS, null);
			}
			break;
		case R.id.goto_current_track:
			// Scrolls to the track the service plays or holds paused from this playlist.
			if (isPlaylistPlaying() && !audioService.isStopped()) {
				// The service's current index is used, as it may differ from this list's marker.
				getListView().setSelection(audioService.getPlaylist().getCurrentIndex());
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;
		default:
			result = false;
			break;
		}
		// Short-circuit: a handled item never reaches ActionBarHelper or the superclass.
		return result || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		super.onPause();
		// Saves the scroll after the default handling.
		saveListState();
	}

	// A section of the track info dialog shows only when it has text.
	private void showTrackInfoSection(int headingId, int lineId, int textId, String text) {
		// A section with null or empty text hides its heading, line and text together.
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView)trackInfoView.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
	}

	/**
	 * The progress dialog starts the fetch of gettingTrackInfo: a live stream's status page (not
	 * again after it could not be had), or the tags of a track in assets or of a remote file.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Before a result has arrived the dialog is not refilled.
			if (showingTrackInfo && trackInfoView != null) {
				((TextView)trackInfoView.findViewById(R.id.title_text)).setText(
						trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
								: getString(R.string.track_has_no_title));
				showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
				showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
				showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
				showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
						trackInfoShoutcast);
				showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text,
						trackInfoDescription);
				// Posted, so the scroll comes after the new text is laid out.
				ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
				scrollView.post(new ScrollToPositionRunnable2(this, scrollView));
			}
		} else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			AudioItem item = gettingTrackInfo;
			if (item == null) {
				// Nothing to fetch; the error runnable is posted instead.
				handler.post(new TrackInfoErrorRunnable2(this));
			} else if (item.getType().isLive()) {
				// A URI equal to lastBad7Html is not fetched again; the shared empty result makes
				// fillTrackInfo show the plain title.
				if (isNewHtml(this, item.getUri())) {
					ShoutcastInfoTask loadTask = new ShoutcastInfoTask(new TrackLoadListener2(this, item));
					// Stored so onDestroy can cancel it.
					trackInfoTask = loadTask;
					loadTask.execute(item.getUri());
				} else {
					postTrackInfo(this, item, LoadedTrack.empty());
				}
			} else if (item.isAsset()) {
				AssetInfoTask loadTask = new AssetInfoTask(new TrackInfoLoadListener2(this, item));
				trackInfoTask = loadTask;
				try {
					// Assets lie in the playlist's folder; with no playlist yet, the file is not found.
					loadTask.execute(getAssets().openFd(item.getAssetPath(playlist != null ? playlist.getFolder() : null)));
				} catch (IOException e) {
					// Without the file, the dialog shows the item's own title and description.
					handler.post(new ShowTrackDetailsRunnable2(this, item));
				}
			} else {
				// Any item neither live nor an asset is fetched by its URI.
				RemoteInfoTask loadTask = new RemoteInfoTask(new TrackInfoLoadListener2(this, item));
				trackInfoTask = loadTask;
				loadTask.execute(item.getUri());
			}
		}
	}

	// The submenus check the stored modes.
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Marks the stored order and mode, as they may have changed since the menu was built.
		SubMenu shuffleMenu = menu.findItem(R.id.shuffle_mode).getSubMenu();
		shuffleMenu.findItem(getPlayOrder() == PlayOrder.SHUFFLE ? R.id.shuffle_mode_on : R.id.shuffle_mode_off)
				.setChecked(true);
		SubMenu repeatMenu = menu.findItem(R.id.repeat_mode).getSubMenu();
		RepeatMode repeatMode = getRepeatMode();
		repeatMenu.findItem(repeatMode == RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
				: repeatMode == RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off).setChecked(true);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Coming back to the screen, the manager's last status decides: after an expansion the
	 * playlist is expanded again, after a save the saved one is loaded.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// A playlist that is not expandable needs nothing here.
		if (playlistIsExpandable) {
			ActivityTracker.onRestart();
			// Other statuses leave the playlist as it is.
			CacheError status = Audio144543_PlaylistManager.readStatus(this);
			if (status == CacheError.EXPANDED) {
				expandPlaylist();
			} else if (status == CacheError.SAVED) {
				// The same one-day age as a fresh onCreate.
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Held until onResume, when the list has its rows.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list state saved by the framework is applied once.
		if (listState != null) {
			// Cleared after use, so a later resume does not jump back.
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityTracker.onResume(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read again in onRestoreInstanceState.
		outState.putParcelable("listState", getListView().onSaveInstanceState());
		// Written only when set, so a recreated screen reads null and fetches nothing.
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			// Read from the live view, as the field is only set on restore.
			trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		// The status text is written with the other state so onCreate can put it back.
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the services and registers the receivers; onStop undoes each.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onStart(this);
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);

		// Binding waits while a bind is already pending.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			// A START intent with PLAYER_TYPE 0, the same type the Play button sends.
			Intent intent = new Intent("com.fenviren.teloletmusik.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fenviren.teloletmusik.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start unless still bound.
		if (!cacheBound) {
			bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Player broadcasts about state, text, position, track and errors, all in the default
		// category.
		IntentFilter filter = new IntentFilter("com.fenviren.teloletmusik.broadcast.STATE_CHANGED");
		filter.addAction("com.fenviren.teloletmusik.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction("com.fenviren.teloletmusik.broadcast.POSITION_CHANGED");
		filter.addAction("com.fenviren.teloletmusik.broadcast.TRACK_CHANGED");
		filter.addAction("com.fenviren.teloletmusik.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		audioServiceReceiver = new Audio144543AudioServiceReceiver(this);
		registerReceiver(audioServiceReceiver, filter);

		// Results of SetRingtoneService, sent after setAsSound starts it.
		filter = new IntentFilter("com.fenviren.teloletmusik.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.fenviren.teloletmusik.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		setRingtoneReceiver = new Audio144543SetRingtoneReceiver(this);
		registerReceiver(setRingtoneReceiver, filter);

		// Every outcome the manager sends: loaded, not loaded, saved, expanded and error.
		filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
		filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(MANAGER + "broadcast.PLAYLIST_SAVED");
		filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
		filter.addAction(MANAGER + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistManagerReceiver = new Audio144543PlaylistManagerReceiver(this);
		registerReceiver(playlistManagerReceiver, filter);

		// An offline copy asked for with AUTOPLAY is played once it is there.
		filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
		filter.addAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// This receiver gets the screen through its field, not its constructor.
		audioCacheServiceReceiver = new Audio144543AudioCacheServiceReceiver();
		audioCacheServiceReceiver.activity = this;
		registerReceiver(audioCacheServiceReceiver, filter);

		// Before the bind completes the service is null, so the bar comes up disabled.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved unless the manager is already saving or expanding it.
		if (playlistIsExpandable && !Audio144543_PlaylistManager.isSaving(this)) {
			// Saved when the screen leaves view, so changes of order or position are not lost.
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// bindPending is cleared with serviceBound, so the next onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// Each receiver registered in onStart is unregistered here, one for one.
		unregisterReceiver(audioServiceReceiver);
		unregisterReceiver(setRingtoneReceiver);
		unregisterReceiver(playlistManagerReceiver);
		unregisterReceiver(audioCacheServiceReceiver);
		// The views are looked up afresh on the next start.
		trackTitleView = null;
		seekBar = null;
		// Clears the pending progress as well, so the next start shows none unless asked for.
		hideProgress();
		ActivityTracker.onStop(this);
	}
}
