/*
 * Drives a list screen for one bundled playlist: it shows the tracks, sends play, pause, stop,
 * skip and mode commands to a bound AudioService, and offers per-track actions such as setting a
 * ringtone, sharing, caching offline and showing track info. The playlist is either built directly
 * from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio144535_PlaylistManager through intents, with results returning as broadcasts. onStart binds
 * AudioService and AudioCacheService and registers four broadcast receivers, and onStop undoes
 * each step, so the service fields may be null at any time and uses of them check first. Shuffle
 * and repeat modes live in shared preferences and are pushed to both the local playlist and the
 * service's copy. Track info is fetched by a background task started from onPrepareDialog and
 * shown in a second dialog.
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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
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

/**
 * Acts as the click listener for the transport and mode controls found in the music_controls
 * layout; list rows use onListItemClick and the context menu instead.
 */
public class Audio144535 extends SherlockListActivity implements View.OnClickListener {
    
	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds each dialog and onPrepareDialog fills
	 * it every time it is shown.
	 */
	static final int DIALOG_ID_ABOUT_TELOLET_MUSIK = 0;
	static final int DIALOG_ID_TRACK_INFO = 2;
	static final int DIALOG_ID_GETTING_TRACK_INFO = 3;
	private View trackInfoView;
	/**
	 * Cancelled and dropped in onStop, so no sync task keeps running while the screen is hidden.
	 */
	SyncCacheTask cacheSyncTask;
	/**
	 * Static, so one helper serves every instance; onCreate asks it whether the home button should
	 * act as up for the "list" screen.
	 */
	private static HomeAsUpHelper utils = new HomeAsUpHelper();
	private static boolean initialized = true;
	/**
	 * Receives the playlist manager's loaded, not-loaded, saved, expanded and error broadcasts;
	 * created in onStart and set back to null in onStop.
	 */
	private Audio144535PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Set while AudioService is bound and cleared in onDestroy; without it no command can be sent,
	 * so each caller checks it for null.
	 */
	AudioService audioService;
	/**
	 * Bound cache service; when it is null, download and delete requests go out as startService
	 * intents instead of direct calls.
	 */
	AudioCacheService audioCacheService;
    TextView currentTimeView;
    /**
     * -1 means the theme is not yet resolved; onCreate reads it from ActionBarHelper once and
     * reuses it.
     */
    int themeId = -1;
    SeekBar seekBar;
    private StreamType playerType = StreamType.STREAM;
    /**
     * Reused by showToast, so a new message replaces the shown text instead of queuing behind it.
     */
    private Toast toast = null;
    Playlist playlist;
    /**
     * bound says the connection to AudioService is up; bindRequested stops onStart from sending a
     * second bind while one is pending. onStop clears both after unbinding.
     */
    boolean bound = false;
    private boolean bindRequested = false;
	/**
	 * List scroll state taken from the saved bundle, held until onResume applies it to the list
	 * view and clears it.
	 */
	private Parcelable listState;
    private Audio144535SetRingtoneReceiver ringtoneReceiver;
    /**
     * These flags gate the matching context-menu entries and their handlers; the ringtone entry
     * also needs telephony.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Refresh action item, kept only when needRefreshAction is true; its action view is swapped
     * for a spinner while a load or expansion runs.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu honours
     * it once refreshItem is found.
     */
    private boolean showProgressOnReady;
    /**
     * Whether the refresh action is offered; it follows playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources describe a playlist that the playlist manager must expand
     * rather than one built directly; it governs saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Track whose info is being fetched; saved in the instance state so a recreated activity shows
     * the progress dialog again and restarts the lookup.
     */
    AudioItem pendingItem;
    /**
     * The running info task; cancelled in onDestroy, and cleared once a result is shown or opening
     * the asset fails.
     */
    TrackLoadTask currentLoader;
    /**
     * Set in onRetainNonConfigurationInstance, which the platform calls before recreating for a
     * configuration change, and cleared in the following onPause.
     */
    private boolean retainingConfig;
    /**
     * Added to list positions to get playlist indices, and subtracted when turning a playlist
     * index back into a list position.
     */
    private int listOffset;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageView albumArtView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Audio144535AudioServiceReceiver audioServiceReceiver;
    // Plays an offline copy asked for with AUTOPLAY once AudioCacheService has it.
    private Audio144535AudioCacheServiceReceiver cacheReceiver;
    /**
     * Volatile, so a write on any thread is seen by the others; compared by isNewPageHtml and
     * carried across recreation in the saved bundle.
     */
    volatile String lastPageHtml;
    /**
     * When set, updateListView may start track 0 once the playlist arrives and then clears it;
     * onCreate resets it to false.
     */
    boolean playOnLoad;
    /**
     * Fields of the track info dialog: filled before it shows, read by onPrepareDialog, and saved
     * in the instance state so a rotated dialog keeps its content and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog should display the stored fields; when restored as true,
     * onCreate loads the playlist with a maximum age of zero.
     */
    boolean showingTrackInfo;
    /**
     * Last text given to setTrackTitle, put back into the title view after recreation.
     */
    String statusText;
    boolean blinkVisible = false;
    boolean cacheServiceBound;
    /**
     * Created while the activity is constructed on the UI thread, so tasks posted to it run on
     * that thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Wraps a BlinkTask in a ProgressUpdater; built in the constructor because the task needs this
     * activity.
     */
    ProgressUpdater timeBlinker;
    /**
     * Posted one second ahead by updateSeekBar while audio plays.
     */
    Runnable progressUpdater = new ProgressUpdater144535(this);
    /**
     * Kept as fields because unbindService must get the same ServiceConnection object that was
     * passed to bindService.
     */
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    
    /**
     * @category Initialization
     */
    
    public Audio144535() {
        super();
        // Both connections and the blinker take this activity, so their callbacks can update its
        // fields and views.
        audioConnection = new PlaybackServiceConnection2(this);
        cacheConnection = new Audio144535CacheConnection(this);
        timeBlinker = new ProgressUpdater(new BlinkTask(this));
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
    }
    
    @Override
    public void onBackPressed() {
        // The tracker hears of the back press before super.onBackPressed finishes the activity.
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }
    
