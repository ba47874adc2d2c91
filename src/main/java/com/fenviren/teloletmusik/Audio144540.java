/*
 * Shows one playlist, built from resource arrays, as a list screen with play, pause, previous,
 * next, seek, shuffle and repeat controls, and drives a bound AudioService through intents and
 * direct calls. The playlist either comes straight from the track arrays or, when they can be
 * expanded, is loaded, expanded and saved as a file by Audio144540_PlaylistManager, whose results
 * come back as broadcasts to PlaylistManagerReceiver. Between onStart and onStop the screen binds
 * the audio and cache services and registers receivers that keep the seek bar, time labels, title
 * and list rows in step with the service. The long-press menu sets tracks as phone sounds, shares
 * them, downloads them or drops cached copies, and opens a track info dialog. That dialog's fetch
 * starts in onPrepareDialog, and its text fields survive restarts through the saved instance
 * state. Shuffle and repeat choices are stored in shared preferences and pushed to both this
 * screen's playlist and the service.
 */
package com.fenviren.teloletmusik;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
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

public class Audio144540 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Dialog ids passed to showDialog and removeDialog and decoded in onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Shown while a track info fetch runs; onPrepareDialog starts the fetch, and the info dialog
	 * replaces this one when results arrive.
	 */
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	private android.os.AsyncTask loadTask;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private static boolean alwaysTrue = true;
	/**
	 * Whether the track arrays can be expanded by the playlist manager; it decides between loading
	 * a saved playlist and building one directly, and it is kept in the saved instance state.
	 */
	private boolean playlistIsExpandable;
	/**
	 * List scroll state taken from onRestoreInstanceState, applied once in onResume and then
	 * cleared.
	 */
	private Parcelable listState;
	private boolean retaining;
	/**
	 * The refresh action item, null before the menu is created or when the refresh action is
	 * removed; showProgress and hideProgress swap its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when progress must show before refreshMenuItem exists; onCreateOptionsMenu starts the
	 * progress once the item is found.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Keeps the refresh action in the options menu; onCreate sets it whenever the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

	/**
	 * -1 until onCreate reads the theme from ActionBarHelper; afterwards it is used for the action
	 * bar and for the fallback share text.
	 */
	int themeId = -1;
	
	/**
	 * URL of the last live stream status page that failed; ShoutcastInfoCallback.onError writes it
	 * and isNewHtml checks it, so that page is not fetched again.
	 */
	volatile String lastBad7Html;
	/**
	 * The running track info task, cancelled when the progress dialog is cancelled or the screen
	 * is destroyed.
	 */
	TrackLoadTask infoTask;
	private StreamType streamType = StreamType.STREAM;
	/**
	 * Track whose info is being fetched. It is set before DIALOG_TRACK_INFO_PROGRESS opens, read
	 * in onPrepareDialog, and saved as a Parcelable so a restart knows a fetch was under way.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
	 * clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Content view of the info dialog, created once in onCreateDialog and filled in
	 * onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog; it is saved on restart and applied once, after the
	 * dialog's description is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by the info dialog; a null or empty value hides that section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * When true, refreshList may autoplay track 0, under the conditions it checks, and then clears
	 * the flag.
	 */
	boolean pendingTrackScroll;
	/**
	 * The one toast reused by showToast.
	 */
	private Toast toast = null;
	/**
	 * Last text given to setTrackTitle. It is saved across restarts, and AudioServiceReceiver
	 * compares it against the no_track string.
	 */
	String statusText;
	/**
	 * True from onServiceConnected until onStop unbinds or the connection is lost.
	 */
	boolean bound = false;
	/**
	 * Set while a bindService call is outstanding, so onStart does not bind a second time before
	 * the connection arrives.
	 */
	private boolean bindPending = false;
	/**
	 * ringtoneEnabled, notificationEnabled, alarmEnabled and shareEnabled gate both the context
	 * menu entry and its handler; shareMenuEnabled gates the share action in the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	boolean optionalFeature = false;
    
	// Added to list positions to get the playlist index
	private int listOffset;

	/**
	 * Playlist shown by the list. It is replaced by the manager's result, or by the service's own
	 * instance when both come from the same source.
	 */
	Playlist playlist;
	
	AudioCache audioCache;
	
	/**
	 * The seek bar and the time labels are looked up lazily and dropped in onStop, so they are
	 * found again after the next start.
	 */
	SeekBar seekBar;
	TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageView albumArtView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Created while the activity is constructed, so runnables posted to it run on the activity's
	 * main thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Bound playback service, null until the connection arrives; most calls to it check for null
	 * first.
	 */
	AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	boolean serviceReady;
	AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	private int displayRotation = -1;

	private ServiceConnection audioConnection = new AudioServiceConnection(this);
	private ServiceConnection audioCacheConnection = new AudioCacheServiceConnection(this);
	/**
	 * Blinks the current time while playback is paused; TimeBlinkCallback toggles the time label's
	 * visibility each time it runs.
	 */
	ProgressUpdater progressUpdater = new ProgressUpdater(new TimeBlinkCallback(this));
	Runnable seekBarUpdater = new SeekBarUpdater(this);
	
	/**
	 * Formats milliseconds for the time labels through TimeFormatter.
	 */
	private static String getTimeText(int milliseconds) {
		return TimeFormatter.formatTime(milliseconds);
	}

	/**
	 * Builds share text for an item: the title followed by any of artist, album and year in
	 * parentheses, then the URI for a remote item, or the URI alone when the item has no title.
	 * Title "Song", artist "A", year "1999" and no album give "Song (A, 1999)". The result is
	 * wrapped in the listening_to string; an empty result returns "".
	 */
	private String getNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String track = item.getTitle();
			if (track == null || track.length() == 0) {
				track = item.getUri();
				if (track == null || track.length() == 0) {
					track = "";
				} else {
					track = item.getUri();
				}
			} else {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean artistPresent = artist != null && artist.length() > 0;
				boolean albumPresent = album != null && album.length() > 0;
				boolean yearPresent = year != null && year.length() > 0;
				// Parentheses appear only when at least one part is present, and the parts are
				// joined with ", " in the order artist, album, year.
				if (artistPresent || albumPresent || yearPresent) {
					track += " (";
					if (artistPresent) {
						track += artist;
						if (albumPresent) {
							track += ", " + album;
						}
						if (yearPresent) {
							track += ", " + year;
						}
					} else if (albumPresent) {
						track += album;
						if (yearPresent) {
							track += ", " + year;
						}
					} else if (yearPresent) {
						track += year;
					}
					track += ")";
				}
				// A remote item's URI is appended after a space, so the shared text includes where
				// the audio comes from.
				if (item.isRemote()) {
					if (track.length() > 0) {
						track += " ";
					}
					track += item.getUri();
				}
			}
			text = track;
		}
		return text.length() == 0 ? "" : getString(R.string.listening_to, text);
	}
	
	/**
	 * Hands an item to SetRingtoneService to become the ringtone, notification or alarm sound.
	 * Each failed check shows its own toast instead: no external storage, no playlist, a bad
	 * position, a live stream, or a ringtone on a device without telephony. The outcome comes back
	 * as a SetRingtoneReceiver broadcast.
	 */
	private void setAsSound(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					boolean showError = false;
					// Live streams are refused for every sound type; the message names the type
					// through getSoundTypeName.
					if (audioItem.getType().isLive()) {
						showError = true;
						String msg = getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(type));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					} else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
						showError = true;
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					if (!showError) {
						// The item, the playlist's folder and the sound type are the service's
						// whole input.
						Intent intent1 = new Intent(this, SetRingtoneService.class);
						intent1.putExtra("com.fenviren.teloletmusik.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent1.putExtra("com.fenviren.teloletmusik.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent1.putExtra("com.fenviren.teloletmusik.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent1);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing maxAgeMillis as the
	 * allowed age. The result comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
	 * triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.fenviren.teloletmusik.Audio144540.PlaylistManager.action.LOAD", null,
				this, Audio144540_PlaylistManager.class);
		intent.putExtra("com.fenviren.teloletmusik.PlaylistManager.extra.FILENAME", "Audio144540_playlist.json");
		intent.putExtra("com.fenviren.teloletmusik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Binds the list to the current playlist, creating the adapter on first use and swapping its
	 * playlist afterwards, then restores the scroll position that saveListState stored. A null
	 * list view makes this do nothing.
	 */
	private void refreshList(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio144540));
			} else {
				PlaylistAdapter listAdapter = (PlaylistAdapter)getListAdapter();
				if (listAdapter != null) {
					listAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				// listIndex and listTop are the first visible row and its pixel offset, so the
				// list reopens where it was left; the defaults of 0 show the top.
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			if (pendingTrackScroll && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.hasSameSource(audioService.getPlaylist());
				// && binds tighter than ||, so this reads isStopped() || (isPaused() &&
				// !samePlaylist). Track 0 autoplays when the service is stopped, or when it is
				// paused on a different playlist.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
				pendingTrackScroll = false;
			}
		}
	}

	/**
	 * Fills the info dialog fields for a live stream. With real stream info, the title gets the
	 * current song after a blank line, and a status block lists online state, current and unique
	 * listeners, peak, maximum and bitrate. With null or the empty LoadedTrack, only the item's
	 * title is kept.
	 */
	private void applyTrackInfo(AudioItem item, LoadedTrack info) {
		// LoadedTrack.empty() is compared by identity; it is the value posted when a failed status
		// page is not fetched again.
		if (info != null && info != LoadedTrack.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + info.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			trackInfoShoutcast = new StringBuilder()
					.append(info.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.getPeakListeners()))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.getMaxListeners()))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.getBitrate()))).toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// The tag fields are cleared so that values left from an earlier file track do not show
		// for a stream.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	/**
	 * Clears the fetch state first, so a restart after this point does not start another fetch. It
	 * then posts TrackInfoReady to the main-thread handler, which removes the progress dialog and
	 * shows the info dialog.
	 */
	private void postTrackInfo(AudioItem item, LoadedTrack info) {
		infoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new TrackInfoReady(this, item, info));
		}
	}

	/**
	 * Any order other than SHUFFLE shows the shuffle-off icon.
	 */
	private void updateShuffleIcon(PlayOrder playOrder) {
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (playOrder) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
			}
		}
	}
	
	/**
	 * Applies a play order to this screen's playlist and to the service's, updates the indicator,
	 * stores the order under PLAYLIST_MODE for getPlayOrder, and toasts message when it is
	 * non-empty. Options menu callers pass null, so no toast appears for them.
	 */
	private void setPlayOrder(PlayOrder newOrder, String message) {
		if (playlist != null) {
			playlist.setPlayOrder(newOrder);
			if (newOrder == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist livePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (livePlaylist != null) {
			livePlaylist.setPlayOrder(newOrder);
			// The activity's playlist was shuffled just above; the live playlist, often that same
			// instance, shuffles on its own only when there is no activity playlist or
			// hasSameOrder returns false.
			if (newOrder == PlayOrder.SHUFFLE && (playlist != null ? !livePlaylist.hasSameOrder(playlist) : true)) {
				livePlaylist.shuffle();
			}
		}

		updateShuffleIcon(newOrder);
		
		// This preferences file is shared with setRepeatMode and both getters; commit writes
		// before returning, so the next getPlayOrder sees the new value.
		SharedPreferences prefs = getSharedPreferences("com.fenviren.teloletmusik.AudioActivity", MODE_PRIVATE);
    	if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
		    	editor.putString("PLAYLIST_MODE", newOrder.name());
				editor.commit();
			}
    	}

    	if (message != null && message.length() > 0) {
    		showToast(message);
    	}
	}

	/**
	 * Maps each repeat mode to its indicator icon, with the off icon as the fallback.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}
	
	/**
	 * Sets the repeat mode on the service and on this playlist, updates the indicator, stores the
	 * mode under REPEAT_MODE, and toasts message when it is non-empty.
	 */
	private void setRepeatMode(RepeatMode newMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(newMode);
		}
		updateRepeatIcon(newMode);
		
		SharedPreferences prefs = getSharedPreferences("com.fenviren.teloletmusik.AudioActivity", MODE_PRIVATE);
    	if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
		    	editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
    	}
    	if (message != null && message.length() > 0) {
    		showToast(message);
    	}
	}
	
	/**
	 * Shows pause only while the service is playing this screen's playlist; otherwise play is
	 * shown, even while another playlist plays. The buttons are looked up again when their fields
	 * are null.
	 */
	private void setPlaybackControls(final boolean playing) {
		final boolean playingPlaylist = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True when the cache service is bound and the file it maps the URI to exists.
	 */
	private boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * False for a URL that already failed, so its status page is not fetched again; null also
	 * counts as not new.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastBad7Html);
	}

	/**
	 * Makes index current, gives the playlist to the service and sends the play action with
	 * TRACK_INDEX. trackTitleView is cleared so the next updateSeekBar reads the title from the
	 * service again. If the service is not bound yet, the same intent is bound, and
	 * onServiceConnected then updates the seek bar.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// Nothing is sent when the adapter has no item at index or the service has not connected
		// yet, although the current index has already moved.
		if (getListAdapter().getItem(index) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
			audioService.setPendingPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.fenviren.teloletmusik.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!bound) {
				bindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	// Moves the service onto the given playlist, keeping its current track where possible
	private void applyPlaylist(Playlist newPlaylist) {
		// Without a service or a new playlist nothing changes.
		if (audioService != null && newPlaylist != null) {
			Playlist livePlaylist = audioService.getPlaylist();
			if (livePlaylist != null) {
				// When the live playlist differs from this screen's playlist and is not the same
				// playlist either, the service is left on its own playlist. The early return skips
				// setPlaylist and refreshPlaylist below.
				if (!livePlaylist.matches(playlist)) {
					if (!livePlaylist.hasSameSource(newPlaylist)) {
						return;
					}
					// Playlists with the same source share indexing, so the live index is reused
					// while it still points at the track the service plays. Otherwise newPlaylist
					// is searched for the item, then for its URI, and -1 means not found. For
					// example, a live index of 4 that now points at another track leads to
					// indexOf(current item).
					int index = livePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(livePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							index = -1;
						}
					}
					// An invalid index leaves newPlaylist's own current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playlist takes the service's playback state before it becomes the service's
				// playlist.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refreshPlaylist();
		}
	}

	/**
	 * The same toast object is reused, and setText replaces its message on each call.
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
	 * Names a sound type for messages. Only the three RingtoneManager types used by setAsSound are
	 * accepted; any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String result = null;
		switch(type) {
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}
	
    /**
     * The label is found on first use; if the view is missing, the call does nothing.
     */
    private void setTimeTotal(String time) {
    	if (timeTotalView == null) {
    		timeTotalView = (TextView)findViewById(R.id.time_total);
    	}
    	if (timeTotalView != null) {
    		timeTotalView.setText(time);
    	}
    }

	final void setTimeCurrent(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	/**
	 * Builds a playlist shell from the name, the type and the current order and repeat mode, then
	 * stores it as the manager's current playlist. It asks the manager to fill the shell from the
	 * four track resource arrays and save it to the playlist file. Progress shows until a
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.fenviren.teloletmusik.Audio144540.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio144540_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistExpander(this)
			.setName("Audio144540/playlist_607654_417767_144540")
			.setType(PlaylistType.AUTOMATIC)
			.setPlayOrder(getPlayOrder())
			.setRepeatMode(getRepeatMode())
			.setOwner(getClass().getName())
			.build();
		if (newPlaylist != null) {
			// The playlist is handed over through the manager's static slot; the intent carries
			// only resource ids and the file name.
			Audio144540_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.fenviren.teloletmusik.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio144540_track_files);
			intent.putExtra("com.fenviren.teloletmusik.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio144540_track_titles);
			intent.putExtra("com.fenviren.teloletmusik.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio144540_track_descriptions);
			intent.putExtra("com.fenviren.teloletmusik.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio144540_track_types);
			intent.putExtra("com.fenviren.teloletmusik.PlaylistManager.extra.FILENAME", "Audio144540_playlist.json");
			intent.putExtra("com.fenviren.teloletmusik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showProgress();
		} else {
			// If the shell cannot be built, the list is refreshed with whatever playlist is
			// already held.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/**
	 * statusText is kept even when the label is missing, so it can be saved and restored.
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
	 * Reads REPEAT_MODE from preferences, defaulting to OFF. valueOf either returns a constant or
	 * throws, so the playlist, service and OFF fallbacks below apply only when no preferences
	 * object is returned.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.fenviren.teloletmusik.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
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

	/**
	 * Works like getRepeatMode, but for PLAYLIST_MODE, with SEQUENTIAL as the default.
	 */
	final PlayOrder getPlayOrder() {
		PlayOrder playOrder = null;
		SharedPreferences prefs = getSharedPreferences("com.fenviren.teloletmusik.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			playOrder = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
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
	 * Stores the list scroll position in the activity's own preferences: the first visible row and
	 * its top offset, which is 0 when no row is shown. It also stores the playlist's state name
	 * and current track; refreshList reads back the first two values.
	 */
	private void saveListState() {
		int listIndex = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * The main test for whether controls and broadcasts concern this screen: true only when the
	 * service is connected and plays a playlist with the same source.
	 */
	final boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.hasSameSource(audioService.getPlaylist());
	}

	/**
	 * A null TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules out setting a
	 * ringtone.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Share text comes from the service once it has prepared a track: its now-playing text, unless
	 * that is the no_track text, plus the URI for a remote item. Otherwise it comes from this
	 * playlist's current item. If both give nothing, the text is listening_to with the app's
	 * display name.
	 */
	private Intent createShareIntent() {
		String text = "";
		if (audioService != null && audioService.isPrepared()) {
			String nowPlaying = audioService.getNowPlayingText();
			if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, nowPlaying);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isRemote()) {
				if (text.length() > 0) {
					text += " ";
				}
				text += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			text = getNowPlayingText(playlist.getCurrentItem());
		}
		String shareText = text.length() == 0 ? getString(R.string.listening_to, ActionBarHelper.getDisplayName(this, themeId)) : text;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		return intent;
	}

	/**
	 * Until the options menu has found the refresh item, the request is remembered in
	 * startProgressWhenActionReady and replayed by onCreateOptionsMenu.
	 */
	private void showProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenActionReady = false;
		} else {
			startProgressWhenActionReady = true;
		}
	}

	/**
	 * Also clears a pending request, so a later menu creation does not start progress.
	 */
	final void hideProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenActionReady = false;
	}

	/**
	 * Refreshes the seek bar from the service. The bar is enabled only for this screen's playlist;
	 * its max is set to the duration and its progress to the position, and a position or duration
	 * of -1 shows as 0:00. While playing, seekBarUpdater is posted to run one second later and
	 * then repeats itself. The seek bar is looked up again on every call.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// A null trackTitleView means the title must be read again, as playTrack and
					// onStop arrange.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTimeTotal(TimeFormatter.formatTime(duration));
					} else {
						setTimeTotal("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is set on each call; it seeks only on user drags.
				seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
				setPlaybackControls(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Publishes the playlist through the manager's static slot, then asks the manager to write the
	 * playlist file; the PLAYLIST_SAVED broadcast is received but not acted on.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.fenviren.teloletmusik.Audio144540.PlaylistManager.action.SAVE", null,
				this, Audio144540_PlaylistManager.class);
		intent.putExtra("com.fenviren.teloletmusik.PlaylistManager.extra.FILENAME", "Audio144540_playlist.json");
		Audio144540_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// ActivityTracker is told before the default back handling finishes the activity.
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}
	
	/**
	 * Dispatches the control buttons by view id. Play and pause go to the service as intents.
	 * Previous and next go to the service only when it plays this playlist; otherwise they just
	 * move this playlist's current track and redraw the rows. Shuffle toggles, and repeat cycles
	 * OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View button) {
		if (button != null) {
			int id = button.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service gets this playlist before the play intent, so pressing play
					// switches it to this screen's tracks.
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.fenviren.teloletmusik.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.fenviren.teloletmusik.extra.PLAYER_TYPE", 0);
					this.startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
		        if (audioService != null) {
		    		startService(new Intent(audioService.getStopAction(), null,
		    				this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();
						
						BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.moveToNext(AdvanceReason.MANUAL);
						BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				if (getPlayOrder() == PlayOrder.SEQUENTIAL) {
					setPlayOrder(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlayOrder(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
	    	}
		}
	}
	
	/**
	 * Handles long-press menu choices. The item id is the list position and the group id is the
	 * action, as set in onCreateContextMenu, so adding listOffset maps a row to a playlist entry;
	 * for example, position 3 with an offset of 0 is track 3. Each handled group returns true,
	 * even when its feature switch or a null check stops it.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = false;
		int position = item.getItemId();
		if (position != -1) {
			int index = listOffset + position;
			int type;
			switch (item.getGroupId()) {
			case 1:
				result = true;
				if (ringtoneEnabled) {
					type = RingtoneManager.TYPE_RINGTONE;
					setAsSound(index, type);
				}
				break;
			case 2:
				result = true;
				if (notificationEnabled) {
					type = RingtoneManager.TYPE_NOTIFICATION;
					setAsSound(index, type);
				}
				break;
			case 3:
				result = true;
				if (alarmEnabled) {
					type = RingtoneManager.TYPE_ALARM;
					setAsSound(index, type);
				}
				break;
			case 4:
				result = true;
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String txt = getNowPlayingText(audioItem);
							if (txt.length() == 0) {
								txt = getString(R.string.listening_to, ActionBarHelper.getDisplayName(this, themeId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, txt);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				result = true;
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null) {
						track.getType().isLive();
						// The progress dialog's onPrepareDialog reads gettingTrackInfo to start
						// the fetch.
						gettingTrackInfo = track;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;
			case 11:
				result = true;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					// Only non-live, downloadable items are downloaded. A bound cache service is
					// called directly; otherwise a DOWNLOAD intent with AUTOPLAY true is sent, and
					// AudioCacheServiceReceiver plays the track once it is downloaded or found
					// already cached.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(), false, true);
						} else {
							Intent intent2 = new Intent("com.fenviren.teloletmusik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent2.putExtra("com.fenviren.teloletmusik.extra.FROM_URI", audioItem.getUri());
							intent2.putExtra("com.fenviren.teloletmusik.extra.AUTOPLAY", true);
							startService(intent2);
						}
					}
				}
				break;
			case 12:
				result = true;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLive()) {
						if (audioCacheService != null) {
							// Same as the download entry, but the last argument and the AUTOPLAY
							// extra are false, so nothing plays when the download finishes.
							audioCacheService.download(audioItem.getUri(), false, false);
						} else {
							Intent intent2 = new Intent("com.fenviren.teloletmusik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent2.putExtra("com.fenviren.teloletmusik.extra.FROM_URI", audioItem.getUri());
							intent2.putExtra("com.fenviren.teloletmusik.extra.AUTOPLAY", false);
							startService(intent2);
						}
					}
				}
				break;
			case 13:
				result = true;
				// Cancelling needs the bound cache service; without it this choice does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			case 14:
				result = true;
				playTrack(index);
				break;
			case 15:
				result = true;
				playTrack(index);
				break;
			case 16:
				result = true;
				if (audioService != null && playlist != null) {
					// Pause and stop apply only when this row is the current track of the playlist
					// the service plays.
					boolean playingTrack = playlist.hasSameSource(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index);
					if (playingTrack) {
						audioService.refreshPlaylist();
						audioService.setPendingPlay(false);
						startService(new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass()));
					}
				}
				break;
			case 17:
				result = true;
				if (audioService != null && playlist != null) {
					boolean playingTrack = playlist.hasSameSource(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index);
					if (playingTrack) {
						audioService.refreshPlaylist();
						audioService.setPendingPlay(false);
						startService(new Intent(audioService.getStopAction(), null,
								this, audioService.getClass()));
					}
				}
				break;
			case 18:
				result = true;
				if (audioService != null && playlist != null) {
					boolean updated = false;
					// Resetting the current track also seeks the player to 0. Any other track only
					// has its saved cache progress zeroed, which needs the bound cache service.
					// The rows redraw only when something changed.
					boolean playingTrack = playlist.hasSameSource(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index);
					if (playingTrack) {
						audioService.refreshPlaylist();
						audioService.setPendingPlay(false);
						audioService.seekTo(0);
						updated = true;
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(index), 0);
						}
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(index), 0);
							updated = true;
						}
					}
					if (updated) {
						BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				result = true;
				// Deletion goes to the bound cache service, or, when it is not bound, to a DELETE
				// intent that starts it.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.getUri());
						} else {
							Intent intent2 = new Intent("com.fenviren.teloletmusik.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent2.putExtra("com.fenviren.teloletmusik.extra.FROM_URI", audioItem.getUri());
							startService(intent2);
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
	 * Builds the screen: inflates the controls into the stub, wires the buttons, applies the
	 * theme, restores track info and progress flags after a restart, then obtains the playlist.
	 * When the manager is idle, an expandable playlist is loaded from file and any other is built
	 * from the resource arrays at once. When the manager is busy, the screen waits for its
	 * broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);
		
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated view keeps the id from its own layout.
			controlsStub.setInflatedId(-1);
			View controlsInflated = controlsStub.inflate();
			if (controlsInflated == null) {
				controlsStub.setVisibility(View.GONE);
			} else {
				TextView titleText = (TextView)controlsInflated.findViewById(R.id.track_title);
				if (titleText != null) {
					try {
						// parseColor throws IllegalArgumentException for a bad string; catching it
						// leaves the default color.
						int textColor = android.graphics.Color.parseColor("#bebebe");
						titleText.setTextColor(textColor);
					} catch (IllegalArgumentException e) {
					}
				}
			}
		}
		
		playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		View button2 = findViewById(R.id.indicator_shuffle_box);
		if (button2 != null) {
			button2.setOnClickListener(this);
		}
		button2 = findViewById(R.id.indicator_repeat_box);
		if (button2 != null) {
			button2.setOnClickListener(this);
		}
		
		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}
		
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ActionBarHelper.configure(ab, false, homeAsUpHelper.shouldUseHomeAsUp(this, "list"));
			ActionBarHelper.applyTheme(this, ab, themeId);
		}
		
		ListView lv = getListView();
		// Long presses on rows open the context menu built in onCreateContextMenu.
		registerForContextMenu(lv);
		
		View background = findViewById(R.id.background_frosting);
		if (background != null) {
			// ARGB with an alpha of 0x7F out of 0xFF, so the dark grey frosting is about half
			// transparent.
			background.setBackgroundColor(0x7F333333);
		}
		
		// True when track info was showing or being fetched before the restart
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved item means a fetch was cut short by the restart, so it is kept for
			// onPrepareDialog when the progress dialog is restored.
			trackInfoPending = gettingTrackInfo != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			// The progress and refresh flags are restored so a menu created after the restart
			// shows the same state.
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		pendingTrackScroll = false;
		
		// When the manager is already loading or expanding, no new request is sent; the manager's
		// broadcast delivers the playlist instead.
		if (!Audio144540_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio144540_track_types,
					R.array.Audio144540_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				long maxAgeMilliseconds;
				// With track info pending the age limit is 0; otherwise it is one day, 24 x 60 x
				// 60 x 1000 = 86,400,000 ms.
				if (showingTrackInfo || trackInfoPending) {
					maxAgeMilliseconds = 0;
				} else {
					maxAgeMilliseconds = 24 * 60 * 60 * 1000;
				}
				loadPlaylist(maxAgeMilliseconds);
			} else {
				// A playlist that cannot be expanded is built in place from the four resource
				// arrays, with no round trip through the manager.
				playlist = new PlaylistExpander(this)
					.setName("Audio144540/playlist_607654_417767_144540")
					.setTrackResources(this, R.array.Audio144540_track_files, R.array.Audio144540_track_titles,
							R.array.Audio144540_track_descriptions, R.array.Audio144540_track_types)
					.setType(PlaylistType.AUTOMATIC)
					.setPlayOrder(getPlayOrder())
					.setRepeatMode(getRepeatMode())
					.setOwner(this.getClass().getName())
					.build();
				refreshList(lv);
			}
		} else {
			// On a fresh start during a manager run, the flags are computed here, because no saved
			// state supplies them.
			if (savedInstanceState == null) {
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio144540_track_types,
						R.array.Audio144540_track_files);
			}
			if (Audio144540_PlaylistManager.isExpanding(this)) {
				showProgress();
			}
		}
		// The volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ActivityTracker.onCreate(this,
				(LinearLayout)findViewById(R.id.contentLayout));
		
		ActionBarHelper.applyTheme(this, getSupportActionBar(), themeId);
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Adds one entry per enabled action, each with the long-pressed position as its item id and
	 * the action as its group id, for onContextItemSelected to decode. Entries appear only for
	 * positions that map to a valid playlist index. Track info and the cache entries also need an
	 * item, and the ringtone entry also needs a phone.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		
		int index = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audio = playlist.getItem(index);
			if (audio != null) {
				menu.setHeaderTitle(audio.getTitle());
				
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneEnabled && isPhoneDevice()) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
			// A remote file can be kept as an offline copy.
			if (audio != null && audio.isDownloadable()) {
				menu.add(11, info.position, 0, R.string.audio_context_menu_download);
				menu.add(12, info.position, 0, R.string.audio_context_menu_download_in_background);
				menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(18, info.position, 0, R.string.audio_context_menu_reset_position);
				menu.add(19, info.position, 0, R.string.audio_context_menu_delete_from_cache);
			}
		}
	}
	
	/**
	 * Creates each managed dialog once; onPrepareDialog fills it each time it shows.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
        switch (id) {
        case DIALOG_ABOUT:
            dialog = AboutDialogs.createAboutDialog(this);
	        break;	
        case DIALOG_TRACK_INFO:
			// The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
			// reach its fields and its scroll view.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlog, int which) {
					// OK and cancel both clear the flag, so onSaveInstanceState no longer records
					// the dialog as showing.
					showingTrackInfo = false;
					dlog.dismiss();
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dlog) {
					showingTrackInfo = false;
				}
			})
			.create();
			break;
        case DIALOG_TRACK_INFO_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
		        	// Cancelling stops the fetch and clears gettingTrackInfo, so a later restart
		        	// does not resume it.
		        	if (infoTask != null) {
		        		infoTask.cancel(true);
		        		infoTask = null;
		        	}
		        	gettingTrackInfo = null;
				}
			});
			break;
        default:
        	dialog = super.onCreateDialog(id);
            break;
        }
        
        return dialog;
	}
	
	/**
	 * Inflates the list menu and points the share provider at a current share intent, then
	 * inflates the default menu. The refresh item is kept only when needRefreshAction is set, and
	 * a progress request made earlier is replayed now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
				if (shareProvider != null) {
					// The share provider ranks share targets by a history stored under this file
					// name.
					shareProvider.setShareHistoryFileName("share_history.xml");
					shareProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		inflater.inflate(R.menu.default_options_menu, menu);

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) {
				showProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
    
	@Override
	protected void onDestroy() {
		// Cancels a running info fetch and drops the references to the service and the album art
		// after ActivityTracker is told.
		ActivityTracker.onDestroy(this);

		super.onDestroy();
		
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		gettingTrackInfo = null;
		this.audioService = null;
		
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// A tap plays the tapped track; adding listOffset turns the row position into a playlist
		// index.
		int index = listOffset + position;
		if (index >= 0) {
			playTrack(index);
		}
		super.onListItemClick(l, v, position, id);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.stop:
			result = true;
	        if (audioService != null) {
	    		startService(new Intent(audioService.getStopAction(), null,
	    				this, audioService.getClass()));
			}
			break;
		case R.id.refresh:
			// Saving first lets refreshList return the rebuilt list to the same scroll position.
			saveListState();
			
			expandPlaylist();
			result = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			result = true;
			break;
		case R.id.shuffle_mode_on:
			// Shuffle items leave result false, so ActionBarHelper and the superclass also see them.
			setPlayOrder(PlayOrder.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlayOrder(PlayOrder.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			// Repeat modes are set only when a playlist exists. Otherwise the item falls through
			// to ActionBarHelper and the superclass.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService audioService = this.audioService;
				// Scrolls to the track the service plays or holds paused from this playlist.
				if (audioService != null && isPlayingPlaylist() && !audioService.isStopped()) {
					// The service's current index is turned back into a row by subtracting
					// listOffset.
					getListView().setSelection(audioService.getPlaylist().getCurrentIndex() - listOffset);
					result = true;
					break;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		default:
			break;
		}
		// The item is handled here first, then by ActionBarHelper, and only then by the superclass.
		return result ? result : ActionBarHelper.handleOptionsItem(this, item) ? true :
			super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		super.onPause();
		
		// Saving here lets refreshList put the list back where it was when the screen returns.
		saveListState();
		
		retaining = false;
	}
	
	/**
	 * Fills dialogs right before they show. For the info dialog, each section, made of a heading,
	 * a rule line and a text, shows only for a non-empty value. For the progress dialog the fetch
	 * starts here: live streams use ShoutcastInfoTask unless their page already failed, asset
	 * tracks use AssetInfoTask, and other tracks use RemoteInfoTask.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// The fields can be null after a restart that saved none, and then every section
			// hides.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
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
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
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
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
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
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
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
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout, and trackInfoScrollY
							// is then reset, so only the first showing after a restart returns to
							// the saved offset.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
									trackInfoScrollY = 0;
								}
							});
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
		} else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			final AudioItem item = gettingTrackInfo;
			if (item != null) {
				if (item.getType().isLive()) {
					// A URL that failed before gets empty info at once, which shows just the title
					// and the description.
					if (isNewHtml(item.getUri())) {
						gettingTrackInfo = item;
						ShoutcastInfoCallback callback = new ShoutcastInfoCallback(this, item);
						ShoutcastInfoTask loadTask = new ShoutcastInfoTask(callback);
						infoTask = loadTask;
						loadTask.execute(item.getUri());
					} else {
						postTrackInfo(item, LoadedTrack.empty());
					}
				} else {
					gettingTrackInfo = item;
					TrackInfoCallback callback = new TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask loadTask = new AssetInfoTask(callback);
						infoTask = loadTask;
						try {
							// Asset URIs are relative to the playlist's folder when it has one;
							// "a.mp3" with the folder "music" opens "music/a.mp3".
							String filename = item.getUri();
							String audioFolder = (playlist != null) ? playlist.getFolder() : null;
							if (audioFolder != null && !audioFolder.equals("")) {
								filename = audioFolder + "/" + filename;
							}
							loadTask.execute(getAssets().openFd(filename));
						} catch (IOException e) {
							e.printStackTrace();
	
							infoTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(DIALOG_TRACK_INFO_PROGRESS);
										applyTrackInfo(item, null);
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
										gettingTrackInfo = null;
									}
								});
							}
						}
					} else {
						RemoteInfoTask loadTask = new RemoteInfoTask(callback);
						infoTask = loadTask;
						loadTask.execute(item.getUri());
					}
				}
			} else {
				// With no item there is nothing to fetch; only gettingTrackInfo is cleared, on a
				// later turn of the handler.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							gettingTrackInfo = null;
						}
					});
				}
			}
		}
	}

	/**
	 * Each time the menu is shown, checks the shuffle and repeat entries that match the stored
	 * preferences.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
			if (shuffleSubMenu != null) {
				int shuffleId = getPlayOrder() == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off :
						R.id.shuffle_mode_on;
				MenuItem shuffleItem = shuffleSubMenu.findItem(shuffleId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu repeatSubMenu = repeatMenu.getSubMenu();
			if (repeatSubMenu != null) {
				int repeatId = R.id.repeat_mode_off;
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					repeatId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					repeatId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatId = R.id.repeat_mode_all;
					break;
				default:
					repeatId = R.id.repeat_mode_off;
					break;
				}

				MenuItem repeatItem = repeatSubMenu.findItem(repeatId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		// On return from stopped, an expandable playlist follows the manager's last status: an
		// EXPANDED status is expanded again, and a SAVED one is loaded with the one-day limit. Any
		// other status leaves the list as it is.
		super.onRestart();
		
		if (playlistIsExpandable) {
			ActivityTracker.onRestart();
			CacheError rc = Audio144540_PlaylistManager.readStatus(this);
			if (rc == CacheError.EXPANDED) {
				expandPlaylist();
			} else if (rc == CacheError.SAVED) {
				int maxAgeMillis = 24 * 60 * 60 * 1000;
				loadPlaylist(maxAgeMillis);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// The list state is kept here and applied in onResume.
		listState = savedInstanceState.getParcelable("listState");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		ActivityTracker.onResume(this);
	}
	
    @Override
    public Object onRetainNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause resets the
		// flag.
		retaining = true;
        return super.onRetainNonConfigurationInstance();
    }
    
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves what onCreate reads back under the same keys, so a key changed here must be
		// changed there too. The info dialog's scroll offset is read from its live view only while
		// the dialog shows.
		super.onSaveInstanceState(outState);
		
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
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
		
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		// Binds the audio service unless it is bound or a bind is pending, registers the audio,
		// ringtone and playlist manager receivers, and binds the cache service together with its
		// receiver. Each step is guarded by its field, so a repeated start does not register
		// twice; onStop undoes each step.
		super.onStart();
		
		ActivityTracker.onStart(this);

		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
		
		streamType = PodcastPreferences.getStreamType(this);
		
		if (!bound && !bindPending) {
			bindPending = true;
			Intent intent2 = new Intent("com.fenviren.teloletmusik.audio.action.START", null,
					this, AudioService.class);
			intent2.putExtra("com.fenviren.teloletmusik.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed; AudioServiceConnection then fills
			// audioService and bound.
			bindService(intent2, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenviren.teloletmusik.broadcast.STATE_CHANGED");
			filter.addAction("com.fenviren.teloletmusik.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenviren.teloletmusik.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenviren.teloletmusik.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenviren.teloletmusik.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
    	if (setRingtoneReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.fenviren.teloletmusik.SetRingtoneService.RINGTONE_SET");
    		filter.addAction("com.fenviren.teloletmusik.SetRingtoneService.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		setRingtoneReceiver = new SetRingtoneReceiver(this);
    		if (setRingtoneReceiver != null) {
    			registerReceiver(setRingtoneReceiver, filter);
    		}
    	}
    	
    	if (playlistManagerReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.fenviren.teloletmusik.Audio144540.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		filter.addAction("com.fenviren.teloletmusik.Audio144540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		filter.addAction("com.fenviren.teloletmusik.Audio144540.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		filter.addAction("com.fenviren.teloletmusik.Audio144540.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		filter.addAction("com.fenviren.teloletmusik.Audio144540.PlaylistManager.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		playlistManagerReceiver = new PlaylistManagerReceiver(this);
    		if (playlistManagerReceiver != null) {
    			registerReceiver(playlistManagerReceiver, filter);
    		}
    	}

		// The cache service is bound, and its broadcasts followed, while the screen is started.
		if (audioCacheServiceReceiver == null) {
			// The receiver field doubles as the flag for the cache binding; onStop unbinds the
			// service and unregisters the receiver together.
			bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
					audioCacheConnection, Context.BIND_AUTO_CREATE);
			IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
			filter.addAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			// The activity is set before registration, so onReceive always has it.
			audioCacheServiceReceiver.activity = this;
			registerReceiver(audioCacheServiceReceiver, filter);
		}

		// Called here so the seek bar reflects the service if it is already bound; otherwise
		// onServiceConnected does it.
		updateSeekBar();
	}
	
	@Override
	protected void onStop() {
		// Saves an expandable playlist unless the manager is already saving or expanding it, then
		// unbinds the services and unregisters the receivers set up in onStart, with the same
		// guards. View references are dropped and progress is hidden, so the next start finds the
		// views afresh and reads the title again.
		super.onStop();
		
		if (playlistIsExpandable && !Audio144540_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
    	if (bound) {
            unbindService(audioConnection);
            // bindPending is cleared together with bound, so the next onStart binds again.
            bound = false;
            bindPending = false;
    	}
    	if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
    	if (setRingtoneReceiver != null) {
    		unregisterReceiver(setRingtoneReceiver);
    		setRingtoneReceiver = null;
    	}
    	if (playlistManagerReceiver != null) {
    		unregisterReceiver(playlistManagerReceiver);
    		playlistManagerReceiver = null;
    	}
    	if (audioCacheServiceReceiver != null) {
    		unbindService(audioCacheConnection);
    		audioCacheService = null;
    		unregisterReceiver(audioCacheServiceReceiver);
    		audioCacheServiceReceiver = null;
    	}
    	trackTitleView = null;
		seekBar = null;
        
		hideProgress();

		ActivityTracker.onStop(this);
	}
	
    @Override
    protected void onUserLeaveHint() {
    }

	public static class AudioCacheServiceReceiver extends BroadcastReceiver {

		/**
		 * Assigned by onStart right after construction; this receiver has no constructor that
		 * takes it.
		 */
		Audio144540 activity;
		
		// DOWNLOADED and ALREADY_IN_CACHE: a copy asked for with AUTOPLAY plays its track.
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false) && activity.playlist != null) {
				// The URI in the broadcast is matched back to this playlist; -1 means the track is
				// not in it, and nothing plays.
				int index = activity.playlist.indexOfUri(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
				if (index != -1) {
					activity.playTrack(index);
				}
			}
		}
	}

	/**
	 * Keeps the controls in step with the service's broadcasts.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		final Audio144540 activity;
		
		public AudioServiceReceiver(Audio144540 activity) {
			super();
			
			this.activity = activity;
		}
		
		@Override
	    public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();

			if (activity.isPlayingPlaylist()) {
				if ("com.fenviren.teloletmusik.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.fenviren.teloletmusik.extra.STATE");
					// The STATE extra holds the name of a PlaybackState constant.
					PlaybackState updatedState = PlaybackState.valueOf(stateString);
					switch (updatedState) {
					// Preparing: the title comes from the service, pause is shown, blinking stops
					// with the time visible, and the bar and the time go to zero.
					case Preparing:
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						activity.setPlaybackControls(true);
						if (activity.progressUpdater != null && activity.timeCurrentView != null) {
							activity.progressUpdater.stopBlinking();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setTimeCurrent("0:00");
						break;
					// Stopped: the bar and the time reset and play is shown. The title is cleared
					// unless it is the no_track text, so a stopped player shows an empty line
					// rather than the last track.
					case Stopped:
						if (activity.seekBar == null) {
							activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setTimeCurrent("0:00");
						activity.setPlaybackControls(false);
						if (activity.progressUpdater != null && activity.timeCurrentView != null) {
							activity.progressUpdater.stopBlinking();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
						break;
					// Playing: updateSeekBar reads the duration and position and restarts the
					// once-a-second updates.
					case Playing:
						activity.updateSeekBar();
						activity.setPlaybackControls(true);
						if (activity.progressUpdater != null && activity.timeCurrentView != null) {
							activity.progressUpdater.stopBlinking();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused: play is shown and the time label starts blinking.
					case Paused:
						activity.setPlaybackControls(false);
						if (activity.progressUpdater != null) {
							activity.progressUpdater.startBlinking();
						}
						break;
					default:
						break;
					}
					
					// The rows redraw after every state change.
					BaseAdapter listAdapter = (BaseAdapter)activity.getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else if ("com.fenviren.teloletmusik.broadcast.POSITION_CHANGED".equals(action)) {
		    		if (activity.seekBar != null) {
						int position = intent.getIntExtra("com.fenviren.teloletmusik.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(position);
						activity.setTimeCurrent(getTimeText(position));
		    		}
				} else if ("com.fenviren.teloletmusik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Empty text becomes the no_track text. When the service is stopped and the
					// title is not already no_track, the text is blanked, which matches the
					// Stopped case above.
					String updatedText = intent.getStringExtra("com.fenviren.teloletmusik.extra.NOW_PLAYING_TEXT");
					if (updatedText == null || updatedText.length() == 0) {
						updatedText = activity.getString(R.string.no_track);
					} else if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped &&
							activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
						updatedText = "";
					}
					activity.setTrackTitle(updatedText);
				} else if ("com.fenviren.teloletmusik.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.fenviren.teloletmusik.broadcast.ERROR".equals(action)) {
					// An error message replaces the title; a missing message leaves the title as
					// it is.
					String message = intent.getStringExtra("com.fenviren.teloletmusik.extra.ERROR_MESSAGE");
					if (message != null) {
						activity.setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Receives the playlist manager's results. A loaded or expanded playlist replaces this
	 * screen's playlist with the stored order and repeat mode, the service moves onto it, and the
	 * list and icons redraw. A playlist that is not loaded is expanded, and an expansion error
	 * hides the progress.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {
		final Audio144540 activity;

		public PlaylistManagerReceiver(Audio144540 activity) {
			super();
			
			this.activity = activity;
		}
		
		@Override
	    public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
			if ("com.fenviren.teloletmusik.Audio144540.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before activity.playlist is replaced, so it compares the service
				// against the old playlist: true when the service has no playlist or one with the
				// same source.
				boolean playingTrack = activity.audioService != null &&
						(activity.audioService.getPlaylist() == null ||
						activity.audioService.getPlaylist().hasSameSource(activity.playlist));
				RepeatMode playlistMode = activity.getRepeatMode();
				PlayOrder playOrder = activity.getPlayOrder();
				Playlist playlist = Audio144540_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					activity.playlist = playlist;
					// Order and repeat come from the preferences, not from the loaded file, so the
					// last choice made through setPlayOrder and setRepeatMode wins.
					activity.playlist.setRepeatMode(playlistMode);
					activity.playlist.setPlayOrder(playOrder);
					activity.applyPlaylist(activity.playlist);
					activity.refreshList(activity.getListView());
					
					activity.updateShuffleIcon(activity.getPlayOrder());

					activity.updateRepeatIcon(activity.getRepeatMode());

					activity.savePlaylist();
						
					if (playingTrack) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refreshPlaylist();
					}
						
					activity.updateSeekBar();
					
					if (activity.audioService != null) {
						if (activity.isPlayingPlaylist() &&
								activity.audioService.getState() == PlaybackState.Paused) {
							if (activity.progressUpdater != null) {
								activity.progressUpdater.startBlinking();
							}
						}
					}
				}
			} else if ("com.fenviren.teloletmusik.Audio144540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				activity.expandPlaylist();
			} else if ("com.fenviren.teloletmusik.Audio144540.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED except saving, because the expand intent carried
				// SAVE_AFTER_EXPANDING. The progress hides even when no playlist came back.
				boolean playingTrack = activity.audioService != null &&
						(activity.audioService.getPlaylist() == null ||
						activity.audioService.getPlaylist().hasSameSource(activity.playlist));
				RepeatMode playlistMode = activity.getRepeatMode();
				PlayOrder playOrder = activity.getPlayOrder();
				Playlist playlist = Audio144540_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					activity.playlist = playlist;
					activity.playlist.setRepeatMode(playlistMode);
					activity.playlist.setPlayOrder(playOrder);
					activity.applyPlaylist(activity.playlist);
					activity.refreshList(activity.getListView());

					activity.updateShuffleIcon(activity.getPlayOrder());

					activity.updateRepeatIcon(activity.getRepeatMode());
						
					if (playingTrack) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refreshPlaylist();
					}
				}
				
				activity.hideProgress();
			} else if ("com.fenviren.teloletmusik.Audio144540.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.fenviren.teloletmusik.Audio144540.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString =
					intent.getStringExtra("com.fenviren.teloletmusik.PlaylistManager.extra.STATUS");
						
				if (statusString != null) {
					// STATUS holds a CacheError name; only ERROR_EXPANDING is handled, which ends
					// the progress shown by expandPlaylist.
					CacheError rc = CacheError.valueOf(statusString);
					switch (rc) {
					case ERROR_EXPANDING:
						activity.hideProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public static class SetRingtoneReceiver extends BroadcastReceiver {
		final Audio144540 activity;
		
		public SetRingtoneReceiver(Audio144540 activity) {
			super();
			
			this.activity = activity;
		}
		
		@Override
	    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Neither a set ringtone nor an error is reported to the user here
			if ("com.fenviren.teloletmusik.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.fenviren.teloletmusik.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public static class AudioServiceConnection implements ServiceConnection {
		final Audio144540 activity;

		public AudioServiceConnection(Audio144540 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is a ServiceBinder whose getService returns the AudioService instance.
			activity.audioService = (AudioService)((ServiceBinder)service).getService();
			activity.bound = true;
			activity.updateSeekBar();
			// A service that is already paused starts the time blinking at once.
			if (activity.audioService.getState() == PlaybackState.Paused) {
				activity.progressUpdater.startBlinking();
			}
			// An empty service gets this screen's playlist. When it holds the same playlist, the
			// screen and its rows take the service's instance, so both share one object.
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			if (activity.playlist != null && (servicePlaylist == null || servicePlaylist.size() == 0)) {
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.refreshPlaylist();
				activity.audioService.setPlayOrder(activity.getPlayOrder());
			} else if (activity.playlist != null && activity.playlist.hasSameSource(servicePlaylist)) {
				activity.playlist = servicePlaylist;
				activity.audioService.refreshPlaylist();
				activity.audioService.setPlayOrder(activity.getPlayOrder());
				((PlaylistAdapter)activity.getListAdapter()).setPlaylist(servicePlaylist);
			}
			// The icons are refreshed from the preferences whichever branch ran.
			activity.updateShuffleIcon(activity.getPlayOrder());
			activity.updateRepeatIcon(activity.getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			activity.bound = false;
		}
	}

	/**
	 * Receives the cache service binding; audioCacheService is null whenever the service is not
	 * bound.
	 */
	public static class AudioCacheServiceConnection implements ServiceConnection {
		final Audio144540 activity;

		public AudioCacheServiceConnection(Audio144540 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			activity.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
			// Selects this screen's cache file right after the service connects, before other
			// calls on this thread can reach it.
			activity.audioCacheService.selectItem("Audio144540_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			activity.audioCacheService = null;
		}
	}

	// Run by progressUpdater while paused: the current time is shown and hidden in turn.
	public static class TimeBlinkCallback implements Runnable {
		final Audio144540 activity;

		public TimeBlinkCallback(Audio144540 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// INVISIBLE keeps the label's space, so the layout does not shift while the time
			// blinks.
			if (activity.timeCurrentView != null) {
				activity.timeCurrentView.setVisibility(activity.timeCurrentView.getVisibility() == View.VISIBLE
						? View.INVISIBLE : View.VISIBLE);
			}
		}
	}

	// Moves the seek bar and current time along, once a second while playing and the screen is started.
	public static class SeekBarUpdater implements Runnable {
		final Audio144540 activity;

		public SeekBarUpdater(Audio144540 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			if (activity.audioService != null && activity.seekBar != null) {
				// A position of -1 is clamped to 0 for both the bar and the label.
				int position = Math.max(activity.audioService.getPosition(), 0);
				activity.seekBar.setProgress(position);
				activity.setTimeCurrent(getTimeText(position));
				// The chain stops by itself once the service no longer plays, and updateSeekBar
				// starts it again.
				if (activity.audioService.isPlaying()) {
					activity.seekBar.postDelayed(this, 1000L);
				}
			}
		}
	}

	public static class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
		final Audio144540 activity;

		public SeekBarListener(Audio144540 activity) {
			this.activity = activity;
		}

		// Only a user's drag seeks, and only in this screen's playlist; the time follows the drag.
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser && activity.audioService != null) {
				if (activity.isPlayingPlaylist()) {
					activity.audioService.seekTo(progress);
				}
				// The label follows the drag even when another playlist plays and no seek is sent.
				activity.setTimeCurrent(getTimeText(progress));
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}

	/**
	 * Receives the result of the live stream status fetch started in onPrepareDialog.
	 */
	public static class ShoutcastInfoCallback implements AudioLoadListener {
		final Audio144540 activity;
		final AudioItem item;

		public ShoutcastInfoCallback(Audio144540 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onTrackLoaded(LoadedTrack track) {
			// Results go through postTrackInfo, which clears the fetch state and shows the dialog
			// through the handler.
			activity.postTrackInfo(item, track);
		}

		// A status page that could not be fetched (-1) or read (-3) is not asked for again.
		@Override
		public void onError(String url, int error) {
			if (error == ShoutcastInfoTask.ERROR_NO_PAGE || error == ShoutcastInfoTask.ERROR_BAD_PAGE) {
				activity.lastBad7Html = url;
			}
		}
	}

	// The tags of a track in assets or of a remote file: the track info dialog replaces the progress.
	public static class TrackInfoCallback implements InfoCallback2 {
		final Audio144540 activity;
		final AudioItem item;

		public TrackInfoCallback(Audio144540 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		/**
		 * A null info gives empty artist, album and year. Unlike the live path, the dialogs are
		 * swapped directly here rather than through the handler.
		 */
		@Override
		public void onInfoLoaded(TrackInfo info) {
			activity.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
			activity.infoTask = null;
			activity.gettingTrackInfo = null;
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoArtist = info != null ? info.getArtist() : "";
			activity.trackInfoAlbum = info != null ? info.getAlbum() : "";
			activity.trackInfoYear = info != null ? info.getYear() : "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.getDescription();
			// Set before showDialog, because onPrepareDialog fills the fields only while
			// showingTrackInfo is true.
			activity.showingTrackInfo = true;
			activity.showDialog(DIALOG_TRACK_INFO);
		}
	}

	// Posted by postTrackInfo: the live stream's info dialog replaces the progress.
	public static class TrackInfoReady implements Runnable {
		final Audio144540 activity;
		final AudioItem item;
		final LoadedTrack info;

		public TrackInfoReady(Audio144540 activity, AudioItem item, LoadedTrack info) {
			this.activity = activity;
			this.item = item;
			this.info = info;
		}

		@Override
		public void run() {
			activity.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
			activity.applyTrackInfo(item, info);
			// Set before showDialog, because onPrepareDialog fills the fields only when this flag
			// is true.
			activity.showingTrackInfo = true;
			activity.showDialog(DIALOG_TRACK_INFO);
		}
	}
}