    @Override
    public void onClick(final View view) {
        // Null views are ignored; each branch matches one control from the music_controls layout
        // by id.
        if (view != null) {
            final int id = view.getId();
            Intent intent;
            
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed to the service first, so the index sent next refers
                    // to it; with no playlist the index falls back to 0.
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.fenviren.teloletmusik.extra.TRACK_INDEX", 
                    		(playlist != null) ? playlist.getCurrentIndex() : 0);
                    // The same player type 0 is sent when onStart binds the service.
                    intent.putExtra("com.fenviren.teloletmusik.extra.PLAYER_TYPE", 0);

                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    // Commands go out as intents with the service's own action strings;
                    // audioService is still needed to read those strings and its class.
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);                        
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) { 
            	
                // When the service plays this same playlist it moves the track itself; otherwise
                // only the local cursor moves and the rows are redrawn so the highlight follows.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.moveToPrevious();
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    // Without a playlist neither path applies, so the user is told instead.
                    Toast.makeText(this, R.string.error_no_playlist, 
                    		Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.moveToNext(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, 
                    		Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                // Toggles between the two orders; any mode other than SEQUENTIAL counts as on and
                // switches to SEQUENTIAL.
                if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
                    setPlaylistMode(PlayOrder.SHUFFLE, 
                    		getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(PlayOrder.SEQUENTIAL, 
                    		getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat_box) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                RepeatMode rm = getRepeatMode();
                
                switch (rm) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, 
                        		getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, 
                        		getString(R.string.repeating_all_songs));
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

    @Override
    public boolean onContextItemSelected(final android.view.MenuItem item) {
        // Item ids carry the row's list position set in onCreateContextMenu, and group ids select
        // the action; an id of -1 is left to the superclass.
        int index = item.getItemId();
        boolean handled;
        
        if (index != -1) {
            // Position plus listOffset gives the playlist index, the same mapping used when the
            // menu was built.
            index = listOffset + index;
            final int group = item.getGroupId();

            switch (group) {
                case 1:
                	// Each kind of sound is set only when its flag allows; setRingtone performs
                	// the remaining checks and sends the request.
                	if (ringtoneEnabled) {
                		setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                	}
                    break;
                case 2:
                	if (notificationEnabled) {
                    	setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                	if (alarmEnabled) {
                		setRingtone(index, RingtoneManager.TYPE_ALARM);
                	}
                	break;
                case 4: { // Share
                	if (shareEnabled) {
                    	Intent shareIntent = null;
                    	String info;
                    	AudioItem ai;
                    	
                    	if (playlist != null) {
                    		ai = playlist.getItem(index);
                    		 if (ai != null) {
                    			 // describeTrack returns an empty string when the item has neither
                    			 // title nor URI; the share text then uses the name from
                    			 // ActionBarHelper.getDisplayName.
                    			 info = describeTrack(ai);
                    			 if (info.length() == 0) {
                        	        	info = getString(R.string.listening_to, 
                        	        			ActionBarHelper.getDisplayName(this, themeId));
                        	        }
      
                    			 // A plain-text ACTION_SEND intent lets the user pick any app that
                    			 // accepts text.
                    			 shareIntent = new Intent(Intent.ACTION_SEND);
                    			 shareIntent.setType("text/plain");
                    			 shareIntent.putExtra(Intent.EXTRA_TEXT, info);                    			 
                    		 }
                    		 else {
                 	        	Toast.makeText(this, 
                 	        			R.string.error_could_not_get_selected_item, 
                 	        			Toast.LENGTH_LONG).show();
                    		 }
                    	}
                    	else {
            	        	Toast.makeText(this, R.string.error_no_playlist, 
            	        			Toast.LENGTH_LONG).show();
            	        }
                    	// The intent stays null after either error toast, so nothing is launched
                    	// then.
                    	if (shareIntent != null) {
                    		startActivity(shareIntent);
                    	}
                    }
                }
                	break;
                case 6:
                	if (playlist != null) {
                		AudioItem ai = playlist.getItem(index);
                		if (ai != null) {
                			// Showing the progress dialog makes onPrepareDialog start the lookup
                			// for pendingItem.
                			pendingItem = ai; 
            				showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                		}
                	}
                	break;
                case 14:
                case 15:
                	// Groups 14 and 15 both play the chosen track.
                	playTrack(index);
                	break;
                case 11:   // Download
                	if (playlist != null) {
                		AudioItem ai = playlist.getItem(index);
                		// Only downloadable, non-live items can be cached; others are silently
                		// skipped.
                		if (ai != null && ai.isDownloadable()) {
                			if (!ai.getType().isLive()) {
                				// With the cache service bound the call is direct; otherwise an
                				// intent with the same URI starts the service. The third argument
                				// matches the AUTOPLAY extra of the intent path: true here, false
                				// for group 12.
                				if (audioCacheService != null) {
                					audioCacheService.download(ai.getUri(), false, true);
                				}
                				else {
                					Intent dlIntent = new Intent("com.fenviren.teloletmusik.AudioCache.action.DOWNLOAD", 
                						null, getApplicationContext(), AudioCacheService.class);
                					dlIntent.putExtra("com.fenviren.teloletmusik.extra.FROM_URI", ai.getUri());
                					dlIntent.putExtra("com.fenviren.teloletmusik.extra.AUTOPLAY", true);
                					startService(dlIntent);
                				}
                			}
                		}
                	}               	
                	break;
                case 12:   // Download only
                	// Same as group 11 but with autoplay off, so the copy is only stored.
                	if (playlist != null) {
                		AudioItem ai = playlist.getItem(index);
                		if (ai != null && ai.isDownloadable()) {
                			if (!ai.getType().isLive()) {
                				if (audioCacheService != null) {
                					audioCacheService.download(ai.getUri(), false, false);
                				}
                				else {
                					Intent dlIntent = new Intent("com.fenviren.teloletmusik.AudioCache.action.DOWNLOAD", 
                    					null, getApplicationContext(), AudioCacheService.class);
                					dlIntent.putExtra("com.fenviren.teloletmusik.extra.FROM_URI", ai.getUri());
                					dlIntent.putExtra("com.fenviren.teloletmusik.extra.AUTOPLAY", false);
                					startService(dlIntent);
                				}
                			}
                		}
                	}               	
                	break;
                case 13:   // Cancel download
                	// Cancelling needs the bound cache service; with it unbound the choice does
                	// nothing.
                	if (playlist != null && audioCacheService != null) {
                		AudioItem ai = playlist.getItem(index);
                		if (ai != null) {
                			audioCacheService.cancelDownload(ai.getUri());
                		}
                	}
                	break;
                case 16:   // Pause
                	if (audioService != null && playlist != null) {
                		// Acts only when the chosen row is the service's current track in this
                		// same playlist; any other row is ignored.
                		boolean cur = ((playlist.hasSameSource(audioService.getPlaylist())) && 
                			(playlist.isCurrentIndex(index)));
                		if (cur) {
                			// refreshPlaylist and setPendingPlay(false) run before the pause
                			// intent, the same order playTrack uses before a play intent.
                			audioService.refreshPlaylist();
                			audioService.setPendingPlay(false);                        
                    		Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    		startService(intent);
                    	}                               
                    } 
                	break;
                case 17:   // Stop
                	if (audioService != null && playlist != null) {
                		boolean cur = ((playlist.hasSameSource(audioService.getPlaylist())) && 
                			(playlist.isCurrentIndex(index)));
                		if (cur) {
                			audioService.refreshPlaylist();
                			audioService.setPendingPlay(false);
                    		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    		startService(intent);
                    	}                               
                    } 
                	break;
                case 18:   // Start from beginning
                	if (audioService != null && playlist != null) {
                		// Resets the saved position: for the service's current track it also seeks
                		// the player to 0; for any other track it only zeroes the cached progress,
                		// which needs the cache service. Rows are redrawn only when something
                		// changed.
                		boolean cur;          
                		boolean changed = false;
                		cur = (playlist.hasSameSource(audioService.getPlaylist())) && (playlist.isCurrentIndex(index));
                		if (cur) {
                			audioService.refreshPlaylist();
                			audioService.setPendingPlay(false);
                			audioService.seekTo(0);
                			if (audioCacheService != null) {
                        		audioCacheService.setProgress(playlist.getItemUri(index), 0);
                			}
                			changed = true;
                    	}
                		else {
                			if (audioCacheService != null) {
                    			audioCacheService.setProgress(playlist.getItemUri(index), 0);
                    			changed = true;
                    		}
                		}
                		if (changed) {
                			BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                		}
                	}
                	break;
                case 19:   // Delete                	
                	// Delete follows the same direct-call-or-intent pattern as download, using the
                	// DELETE action.
                	if (playlist != null) {
                		AudioItem ai = playlist.getItem(index);
                		if (ai != null) {
                			if (audioCacheService != null) {
                				audioCacheService.deleteItem(ai.getUri());
                			}
                			else {
                				Intent delIntent = new Intent("com.fenviren.teloletmusik.AudioCache.action.DELETE", 
                					null, getApplicationContext(), AudioCacheService.class);
                				delIntent.putExtra("com.fenviren.teloletmusik.extra.FROM_URI", ai.getUri());
                				startService(delIntent);
                			}
               			}
               		}
                	break;
                default:
                    // Unknown groups go straight to the superclass and skip setting handled.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The layout must be in place before the ViewStub and buttons can be found.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        
        // Inflates the transport controls into the stub; if inflation yields no view the stub is
        // hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1); // View.NO_ID
            View contentView = stub.inflate();
            if (contentView == null) {
                stub.setVisibility(View.GONE);
            }
            else {
                TextView tv = (TextView)contentView.findViewById(R.id.track_title);
                if (tv != null) {
                    try {
                        // parseColor throws IllegalArgumentException for a malformed string; the
                        // catch keeps the default colour then.
                        tv.setTextColor(android.graphics.Color.parseColor("#bebebe"));
                    }
                    catch (final IllegalArgumentException e) {}
                }
            }
        }
        
        // Buttons are looked up only if not already cached; each control found gets this activity
        // as its listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) {
            shuffleBox.setOnClickListener(this);
        }
        final View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) {
            repeatBox.setOnClickListener(this);
        }
        // themeId is resolved once and reused for every theming call below and in onStart.
        if (themeId == -1) {
		    themeId = ActionBarHelper.getThemeId(this);
		}
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.configure(actionBar, false, utils.shouldUseHomeAsUp(this, "list"));
            ActionBarHelper.applyTheme(this, actionBar, themeId);
        }
        final ListView listView = getListView();
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        View vw = findViewById(R.id.background_frosting);
        if (vw != null) {
        	// An ARGB colour: alpha 0x7f, about half opaque, over dark grey 0x333333.
        	vw.setBackgroundColor(0x7f333333);
        }
        
        boolean displayProgress = false;
        
        // Restores dialog, lookup and title state; a saved pendingItem means the progress dialog
        // was up, so displayProgress becomes true.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastPageHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            displayProgress = (pendingItem != null);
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
        	showProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        playOnLoad = false;
        
        // If the manager is idle, this activity decides how to get the playlist; if it is busy,
        // its result broadcast will arrive later and only flags are set here.
        if (! Audio144535_PlaylistManager.isBusyLoading(this)) {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio144535_track_types, R.array.Audio144535_track_files);
            if (playlistExpandable) {            	 
              	needRefreshAction = true;
               	boolean allowCache = ((!showingTrackInfo) && (!displayProgress));
               	// 86400000 ms is 24 × 60 × 60 × 1000, one day, passed as the maximum age of the
               	// saved playlist. While a dialog is being restored the maximum age is 0 instead.
               	long maxAge = (allowCache) ? 86400000L : 0L;
               	loadPlaylist(maxAge);
            }
            else {
            	// We didn't need to load anything, so just display the playlist
            	
            	playlist = new PlaylistExpander(this).
                				setName("Audio144535/playlist_607654_417767_144535").
                				setTrackResources(this, R.array.Audio144535_track_files, R.array.Audio144535_track_titles, 
                					R.array.Audio144535_track_descriptions, R.array.Audio144535_track_types).
                				setType(PlaylistType.AUTOMATIC).
                				setPlayOrder(getPlaylistMode()).
                				setRepeatMode(getRepeatMode()).
                				setOwner(getClass().getName()).
                				build();
                // The playlist is built synchronously, so the list can be filled at once.
                updateListView(listView);
            }
        }
        else {
        	// Fresh starts compute expandability here; after recreation the saved flags are kept.
        	if (savedInstanceState == null) {
        		playlistExpandable = Playlist.isExpandable(this, R.array.Audio144535_track_types, R.array.Audio144535_track_files);
                needRefreshAction = playlistExpandable;
            }
        	// A spinner is shown only while the manager is expanding; if the menu is not ready
        	// yet, showProgressIndicator defers it.
        	if (Audio144535_PlaylistManager.isExpanding(this)) {
        		showProgressIndicator();
        	}
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        ActivityTracker.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
        ActionBarHelper.applyTheme(this, getSupportActionBar(), themeId);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	rotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // The menu is registered only on the list view, so menuInfo is an AdapterContextMenuInfo
        // here.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // Items carry info.position as their id, not index; onContextItemSelected adds listOffset
        // again.
        int index = info.position + listOffset;
        if ((playlist != null) &&
        	(playlist.isValidIndex(index))) {
        	AudioItem ai = playlist.getItem(index);
        	if (ai != null) {
        		menu.setHeaderTitle(ai.getTitle());
        		// Group 6 opens the track info flow and is offered only when the item exists.
        		menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
        	}
        	else { 
        		menu.setHeaderTitle(R.string.audio_context_menu_title);
        	}
        	// The ringtone entry needs telephony; notification and alarm sounds do not.
        	if (ringtoneEnabled && hasTelephony()) {
        		menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
        	}
        	if (notificationEnabled) {
        		menu.add(2, 
            		info.position, 0, R.string.audio_context_menu_notification_sound);
        	}
        	if (alarmEnabled) {
        		menu.add(3, 
            		info.position, 0, R.string.audio_context_menu_alarm_sound);
        	}
        	if (shareEnabled) {
        		menu.add(4, info.position, 0, R.string.audio_context_menu_share);
        	}
        	// A remote file can be kept as an offline copy.
        	if (ai != null && ai.isDownloadable()) {
        		menu.add(11, info.position, 0, R.string.audio_context_menu_download);
        		menu.add(12, info.position, 0, R.string.audio_context_menu_download_in_background);
        		menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);
        		menu.add(18, info.position, 0, R.string.audio_context_menu_reset_position);
        		menu.add(19, info.position, 0, R.string.audio_context_menu_delete_from_cache);
        	}
        }
    }
    
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case DIALOG_ID_ABOUT_TELOLET_MUSIK:
				return AboutDialogs.createAboutDialog(this);
			// showDialog creates each dialog once and reuses it, so per-show work such as starting
			// the lookup lives in onPrepareDialog.
			case DIALOG_ID_GETTING_TRACK_INFO:
				ProgressDialog dlg = new ProgressDialog(this);
				dlg.setMessage(getString(R.string.getting_track_info));
		        dlg.setIndeterminate(true);
		        dlg.setOnCancelListener(new CancelLoadListener(this));
		        return dlg;
	        case DIALOG_ID_TRACK_INFO:
	        	// The inflated view is kept in trackInfoView so onPrepareDialog and
	        	// onSaveInstanceState can reach its fields and scroll view.
	        	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	        	AlertDialog.Builder builder =
	        		new AlertDialog.Builder(this).
	        			setTitle(R.string.track_info_dialog_title).
	        			setView(trackInfoView).
	        			setPositiveButton(android.R.string.ok, new DismissOnClickListener(this)).
	        			setOnCancelListener(new DismissOnCancelListener(this));
	            return builder.create();
			default:
				return super.onCreateDialog(id);
        }
	}

	@Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
 
        // The share action provider gets a history file and a share intent built from the state at
        // menu creation time.
        if (shareActionEnabled) {
        	MenuItem item = menu.findItem(R.id.share);
        	if (item != null) {
        		ShareActionProvider sp = 
        			(ShareActionProvider)item.getActionProvider();
                if (sp != null) {
                	sp.setShareHistoryFileName("share_history.xml");
                	sp.setShareIntent(createShareIntent());
                }
        	}
        }
        else {
        	menu.removeItem(R.id.share);
        }
        
        // Shared default items are appended after this screen's own items.
        inflater.inflate(R.menu.default_options_menu, menu);        
        // The refresh item exists only when needRefreshAction is set; a spinner requested earlier
        // is applied now that the item is known.
        if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
	        if (showProgressOnReady) {
	        	showProgressIndicator();
	        }
        }
        else {
        	refreshItem = null;
        	menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
    	// Cancels the running info task and drops references to the service, the pending item and
    	// the album art drawables.
    	ActivityTracker.onDestroy(this);
        super.onDestroy();
        if (currentLoader != null) {
            currentLoader.cancel(true);
            currentLoader = null;
        }
        pendingItem = null; 
        audioService = null;
        if (albumArtView != null) {
        	albumArtView.setImageDrawable(null);
        	albumArtView.setBackgroundDrawable(null);
        	albumArtView = null;
        }
    }

    @Override
    protected void onListItemClick(final ListView listView, final View view, final int position, final long id) {
        // Maps the row position to a playlist index and plays it; negative indices are ignored.
        int index = position + listOffset;
        if (index >= 0) {
        	playTrack(index);
        }
        super.onListItemClick(listView, view, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Stop counts as handled even with no service bound.
            case R.id.stop:
            	if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
            	}
            	handled = true;
            	break;
            case R.id.refresh:
            	// Saves the scroll and playback state before asking the manager to rebuild the
            	// playlist.
            	savePlaybackState();
            	expandPlaylist();
            	handled = true;
            	break;
        	case R.id.share:
        		startActivity(createShareIntent());
        		handled = true;
       		break;
            // The shuffle options leave handled false, so the item is then offered to
            // ActionBarHelper and, failing that, to the superclass.
            case R.id.shuffle_mode_on: { // Just set the shuffle mode without showing a Toast
                setPlaylistMode(PlayOrder.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: { // Just set the shuffle mode without showing a Toast
            	setPlaylistMode(PlayOrder.SEQUENTIAL, null);                    
                break;
            }
		// Repeat options count as handled only when a playlist exists.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
            case R.id.goto_current_track: {
            	if (playlist != null) {
            		AudioService service = audioService;
            		// Scrolls to the track the service plays or holds paused from this playlist.
            		if (service != null && isPlayingCurrentPlaylist() && !service.isStopped()) {
            			getListView().setSelection(service.getPlaylist().getCurrentIndex() - listOffset);
            			handled = true;
            			break;
            		}
                }
                // Without such a track, the toast says so.
                Toast.makeText(this, R.string.no_current_track, 
                		Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
        }
        // ActionBarHelper gets any item not handled above; if it takes the item, the result is
        // still true.
        if ((!handled) && (!ActionBarHelper.handleOptionsItem(this, item))) {
            handled = super.onOptionsItemSelected(item);
        }
        else {
            handled = true;
        }
        return handled;
    }

    @Override
    protected void onPause() {
    	ActivityTracker.onPause(this);
        super.onPause();
        // Scroll position and playback state are saved on every pause, so updateListView can
        // restore the position later.
        savePlaybackState();
        retainingConfig = false;
    }
    
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs each time a dialog is shown, so the reused track info view is refilled with the
        // current fields.
        if (id == DIALOG_ID_TRACK_INFO) {
        	
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView tv_title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv_title != null) {
                	// A null or empty title shows a placeholder; the other fields instead hide
                	// their heading, divider and text.
                	if ((trackInfoTitle != null) && 
                    		(trackInfoTitle.length() > 0)) {
                        tv_title.setText(trackInfoTitle);
                	}
                    else {
                        tv_title.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section follows one rule: heading, divider and text are visible only if the
                // field is non-empty. Example: artist "Band" with an empty album shows the artist
                // section and hides the album one.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView tv_artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) &&
                	(trackInfoArtist.length() > 0)) {
                	if (heading != null) {
                		heading.setVisibility(View.VISIBLE);
                	}
                	if (line != null) {
                        line.setVisibility(View.VISIBLE);
                	}
                	if (tv_artist != null) {
                    	tv_artist.setText(trackInfoArtist);
                    	tv_artist.setVisibility(View.VISIBLE);
                    }
                }
                else {
                	if (heading != null) {
                		heading.setVisibility(View.GONE);
                	}
                	if (line != null) {
                        line.setVisibility(View.GONE);
                	}
                	if (tv_artist != null) {
                    	tv_artist.setVisibility(View.GONE);
                    }
                }
                
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView tv_album = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) &&
                	(trackInfoAlbum.length() > 0)) {
                	if (heading != null) {
                		heading.setVisibility(View.VISIBLE);
                	}
                	if (line != null) {
                        line.setVisibility(View.VISIBLE);
                	}
                	if (tv_album != null) {
                    	tv_album.setText(trackInfoAlbum);
                    	tv_album.setVisibility(View.VISIBLE);
                    }
                }
                else {
                	if (heading != null) {
                		heading.setVisibility(View.GONE);
                	}
                	if (line != null) {
                        line.setVisibility(View.GONE);
                	}
                	if (tv_album != null) {
                    	tv_album.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView tv_year = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) &&
                	(trackInfoYear.length() > 0)) {
                	if (heading != null) {
                		heading.setVisibility(View.VISIBLE);
                	}
                	if (line != null) {
                        line.setVisibility(View.VISIBLE);
                	}
                	if (tv_year != null) {
                    	tv_year.setText(trackInfoYear);
                    	tv_year.setVisibility(View.VISIBLE);
                    }
                }
                else {
                	if (heading != null) {
                		heading.setVisibility(View.GONE);
                	}
                	if (line != null) {
                        line.setVisibility(View.GONE);
                	}
                	if (tv_year != null) {
                    	tv_year.setVisibility(View.GONE);
                    }
                }
                
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView tv_shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) &&
                	(trackInfoShoutcast.length() > 0)) {
                	if (heading != null) {
                		heading.setVisibility(View.VISIBLE);
                	}
                	if (line != null) {
                        line.setVisibility(View.VISIBLE);
                	}
                	if (tv_shoutcast != null) {
                    	tv_shoutcast.setText(trackInfoShoutcast);
                    	tv_shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else {
                	if (heading != null) {
                		heading.setVisibility(View.GONE);
                	}
                	if (line != null) {
                        line.setVisibility(View.GONE);
                	}
                	if (tv_shoutcast != null) {
                    	tv_shoutcast.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView tv_description = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) &&
                	(trackInfoDescription.length() > 0)) {
                	if (heading != null) {
                		heading.setVisibility(View.VISIBLE);
                	}
                	if (line != null) {
                        line.setVisibility(View.VISIBLE);
                	}
                	if (tv_description != null) {
                    	tv_description.setText(trackInfoDescription);
                    	tv_description.setVisibility(View.VISIBLE);
                    	// The scroll is posted to the ScrollView's queue, so ScrollRunnable runs
                    	// after the new text is set.
                    	ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    	if (sv != null) {
                    		sv.post(new ScrollRunnable(this, sv));
                    	}
                    }
                }
                else {
                	if (heading != null) {
                		heading.setVisibility(View.GONE);
                	}
                	if (line != null) {
                        line.setVisibility(View.GONE);
                	}
                	if (tv_description != null) {
                    	tv_description.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_ID_GETTING_TRACK_INFO) {
        	// The lookup starts here, not in onCreateDialog, because the dialog is reused; each
        	// show fetches info for the current pendingItem.
        	AudioItem item = pendingItem;
            if (item != null) {
            	if (item.getType().isLive()) { // Live stream: query the server's status page
            		// For a live item a status query starts only if its URI differs from
            		// lastPageHtml; otherwise the info is shown at once with LoadedTrack.empty().
            		if (isNewPageHtml(item.getUri())) {
            			pendingItem = item;
            			PlayerListener144535 callback = new PlayerListener144535(this, item); 
            			ShoutcastInfoTask loader = new ShoutcastInfoTask(callback);
            			currentLoader = loader;
            			loader.execute(new String[] { item.getUri() });
            		}
            		else {
            			showTrackInfo(item, LoadedTrack.empty());
            		}
            	}
            	else { // Read the metadata of the track itself
                	// Assets are read through a file descriptor and anything else by URI in
                	// RemoteInfoTask; both report to the same callback.
                	pendingItem = item;
                	LoadCallback144535 callback = new LoadCallback144535(this, item); 
                		
                	if (item.isAsset()) {
                    	AssetInfoTask
                    		loader = new AssetInfoTask(callback);
                    	currentLoader = loader;
                    	try {
                    		String path = item.getUri();
                    		// Asset paths are relative to the playlist folder when one is set.
                    		// Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a null
                    		// or empty folder opens "a.mp3".
                    		String folder = (playlist != null) ? playlist.getFolder() : null;
                    		String filename;
                    		if (!((folder == null) || ("".equals(folder)))) {
                    			filename = folder + "/" + path;
                    		}
                    		else {
                    			filename = path;
                    		}
                    			
                    		AssetFileDescriptor afd = this.getAssets().openFd(filename);
                    		loader.execute(new AssetFileDescriptor[] { afd });
                    	}
                    	catch (IOException e) {
                    		e.printStackTrace();
                    		currentLoader = null;
                    		pendingItem = null;
                    		if (handler != null) {
                    			handler.post(new TrackInfoTask144535(this, item));
                    		}
                    	}
                    }
                	else {
                		RemoteInfoTask 
                			loader = new RemoteInfoTask(callback);
                		currentLoader = loader;
                		loader.execute(new String[] { item.getUri() });
                	}
            	}
            }
            else {
            	// With no pending item there is nothing to look up, so TrackErrorTask is posted.
            	if (handler != null) {
            		handler.post(new TrackErrorTask(this));
            	}
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
    	// Checks the submenu entry matching the stored shuffle mode before the menu shows.
    	MenuItem mi = menu.findItem(R.id.shuffle_mode);
    	if (mi != null) {
    		SubMenu sm = mi.getSubMenu();
    		if (sm != null) {
    			PlayOrder pm = getPlaylistMode();
    			int id = (pm == PlayOrder.SEQUENTIAL) ? 
    				R.id.shuffle_mode_off : R.id.shuffle_mode_on;
    			MenuItem option = sm.findItem(id);
    			if(option != null) {
    				option.setChecked(true);
    			}
    		}
    	}
    	// The same for repeat: each mode maps to one entry, and anything else to the off entry.
    	mi = menu.findItem(R.id.repeat_mode);
    	if (mi != null) {
    		SubMenu sm = mi.getSubMenu();
    		if (sm != null) {
    			RepeatMode rm = getRepeatMode();
    			int id;
    			switch (rm) {
    				case OFF:
    					id = R.id.repeat_mode_off;
    					break;
    				case ONE_TRACK:
    					id = R.id.repeat_mode_single;
    					break;
    				case ALL_TRACKS:
    					id = R.id.repeat_mode_all;
    					break;
    				default:
    					id = R.id.repeat_mode_off;
    					break;
    			}
    			MenuItem option = sm.findItem(id);
    			if(option != null) {
    				option.setChecked(true);
    			}
    		}
    	}
        
    	return super.onPrepareOptionsMenu(menu);
    }
    
	@Override
	protected void onRestart() {
    	super.onRestart();
    	// Only expandable playlists react to a restart, based on the manager's stored status:
    	// EXPANDED triggers a new expansion, SAVED a load with a one-day maximum age, and other
    	// statuses do nothing.
    	if (playlistExpandable) {
    		ActivityTracker.onRestart();
    	
    		CacheError status = Audio144535_PlaylistManager.readStatus(this);
    		if (status == CacheError.EXPANDED) {
    			expandPlaylist();
    		}
    		else if (status == CacheError.SAVED) {
    			loadPlaylist(86400000L);
    		}
    	}
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Applied to the list view in onResume, not here.
        listState = savedInstanceState.getParcelable("listState");
    }
    
    @Override
    protected void onResume() {
		super.onResume();
		if (listState != null) {
			// Applied once and cleared, so later resumes keep the list's own position.
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityTracker.onResume(this);
	}
    
	@Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // The field also keeps the state, so if the activity resumes without being recreated,
        // onResume reapplies it.
        listState = getListView().onSaveInstanceState(); 
        outState.putParcelable("listState", listState);

        // A pending lookup is saved only when one exists, so a restored null means none was
        // running.
        if (pendingItem != null) {
	        outState.putParcelable("GettingTrackInfo", pendingItem);
	    }
        outState.putString("LastBad7Html", lastPageHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        // The info dialog's scroll offset is read only while the dialog is shown; otherwise no
        // offset is stored.
        if (showingTrackInfo && (trackInfoView != null)) {
        	View view = trackInfoView.findViewById(R.id.scrollview);
        	if (view != null) {
        		trackInfoScrollY = view.getScrollY();
        		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        	}
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);
    	outState.putBoolean("StartProgressWhenActionReady", showProgressOnReady);
    	outState.putBoolean("NeedRefreshAction", needRefreshAction);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart(this);
        
        // Apply the theme color to the action bar
        ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
        
        // The stream type is read again on every start, so preference changes apply.
        playerType = PodcastPreferences.getStreamType(this);
        if (!bound && !bindRequested) {
            bindRequested = true;
            
	        // BIND_AUTO_CREATE creates the service if it is not running.
	        Intent intent = new Intent("com.fenviren.teloletmusik.audio.action.START", 
	           	null, this, AudioService.class);
	        intent.putExtra("com.fenviren.teloletmusik.extra.PLAYER_TYPE", 0);
	        bindService(intent, 
	           		audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Binds the cache service; Audio144535CacheConnection sets cacheServiceBound.
        if (!cacheServiceBound) {
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls it, so each start and stop pair registers once.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
            intentFilter.addAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new Audio144535AudioCacheServiceReceiver();
            cacheReceiver.activity = this;
            registerReceiver(cacheReceiver, intentFilter);
        }
        
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
            	"com.fenviren.teloletmusik.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenviren.teloletmusik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenviren.teloletmusik.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenviren.teloletmusik.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenviren.teloletmusik.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);             
            audioServiceReceiver = new Audio144535AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);       
            }
        }
        if (ringtoneReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter(
        		"com.fenviren.teloletmusik.SetRingtoneService.RINGTONE_SET");
        	intentFilter.addAction("com.fenviren.teloletmusik.SetRingtoneService.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);           
            ringtoneReceiver = new Audio144535SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
            	registerReceiver(ringtoneReceiver, intentFilter);        
            }
        }
        if (playlistManagerReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter(
	    		"com.fenviren.teloletmusik.Audio144535.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	intentFilter.addAction("com.fenviren.teloletmusik.Audio144535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	intentFilter.addAction("com.fenviren.teloletmusik.Audio144535.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	intentFilter.addAction("com.fenviren.teloletmusik.Audio144535.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    intentFilter.addAction("com.fenviren.teloletmusik.Audio144535.PlaylistManager.broadcast.ERROR");
		    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistManagerReceiver = new Audio144535PlaylistManagerReceiver(this);
		    if (playlistManagerReceiver != null) {
		    	registerReceiver(playlistManagerReceiver, intentFilter);
		    }
        }
        // Brings the seek bar, times and buttons in line with the service, if it is already bound.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable playlists are saved on stop unless the manager reports that it is saving
        // already.
        if (playlistExpandable &&
        	(! Audio144535_PlaylistManager.isSaving(this))) {
                savePlaylist();
        }
        if (cacheSyncTask != null) {
        	cacheSyncTask.cancel(true);
        	cacheSyncTask = null;
        }
        // Unbinding and unregistering mirror onStart; each flag or field is reset so the next
        // onStart binds and registers again.
        if (bound) {  
            unbindService(audioConnection); 
            bound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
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
        
        // Cached views are dropped so they are looked up afresh, and the spinner is removed.
        trackTitleView = null;
        seekBar = null;
        hideProgressIndicator();
        ActivityTracker.onStop(this);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * @category Implementation
     */
    
    private String describeTrack(final AudioItem audioItem) {
    	// Builds the share text for one item, wrapped in R.string.listening_to. Example: title
    	// "Song", artist "Band", year "2001" and no album give "Song (Band, 2001)". URL streams
    	// get their URI appended. With no title the URI is used; with neither, the result is empty.
    	String result;
        String title;
        String album;
        String artist;
        String year;
        
        if (audioItem != null) {
        	title = audioItem.getTitle();
        	if ((title != null) && 
                	(title.length() > 0)) { // Got title
        		album = audioItem.getAlbum();
        		artist = audioItem.getArtist();
        		year = audioItem.getYear();
        		boolean hasAlbum = ((album != null) && (album.length() > 0));                	
        		boolean hasArtist = ((artist != null) && (artist.length() > 0));
        		boolean hasYear = ((year != null) && (year.length() > 0));
        		 
        		// Present parts are joined with ", " inside one pair of parentheses, in the order
        		// album, artist, year. Example: album "Live" and year "1999" give "Song (Live,
        		// 1999)".
        		if (hasAlbum || hasArtist || hasYear) {
        			result = title + " (";
        			if (hasAlbum) {
        				result += album;
        				if (hasArtist) {
        					result += ", " + artist;
        				}
        				if (hasYear) {
        					result += ", " + year;
        				}
        			}
        			else if (hasArtist) {
        				result += artist;
        				if (hasYear) {
        					result += ", " + year;
        				}
        			}
        			else if (hasYear) {
        				result += year;
        			}
	        		result += ")";
        		}
        		else {
        			result = title;
        		}
        		if (audioItem.isRemote()) { // Append the stream address
        			if (result.length() > 0) {
        				result += " ";
        			}
        			result += audioItem.getUri();
        		}
            }
            else {
            	title = audioItem.getUri();
            	if ((title != null) && 
                		(title.length() > 0)) { // Fall back to URL
            		result = audioItem.getUri();
            	}
            	else {
                    result = "";
            	}
            }
        }
        else {
            result = "";
        }
        // An empty result stays empty instead of being wrapped, so callers can detect it and use
        // their own fallback.
        return result.length() == 0 ? "" : getString(R.string.listening_to, result);
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException. The callers here pass only the three supported constants.
     */
    private String getRingtoneTypeName(final int type) {
        String result;

        switch (type) {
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

    private void setRingtone(final int index, final int ringtoneType) {
    	// Setting a sound requires mounted external storage; otherwise the toast names the kind of
    	// sound that could not be set.
    	String state = Environment.getExternalStorageState();
      	if (Environment.MEDIA_MOUNTED.equals(state)) {
    		if (playlist != null) {
    			AudioItem item; 
    			// An out-of-range index yields a null item and the could-not-get-item toast.
    			if (playlist.isValidIndex(index)) {
    				item = playlist.getItem(index);
    			}
    			else {
    				item = null;
    			}
    			if (item != null) {
                	// Live streams are refused for every kind of sound.
                	if (item.getType().isLive()) { // It's a live stream
                		Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
                			getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                	}
                	else {
                		// Devices without telephony can still set notification and alarm sounds,
                		// but not the ringtone.
                		if (hasTelephony() || 
                			(ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                			// SetRingtoneService gets the item, the playlist folder and the type;
                			// its outcome comes back as a RINGTONE_SET or ERROR broadcast to
                			// ringtoneReceiver.
                			Intent intent = new Intent(this, SetRingtoneService.class);
                			intent.putExtra("com.fenviren.teloletmusik.SetRingtoneService.AUDIO_ITEM", item);
                			
                			intent.putExtra("com.fenviren.teloletmusik.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                			intent.putExtra("com.fenviren.teloletmusik.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                			startService(intent);
                		}
                		else {
                			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
                				Toast.LENGTH_LONG).show();
                		}
                	}
    			}
    			else {
    				Toast.makeText(this, R.string.error_could_not_get_selected_item, 
                		Toast.LENGTH_LONG).show();
    			}
        	}
    		else {
    			Toast.makeText(this, R.string.error_no_playlist, 
            		Toast.LENGTH_LONG).show();
    		}
    	}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
				getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
     }
    
    private void loadPlaylist(final long maxAgeMillisec) {
    	// Asks the playlist manager to load the saved JSON playlist file, passing maxAgeMillisec
    	// as its maximum age; the result arrives as a broadcast to playlistManagerReceiver.
    	Intent intent = new Intent("com.fenviren.teloletmusik.Audio144535.PlaylistManager.action.LOAD", 
    		null, this, Audio144535_PlaylistManager.class);
    	
    	intent.putExtra("com.fenviren.teloletmusik.PlaylistManager.extra.FILENAME", "Audio144535_playlist.json");
        intent.putExtra("com.fenviren.teloletmusik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisec);
        startService(intent);
	}
    
    /**
     * @category Playlist UI
     */
    
    void updateListView(final ListView listView) {
        if (listView != null) {
            // The first call creates the adapter; later calls swap in the new playlist, so the
            // list keeps its adapter.
            if (getListAdapter() == null) {
            	setListAdapter(new PlaylistAdapter(this, playlist, 
            		R.layout.audio_list_row_audio144535));
            }
            else {
            	PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
            	if (adapter != null) {
            		adapter.setPlaylist(playlist); 
            	}
            }
            
            // Restores the position written by savePlaybackState: row listIndex with its top edge
            // listTop pixels from the top of the list.
            final SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                final int index = preferences.getInt("listIndex", 0);
                final int top = preferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }
            
            // Autoplay starts track 0 only if the service is stopped, or is paused on a different
            // playlist; a playlist paused here keeps its place. The flag is cleared once playlist
            // and service exist.
            if ((playOnLoad) && 
            	(playlist != null) &&
            	(audioService != null)) {
            	boolean current = (playlist.hasSameSource(audioService.getPlaylist())); 
            	if ((audioService.isStopped()) ||
            		((audioService.isPaused()) && (! current))) {       
            		playTrack(0);
            	}
            	playOnLoad = false;
            }
        }
    }
    
    /**
     * Fills the track info fields from a stream's status data.
     */
    void setStreamTrackInfo(AudioItem item, LoadedTrack track) {
    	// LoadedTrack.empty() marks no data and is checked by identity.
    	if ((track != null) && (track != LoadedTrack.empty())) {
    		String newline = System.getProperty("line.separator");
    		// A song title goes two lines below the stream title. Example: "Radio One" and "Hit
    		// Song" give "Radio One", a blank line, then "Hit Song".
    		if (track.getSongTitle().length() > 0) {
    			trackInfoTitle = item.getTitle() + newline + newline + track.getSongTitle();
    		}
    		else {
    			trackInfoTitle = item.getTitle();
    		}
    		// Builds five lines: online or offline, current and unique listeners, peak listeners,
    		// maximum listeners and bitrate. Any nonzero status counts as online.
    		trackInfoShoutcast = new StringBuilder()
    			.append(track.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
    				: getString(R.string.metadata_status_offline)).append(newline)
    			.append(getString(R.string.metadata_current_listeners,
    				Integer.valueOf(track.getCurrentListeners()), Integer.valueOf(track.getUniqueListeners()))).append(newline)
    			.append(getString(R.string.metadata_peak_listeners,
    				Integer.valueOf(track.getPeakListeners()))).append(newline)
    			.append(getString(R.string.metadata_max_listeners,
    				Integer.valueOf(track.getMaxListeners()))).append(newline)
    			.append(getString(R.string.metadata_bitrate,
    				Integer.valueOf(track.getBitrate()))).toString();
    	}
    	else {
    		trackInfoTitle = item.getTitle();
    		trackInfoShoutcast = "";
    	}
    	// Artist, album and year are emptied so onPrepareDialog hides those sections for streams.
    	trackInfoArtist = "";
    	trackInfoAlbum = "";
    	trackInfoYear = "";
    	trackInfoDescription = item.getDescription();
    }
    
    void showTrackInfo(AudioItem item, LoadedTrack track) {
    	// Clears the lookup state first, so a later save records no pending lookup, then posts
    	// PlayItemTask2 with the item and the result to the UI thread.
    	currentLoader = null;
        pendingItem = null;
        if (handler != null) {
        	handler.post(new PlayItemTask2(this, item, track));
        }
    }
    
    /**
     * @category Playlist modes
     */
    
    void updateShuffleIndicator(PlayOrder playlistMode) {
        // Any mode other than SHUFFLE shows the off icon.
        ImageView image = (ImageView)findViewById(R.id.indicator_shuffle);
        
        if (image != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().
                    	getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    image.setImageDrawable(getResources().
                    	getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    image.setImageDrawable(getResources().
                    	getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }
    
    private void setPlaylistMode(final PlayOrder mode, final String message) {
        if (playlist != null) {
            // The local playlist is reshuffled each time SHUFFLE is chosen.
            playlist.setPlayOrder(mode);
            if (mode == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist cp;
        if (audioService != null) {
        	cp = audioService.getPlaylist();
        }
        else {
        	cp = null;
        }
        // The service's playlist gets the same order; it is reshuffled only when
        // cp.hasSameOrder(playlist) is false, or when there is no local playlist to compare with.
        if (cp != null) {
        	cp.setPlayOrder(mode);
            if (mode == PlayOrder.SHUFFLE) {
            	if (playlist != null) {
            		if (! cp.hasSameOrder(playlist)) {
            			cp.shuffle();
            		}
            	}
            	else {
            		cp.shuffle();
            	}
            }
        }
        
    	updateShuffleIndicator(mode);
        
        // The mode's enum name is stored in the shared AudioActivity preferences, where
        // getPlaylistMode reads it back.
        final SharedPreferences preferences = getSharedPreferences(
        	"com.fenviren.teloletmusik.AudioActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        
        // Callers pass null to change the mode without a toast, as the options menu does.
        if ((message != null) && 
        	(message.length() > 0)) {
        	showToast(message);
        }
    }
    
    /**
     * @category Repeat
     */
    
    void updateRepeatIndicator(final RepeatMode repeatMode) {
        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
        
        if (image != null) {
            switch (repeatMode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                	image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                	break;
            }
        }
    }
    
    private void setRepeatMode(RepeatMode rm, final String message) {
    	// Repeat mode goes to the service and the local playlist independently; either may be
    	// absent.
    	if (audioService != null) {
			audioService.setRepeatMode(rm);
		}
		if (playlist != null) {
		    playlist.setRepeatMode(rm);
		}
        updateRepeatIndicator(rm);
    
        final SharedPreferences preferences = getSharedPreferences("com.fenviren.teloletmusik.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by enum name for getRepeatMode to read back.
                editor.putString("REPEAT_MODE", rm.name());
                editor.commit();
            }
        }
        
        if ((message != null) && (message.length() > 0)) {
        	showToast(message);
        }
    }
    
    void updatePlayPauseButtons(boolean play) {
    	// A playing flag counts only when the service is on this playlist; otherwise the play
    	// button shows. When both buttons exist, exactly one is visible after this call.
    	play = play && isPlayingCurrentPlaylist();
        
    	if (playButton == null) {
    	    playButton = (ImageButton)findViewById(R.id.play);
    	}
    	if (playButton != null) {
	        if (play) {
	            playButton.setVisibility(View.GONE);
	        }
	        else {
	            playButton.setVisibility(View.VISIBLE);
	        }
    	}

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
	        if (play) {
	            pauseButton.setVisibility(View.VISIBLE);
	        }
	        else {
	            pauseButton.setVisibility(View.GONE);
	        }
        }
    }

    /**
     * @category Utility Methods
     */
    
    boolean isCached(final String uri) {
    	// True only with the cache service bound, a non-empty URI and a file at the service's
    	// cache path for that URI.
    	return (audioCacheService != null) && (uri != null) && (uri.length() > 0) &&
    		new File(audioCacheService.getPath(uri)).exists();
    }
    
    boolean isNewPageHtml(final String html) {
    	boolean result;
        // A null argument never counts as new; any other text counts when it differs from
        // lastPageHtml, including when lastPageHtml is null.
        if (html != null) {
            result = (!html.equals(lastPageHtml));
        }
        else {
            result = false;
        }
        return result;
    }

    void playTrack(int trackIndex) {
    	if (playlist != null) {    	
	        // The cursor moves first, so the highlighted row and the service's start point agree.
	        playlist.setCurrentIndex(trackIndex);
	    }
        // The item comes from the list adapter at trackIndex; nothing is sent when it is null or
        // no service is bound.
        AudioItem item = (AudioItem)getListAdapter().getItem(trackIndex);
        if ((item != null) && (audioService != null)) {
            Intent intent;
            audioService.setPlaylist(playlist);
            audioService.refreshPlaylist();
            audioService.setPendingPlay(false);
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenviren.teloletmusik.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes updateSeekBar fetch the new now-playing text.
            trackTitleView = null;
            
            // Bind if not yet bound; otherwise refresh the seek bar
            
            if (bound == false) {  
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE); 
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Redraws the list rows, after the cache service connects or disconnects.
     */
    void updateUi() {
        BaseAdapter adapter = (BaseAdapter)getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * @category UI update
     */
    
    private void showToast(final String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(final String time) {
        // Looks the view up on first use and caches it; does nothing if the layout has no such
        // view.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    final void setCurrentTime(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
    
    final void expandPlaylist() {
    	Intent intent = 
    		new Intent("com.fenviren.teloletmusik.Audio144535.PlaylistManager.action.EXPAND", null, 
    			getApplicationContext(), Audio144535_PlaylistManager.class);
		// The folder name doubles as the playlist name.
		String folder = "Audio144535/playlist_607654_417767_144535";
		// Built without tracks; the manager fills it from the resource arrays sent below, and it
		// is handed over through a static setter before the intent starts the service.
		Playlist sp = 
			new PlaylistExpander(this).setName(folder).
				setType(PlaylistType.AUTOMATIC).
				setPlayOrder(getPlaylistMode()).
				setRepeatMode(getRepeatMode()).
				setOwner(getClass().getName()).
				build();
		if (sp != null) {
			Audio144535_PlaylistManager.setCurrentPlaylist(sp);
			
			intent.putExtra("com.fenviren.teloletmusik.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Audio144535_track_files);
			intent.putExtra("com.fenviren.teloletmusik.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Audio144535_track_titles);
			intent.putExtra("com.fenviren.teloletmusik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Audio144535_track_descriptions);
			intent.putExtra("com.fenviren.teloletmusik.PlaylistManager.extra.TRACK_TYPES_RES_ID",	
				R.array.Audio144535_track_types);
			intent.putExtra("com.fenviren.teloletmusik.PlaylistManager.extra.FILENAME", "Audio144535_playlist.json");
			// SAVE_AFTER_EXPANDING is sent with the same JSON file name that loadPlaylist and
			// savePlaylist use.
			intent.putExtra("com.fenviren.teloletmusik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// The spinner stays until the manager's result is handled.
			showProgressIndicator();
		}
		else {
			// If no playlist could be built, the list is shown with whatever playlist it already
			// has.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListView(getListView());
		}
	}
    
    /**
     * @category UI Update
     */
    
    final void setTrackTitle(final String title) {
    	// statusText is updated even if the view is missing, so the title survives recreation
    	// through onSaveInstanceState.
    	statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    
    /**
     * @category Persistence
     */
    final RepeatMode getRepeatMode() {
    	RepeatMode result = null;
    	// Reads the enum name saved by setRepeatMode, defaulting to OFF when nothing is stored.
    	SharedPreferences preferences = getSharedPreferences("com.fenviren.teloletmusik.AudioActivity", Context.MODE_PRIVATE);
    	
	    if (preferences != null) {
	    	result = RepeatMode.valueOf(
	    		preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	    }       
        if (result == null) {
        	if (playlist != null) {
                result = playlist.getRepeatMode();
        	}
        	else if (audioService != null) {
        		result = audioService.getRepeatMode();
            }
        	else  { 
        		result = RepeatMode.OFF;
        	}
        } 
        return result;
    }
    
    final PlayOrder getPlaylistMode() {
        PlayOrder result = null;
        // The same for play order, defaulting to SEQUENTIAL, with names saved by setPlaylistMode.
        SharedPreferences preferences = getSharedPreferences("com.fenviren.teloletmusik.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            result = PlayOrder.valueOf(
            	preferences.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.getPlayOrder();
            } 
            else if (audioService != null) {
                    result = audioService.getPlayOrder();
            }
            else {
                result = PlayOrder.SEQUENTIAL;
            }
        }
        return result;
    }
    
    private void savePlaybackState() {
    	// Records the first visible row and its top offset. Example: row 12 scrolled 30 pixels up
    	// gives listIndex 12 and listTop -30, which setSelectionFromTop restores.
    	int index = getListView().getFirstVisiblePosition();
    	View view = getListView().getChildAt(0);
    	int top = (view == null) ? 0 : view.getTop();
 
    	SharedPreferences preferences = getPreferences(0);
    	if (preferences != null) {
    		SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null) {
    			editor.putInt("listIndex", index);
    			editor.putInt("listTop", top);
        
    			// Playback state and current track are saved only when a playlist exists; the
    			// scroll values are saved regardless.
    			if (playlist != null) {
    				editor.putString("playerState", playlist.getPlaybackState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
    		}
    	}
    }
    
    /**
     * @category Audio Service
     */
    
    final boolean isPlayingCurrentPlaylist() {
        // Compares sources, not play state, so it is also true while the service is paused or
        // stopped on this playlist.
        return ((audioService != null) && (playlist != null) && 
        	(playlist.hasSameSource(audioService.getPlaylist())));
    }
    
    /**
     * @category Telephony
     */
    
   private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE means the device
        // has no voice radio.
        return ((manager == null) ? true : 
        	(manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}
   
   /**
    * @category Social Networking
    */
   
   private Intent createShareIntent() {
   	String info = "";
    
    // A prepared service supplies the now-playing text, unless it is empty or the no-track
    // placeholder, plus the stream URI for remote items.
    if (audioService != null && audioService.isPrepared()) {
    	String title = audioService.getNowPlayingText();
    	if ((title != null) &&
    		(title.length() > 0) && 
    		(! title.equals(getString(R.string.no_track)))) {
    		info = getString(R.string.listening_to, title);
    	}
    	AudioItem ai = audioService.getCurrentItem();
    	if ((ai != null) && (ai.isRemote())) { // Append the stream address
    		if (info.length() > 0) {
    			info += " ";
    		}
    		info += ai.getUri();                    			
    	}
    }
    else {
    	// Otherwise the playlist's current item is described, provided its current index is not
    	// -1.
    	if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
    		info = describeTrack(playlist.getCurrentItem());
        }
    }
    // The result always has text: the display name is the last fallback.
    if (info.length() == 0) {
    	info = getString(R.string.listening_to, 
    			ActionBarHelper.getDisplayName(this, themeId));
    }
    Intent result = new Intent(Intent.ACTION_SEND);
    result.setType("text/plain");
    result.putExtra(Intent.EXTRA_TEXT, info);  
    
    return result;
   }
    
    /**
     * @category Action Bar
     */
    
    private void showProgressIndicator() {
    	// If the menu is not built yet, the request is kept in showProgressOnReady and applied by
    	// onCreateOptionsMenu.
    	if (refreshItem != null) {
    		refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
    		showProgressOnReady = false;
    	}
    	else {
    		showProgressOnReady = true;
    	}
    }

    final void hideProgressIndicator() {
    	if (refreshItem != null) {
    		// Removes the spinner and any deferred request for one.
    		refreshItem.setActionView(null);
    	}
    	showProgressOnReady = false;
    }

    final void updateSeekBar() {
        // The seek bar is looked up afresh on each call, since onStop drops the reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Enabled only when the service is on this playlist; otherwise the bar is disabled and
            // its values are left as they were.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The seek bar uses the service's duration and position values directly, and
                    // TimeFormatter turns the same values into text; -1 from either shows 0:00.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) { 
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
            
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.formatTime(duration));
                    }
                    else {
                    	setTotalTime("0:00");
                    }
                    
                    if (audioService.isPlaying()) {          
                        // While playing, progressUpdater is posted to run one second later.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new SeekBarListener2 is attached on each update, and the play and pause
                // buttons follow the service's playing state.
                seekBar.setOnSeekBarChangeListener(new SeekBarListener2(this));
                updatePlayPauseButtons(audioService.isPlaying());        
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    final void savePlaylist() {
    	Intent intent = 
    		new Intent("com.fenviren.teloletmusik.Audio144535.PlaylistManager.action.SAVE", 
    			null, this, Audio144535_PlaylistManager.class);
        intent.putExtra("com.fenviren.teloletmusik.PlaylistManager.extra.FILENAME", "Audio144535_playlist.json");
    	// The playlist is handed over through a static setter before SAVE is sent, for the manager
    	// to write to the JSON file.
    	Audio144535_PlaylistManager.setCurrentPlaylist(playlist);
    	startService(intent);
    }
    
}
