/*
 * Shows a playlist of audio tracks in a list and drives playback, offline copies, ringtone setting
 * and track info from it. Playback goes through AudioService: the activity binds to it in onStart
 * and sends play, pause, stop, next and previous requests as intents through startService. Offline
 * copies go to AudioCacheService, either through its bound instance or through intents when it is
 * not bound. Saved and expanded playlists come from Audio144533_PlaylistManager, whose answers
 * arrive as broadcasts to receivers registered in onStart and unregistered in onStop. The shared
 * state is the playlist field, the two service references (either may be null, so the code checks
 * them before use), and the track-info fields that survive rotation through the instance bundle.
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
import android.content.res.AssetManager;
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
 * The activity is its own click listener for the play, pause, previous and next buttons and for
 * the shuffle and repeat indicator boxes; onCreate wires all of them to onClick.
 */
public class Audio144533 extends SherlockListActivity implements View.OnClickListener {

    /**
     * The same name is given to PlaylistExpander in onCreate and in expandPlaylist, so a static
     * playlist and an expanded one are built under one name.
     */
    private static final String PLAYLIST_NAME = "Audio144533/playlist_607654_417767_144533";
    /**
     * The one file name used by loadPlaylist, savePlaylist and expandPlaylist, so a load reads
     * what the last save or expansion wrote.
     */
    private static final String SAVED_PLAYLIST_FILENAME = "Audio144533_playlist.json";
    private static boolean debug = true;
    /**
     * Static, so every instance of the activity shares one helper; onCreate asks it whether the
     * action bar should use home-as-up for the "list" screen.
     */
    private static HomeAsUpHelper sStyler = new HomeAsUpHelper();
    // A coleção de itens que está a ser mostrada na lista.
    Playlist playlist;
    // Tarefa que obtém a info track.
    TrackLoadTask infoTask;
    // Último html que falhou; a info track só volta a ser pedida se for diferente.
    volatile String lastBadHtml;
    // Item cuja info track está a ser obtida.
    AudioItem pendingItem;
    // Se a caixa de diálogo de info track está a ser mostrada.
    boolean showingTrackInfo;
    // Handler para pôr tarefas na thread de UI.
    private final Handler handler = new Handler();
    // Deslocamento entre as posições da lista e os índices da playlist.
    private int listOffset;
    /**
     * Set to true in onRetainNonConfigurationInstance and cleared again in every onPause.
     */
    private boolean retainingInstance;
    // Guardar a interface da lista de musicas
    private Parcelable listState;
    // Mostrar animação de actualização
    private MenuItem refreshItem;
    /**
     * Holds a progress request that arrived before the refresh menu item existed;
     * onCreateOptionsMenu honours it, and it is saved in the bundle so the spinner comes back
     * after rotation.
     */
    private boolean refreshPending;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is true only
     * for an expandable playlist.
     */
    private boolean needRefreshAction;
    // Define se a playlist pode ser expandida
    private boolean playlistExpandable;
    // Tema escolhido pelo utilizador
    int themeId = -1;
    // tipo de fluxo
    private StreamType streamType = StreamType.STREAM;
    // ligado a serviço
    boolean serviceBound = false;
    // Já foi pedida a ligação ao serviço.
    private boolean bindRequested = false;
    // Cached settings.
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    boolean blinkVisible = false;
    /**
     * Screen rotation read from the default display at the end of onCreate; it stays -1 if no
     * display is returned.
     */
    private int lastRotation = -1;

    // Trata das ligações ao serviço de audio
    private ServiceConnection audioConnection = new PlaybackServiceConnection(this);

    // Trata das ligações ao serviço de caching de áudio.
    private ServiceConnection cacheConnection = new CacheServiceConnection(this);

    // Recebe broadcasts de SetRingtoneService.
    private Audio144533SetRingtoneReceiver ringtoneReceiver;
    // Trata dos broadcasts de estado do leitor de audio
    private Audio144533AudioServiceReceiver audioServiceReceiver;
    // Recebe broadcasts de Audio144533_PlaylistManager.
    private Audio144533PlaylistManagerReceiver playlistManagerReceiver;
    // Recebe broadcasts de AudioCacheService.
    private Audio144533AudioCacheServiceReceiver cacheReceiver;
    // Faz piscar o tempo actual enquanto o leitor está em pausa.
    ProgressUpdater progressUpdater = new ProgressUpdater(new ButtonBlinkTask(this));

    /**
     * Cancelled and dropped in onStop, so a list refresh does not outlive the visible activity.
     */
    ListRefreshTask listTask;
    // A vista com a caixa de diálogo de info track
    private View trackInfoView;
    // Última posição do scroller da caixa de diálogo de info track.
    int trackInfoScrollY;
    /**
     * Together with the five fields below, holds the text of the track-info dialog. fillTrackInfo
     * writes them, onPrepareDialog(2) shows them, and the instance bundle carries them across
     * rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Bound playback service; null until the connection delivers it and set back to null in
     * onDestroy, so callers check it before use.
     */
    AudioService audioService;
    /**
     * Bound cache service. When it is null, download and delete requests go to AudioCacheService
     * as intents instead, and cancel and reset work only partly or not at all.
     */
    AudioCacheService cacheService;
    /**
     * Read in onStart to avoid a second bind; onStop unbinds and clears it.
     */
    boolean cacheServiceBound;
    // Começar a tocar a primeira faixa quando a lista for carregada.
    boolean playOnLoad;
    // A seek bar com a posição de leitura.
    SeekBar seekBar;
    // Tarefa que actualiza a seekBar.
    Runnable progressTask = new ProgressUpdateTask(this);
    /**
     * These views are looked up lazily with findViewById the first time a setter needs them.
     * onStop clears trackTitleView and seekBar so they are looked up again after a restart.
     */
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageView albumArtView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Texto de estado mostrado como título da faixa.
    String statusText;
    /**
     * A single Toast is created once and reused by showToast, so a quick series of mode changes
     * replaces the text instead of queueing several toasts.
     */
    private Toast toast = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onBackPressed() {
        // The tracker is told about the back press before the default handling closes the
        // activity.
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Handles the transport buttons and the mode indicators. Play, pause and stop do nothing
        // while the service is unbound. Previous and next fall back to moving through the local
        // playlist when the service is not playing a playlist from the same source.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed to the service and refreshed before the play intent
                    // is sent, so the service plays this activity's list at the index sent with
                    // the intent.
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();
                    Intent playService = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // With no playlist the index falls back to 0, the first track.
                    int idx = playlist != null ? playlist.getCurrentIndex() : 0;
                    playService.putExtra("com.fenviren.teloletmusik.extra.TRACK_INDEX", idx);
                    // Same player type value as the bind intent in onStart.
                    playService.putExtra("com.fenviren.teloletmusik.extra.PLAYER_TYPE", 0);
                    startService(playService);
                }
            } else
                if (id == R.id.pause) {
                // Pede ao serviço para pôr a leitura em pausa.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else
                if (id == R.id.stop) {
                // If the audio service is bound, go there to stop it.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else
                if (id == R.id.prev) {
                // When the service is playing a playlist of the same source, it must move to the
                // previous track itself. Otherwise only the local current index moves, and the
                // adapter is notified so the highlighted row follows.
                if (hasServicePlayingPlaylist()) {
                    // Pede ao serviço a faixa anterior.
                    Intent previousService = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(previousService);
                } else {
                    if (playlist != null) {
                        // For example, current index 4 becomes the previous entry chosen by the
                        // playlist, and the list redraws to mark it.
                        playlist.moveToPrevious();
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else
                if (id == R.id.next) {
                if (hasServicePlayingPlaylist()) {
                    // Pede ao serviço a faixa seguinte.
                    Intent nextService = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(nextService);
                } else {
                    if (playlist != null) {
                        // The MANUAL reason tells the playlist the advance was asked for by the
                        // user rather than by the end of a track.
                        playlist.moveToNext(AdvanceReason.MANUAL);
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else
                if (id == R.id.indicator_shuffle_box) {
                // Any order other than SEQUENTIAL toggles back to SEQUENTIAL, so the box works as
                // a two-state switch.
                if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
                    setShuffleMode(PlayOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlayOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else
                if (id == R.id.indicator_repeat_box) {
                // Each click cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and a toast
                // names the new mode.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected( android.view.MenuItem item ) {
        // The menu item id carries the raw list position set in onCreateContextMenu, and the group
        // id says which action was picked. An id of -1 marks an item not built there, so it goes
        // straight to the superclass.
        boolean itemHandled = true;
        int position = item.getItemId(); // the list position is stored as the item id
        if( position == -1 ) {
            itemHandled = super.onContextItemSelected( item );
            return itemHandled;
        }
        // The offset turns a list row into a playlist index. With an offset of 0, row 5 is index
        // 5.
        position += listOffset;
        int groupId = item.getGroupId();
        switch (groupId) {
        case 1:
            // The cached setting is checked again here, so a disabled action does nothing even if
            // its entry was already on the menu.
            if (ringtoneEnabled) {
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (notificationEnabled) {
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (alarmEnabled) {
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
            }
            break;

        case 4:
            // Share
            if (shareEnabled) {
                AudioItem selectedItem = null;
                Intent intent = null;
                if (playlist != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // formatNowPlaying returns an empty string when the item has neither title
                        // nor uri, and then the generic listening text with the app display name
                        // is shared instead.
                        String text = formatNowPlaying( selectedItem );
                        if( text.length() == 0 )
                            text = getString( R.string.listening_to, ActionBarHelper.getDisplayName( Audio144533.this, themeId ) );
                        intent = new Intent( android.content.Intent.ACTION_SEND );
                        intent.setType( "text/plain" );
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        intent = null;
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
            // Get track info.
            if (playlist != null) {
                AudioItem theItem = playlist.getItem(position);
                if (theItem != null) {
                    // Show progress message that is cancelable.
                    pendingItem = theItem;
                    showDialog(3);
                }
            }
            break;

        case 11:
            // download
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                    // Only items that can be downloaded and are not live streams are fetched. The
                    // bound service is called directly, passing true where the background variant
                    // passes false, which matches the AUTOPLAY extra sent on the intent path.
                    if (selectedItem.isDownloadable() && !selectedItem.getType().isLive()) {
                        if (cacheService != null) {
                            cacheService.download(selectedItem.getUri(), false, true);
                        } else {
                            Intent loadIntent = new Intent("com.fenviren.teloletmusik.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            loadIntent.putExtra("com.fenviren.teloletmusik.extra.FROM_URI", selectedItem.getUri());
                            loadIntent.putExtra("com.fenviren.teloletmusik.extra.AUTOPLAY", true);
                            startService(loadIntent);
                        }
                    }
                }
            }
            break;

        case 12:
            // download in background
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                    if (selectedItem.isDownloadable() && !selectedItem.getType().isLive()) {
                        if (cacheService != null) {
                            // Same as the foreground download, but the offline copy is not played
                            // when it arrives.
                            cacheService.download(selectedItem.getUri(), false, false);
                        } else {
                            Intent loadIntent = new Intent("com.fenviren.teloletmusik.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            loadIntent.putExtra("com.fenviren.teloletmusik.extra.FROM_URI", selectedItem.getUri());
                            loadIntent.putExtra("com.fenviren.teloletmusik.extra.AUTOPLAY", false);
                            startService(loadIntent);
                        }
                    }
                }
            }
            break;

        case 13:
            // cancel download
            if (playlist != null && cacheService != null) {
                AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                    cacheService.cancelDownload(selectedItem.getUri());
                }
            }
            break;

        case 14:
            // Groups 14 and 15 both start playback of the chosen row.
            playTrack(position);
            break;

        case 15:
            playTrack(position);
            break;

        case 16:
            // Pause
            if (audioService != null && playlist != null && 
            playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.refreshPlaylist();
                audioService.setPendingPlay(false);
                Intent pauseService = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(pauseService);
            }
            break;

        case 17:
            // Stop
            if (audioService != null && playlist != null && 
            playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.refreshPlaylist();
                audioService.setPendingPlay(false);
                Intent stopService = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(stopService);
            }
            break;

        case 18:
            // Reset
            if (audioService != null && playlist != null) {
                // currentQueue is true when the row is the track the service holds. In that case
                // playback seeks to 0 and the stored position is also reset. Otherwise only the
                // cache service's stored position is cleared. The adapter redraws only when one of
                // these happened, so any progress shown on the row updates.
                boolean currentQueue = (playlist.hasSameSource(audioService.getPlaylist()) && 
                playlist.isCurrentIndex(position));
                if (currentQueue) {
                    audioService.refreshPlaylist();
                    audioService.setPendingPlay(false);
                    audioService.seekTo(0);
                    // Persistir a reposição.
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(position),
                                0);
                    }
                } else if (cacheService != null) {
                    cacheService.setProgress(playlist.getItemUri(position), 0);
                }
                // agora forçar notificação da mudança.
                if (currentQueue || cacheService != null) {
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        case 19:
            // Delete track from cache.
            if (playlist != null) {
                AudioItem theItem = playlist.getItem(position);
                if (theItem != null) {
                    if (cacheService != null) {
                        // With the cache service bound, the copy is deleted directly; the intent
                        // below sends the same request to the service when it is not bound.
                        cacheService.deleteItem(theItem.getUri());
                    } else {
                        // Sem ligação ao serviço de cache, o pedido é enviado por intent.
                        Intent deleteIntent = new Intent("com.fenviren.teloletmusik.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        deleteIntent.putExtra("com.fenviren.teloletmusik.extra.FROM_URI",
                                theItem.getUri());
                        startService(deleteIntent);
                    }
                }
            }
            break;

        default:
            // Groups without a case here, such as those the superclass adds, are left to the
            // default handling.
            itemHandled = super.onContextItemSelected( item );

        }
        return itemHandled;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup runs in a fixed order. The content view and the inflated controls come first,
        // because the button lookups below need them. Then the theme and action bar, the context
        // menu, state restored from the bundle, the playlist, volume keys, the tracker, and the
        // starting rotation.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With -1 as the inflated id, the inflated controls keep the id from their own layout.
            viewStub.setInflatedId(-1);
            View musicControls = viewStub.inflate();

            if (musicControls == null) {
                viewStub.setVisibility(View.GONE);
            } else {
                // Set the track title color.
                TextView trackTitle = (TextView)(musicControls.findViewById(R.id.track_title));
                if (trackTitle != null) {
                    // parseColor throws IllegalArgumentException for a string it cannot parse; the
                    // title then keeps its layout colour.
                    try {
                        trackTitle.setTextColor(android.graphics.Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // Do nothing.
                    }
                }
            }
        }

        // The lookup is skipped if the field is already set; updatePlayPauseButtons uses the same
        // lazy pattern.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Set the on-click listeners for the shuffle indicator and repeat indicator.
        View indicatorBox = findViewById(R.id.indicator_shuffle_box);
        if (indicatorBox != null) {
            indicatorBox.setOnClickListener(this);
        }

        indicatorBox = findViewById(R.id.indicator_repeat_box);
        if (indicatorBox != null) {
            indicatorBox.setOnClickListener(this);
        }

        // Get the theme identifier.
        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeId( this );
        }

        // Customize action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.configure(actionBar, false, sStyler.shouldUseHomeAsUp( this, "list" ) );
            ActionBarHelper.applyTheme(this, actionBar, themeId);
        }

        // Set the contextual menu for the list.
        ListView listView = getListView();
        // Long-pressing a row now calls onCreateContextMenu, whose entries are handled in
        // onContextItemSelected.
        registerForContextMenu(listView);

        // escurecer um pouco a imagem
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(0x7f333333);
        }

        // Se está a ser obtida ou mostrada a info track
        boolean gettingMetadata = false;
        // These keys must match the ones written in onSaveInstanceState exactly. A key that is
        // missing reads as false, null or 0, which gives a fresh state.
        if (savedInstanceState != null) {
            // Determina se está a mostrar info track na rotação do ecrã
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A visible info dialog or an unfinished info fetch both count as getting metadata.
            // Either one lifts the age limit on the saved playlist below, so the item being
            // described is still in the list.
            gettingMetadata = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Restore the item whose track info is being fetched.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingMetadata = true;
            }

            // Restore track info dialog fields.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Get the status text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // setTrackTitle also stores the text back into statusText, so it is saved again at
                // the next rotation.
                setTrackTitle(statusText);
            }

            // Get the flag for refresh progress.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // Get the flag for the refresh action.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Get whether the playlist is expandable.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        playOnLoad = false;

        // inicializa a fila de audio se não tiver sido criada ainda
        if (!Audio144533_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio144533_track_types, R.array.Audio144533_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Carrega a playlist guardada; aceita qualquer idade se estiver a ser mostrada
                // ou obtida a info track.
                long maxAge = ((showingTrackInfo ||
                gettingMetadata) ? 0L : 24 * 60 * 60 * 1000L);
                loadPlaylist(maxAge);
            } else {
                // A playlist that cannot be expanded is built straight from the four resource
                // arrays, with the stored shuffle and repeat modes, and shown at once without
                // going through the manager.
                playlist = (new PlaylistExpander(this)).setName( PLAYLIST_NAME ).setTrackResources( this, 
                        R.array.Audio144533_track_files, 
                        R.array.Audio144533_track_titles, 
                        R.array.Audio144533_track_descriptions, 
                        R.array.Audio144533_track_types ).setType( PlaylistType.AUTOMATIC ).setPlayOrder(getShuffleMode()).setRepeatMode( getRepeatMode()).setOwner( getClass().getName() ).build();
                updateListAdapter( listView );
            }
        } else {
            // After a rotation these flags come from the bundle. Only a fresh start computes them
            // again while the manager is busy.
            if (savedInstanceState == null ) {
                playlistExpandable =  Playlist.isExpandable(this, R.array.Audio144533_track_types, R.array.Audio144533_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Se a playlist está a ser expandida, mostra o progresso.
            if (Audio144533_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Let the user choose what volume key controls.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        ActivityTracker.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));

        // Theme music controls.
        ActionBarHelper.applyTheme(this, getSupportActionBar(), themeId);

        // Get the initial rotation of the screen.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu( ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo ) {
        super.onCreateContextMenu( menu, view, menuInfo );

        // The cast assumes the menu belongs to an AdapterView such as the list registered in
        // onCreate. Every entry stores the raw row as its item id and its action as its group id,
        // so onContextItemSelected adds the offset exactly once.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int position = info.position;
        position += listOffset;

        // Get the playlist item.
        AudioItem selectedItem = null;
        // An invalid index adds no entries at all, so the menu is not shown for rows outside the
        // playlist.
        if (playlist != null && playlist.isValidIndex(position)) {
            selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle( selectedItem.getTitle() );
                menu.add( 6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            // The ringtone entry needs telephony. Notification and alarm sounds depend only on
            // their settings.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled ) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
            // A remote file can be kept as an offline copy.
            if (selectedItem != null && selectedItem.isDownloadable()) {
                menu.add(11, info.position, 0, R.string.audio_context_menu_download);
                menu.add(12, info.position, 0, R.string.audio_context_menu_download_in_background);
                menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(18, info.position, 0, R.string.audio_context_menu_reset_position);
                menu.add(19, info.position, 0, R.string.audio_context_menu_delete_from_cache);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Dialog ids match showDialog(3) in onContextItemSelected and are also prepared in
        // onPrepareDialog. As managed dialogs, each is created once and then reused, while
        // onPrepareDialog runs before every showing.
        switch (id) {

        case ActionBarHelper.DIALOG_ABOUT:
            // Mostrar caixa de diálogo about.
            dialog = AboutDialogs.createAboutDialog( this );
            break;

        case 2:
            // Caixa de diálogo de info track.
            LayoutInflater factory = LayoutInflater.from(this);
            // The inflated view is kept in a field so onPrepareDialog can fill its fields each
            // time the dialog is shown.
            trackInfoView = factory.inflate( R.layout.audio_track_info, null );
            dialog = new AlertDialog.Builder( this ).setTitle( R.string.track_info_dialog_title ).setView( trackInfoView ).setPositiveButton(android.R.string.ok, new DialogClickListener(this)).setOnCancelListener( new CancelDialogListener(this)).create();
            break;

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog is handled by TaskCancelListener, which receives this
            // activity.
            progressDialog.setOnCancelListener( new TaskCancelListener(this));
            dialog = progressDialog;
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share provider gets its own history file and an intent built from what is playing
        // when the menu is created. Choosing the share item later builds a new intent.
        if (shareMenuEnabled) {
            // Obter item partilhar
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider)shareItem.getActionProvider();
                if (actionProvider != null) {
                    // Set the share history filename.
                    actionProvider.setShareHistoryFileName("share_history.xml");

                    actionProvider.setShareIntent(buildShareIntent());
                }
            }
        } else {
            menu.removeItem( R.id.share );
        }

        inflater.inflate(R.menu.default_options_menu, menu);
        // The refresh item is kept so progress can be shown on it. A progress request that arrived
        // earlier is shown now, because showRefreshProgress only works once refreshItem is set.
        if (needRefreshAction) {
            // Get the refresh item.
            refreshItem = menu.findItem( R.id.refresh );

            // Get whether progress should be shown.
            if (refreshPending) {
                showRefreshProgress();
            }
        } else {
            // A playlist é estática.
            refreshItem = null;
            menu.removeItem( R.id.refresh);
        }

        return super.onCreateOptionsMenu( menu );
    }

    @Override
    protected void onDestroy() {
        // The tracker is told before the superclass finishes destroying the activity.
        ActivityTracker.onDestroy(this);
        super.onDestroy();

        // Cancel any pending info task.
        if (infoTask != null) {
            // Cancelling with true may interrupt the fetch, and dropping the reference keeps a
            // late result from being linked to this instance.
            infoTask.cancel(true);
            infoTask = null;
        }

        // Clean up.
        pendingItem = null;
        audioService = null;
        // Clearing both drawables lets the images go when the activity is destroyed.
        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    @Override
    protected void onListItemClick( ListView listView, View view, int position, long id ) {
        // A list row becomes a playlist index through the offset; negative results are ignored,
        // and the click still reaches the superclass.
        int trackIndex = position + listOffset;
        if ( trackIndex >= 0 ) {
            playTrack( trackIndex );
        }
        super.onListItemClick( listView, view, position, id );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // The shuffle cases leave itemHandled false, so after changing the mode they still go
        // through ActionBarHelper and the superclass below.
        boolean itemHandled = false;
        boolean helperHandled = false;
        switch (item.getItemId()) {
        case R.id.stop:
            // If the audio service is bound, go there to stop it.
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
            itemHandled = true;
            break;

        // The scroll position is saved first because updateListAdapter restores it from the same
        // preferences once the expanded playlist arrives.
        case R.id.refresh:
            // Save the list position so we scroll to it again once it's loaded.
            saveListPosition();

            // Force download of new playlist.
            expandPlaylist();

            itemHandled = true;
            break;

        case R.id.share:
            startActivity(buildShareIntent());
            itemHandled = true;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode( PlayOrder.SHUFFLE, null );
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode( PlayOrder.SEQUENTIAL, null );
            break;

        // The repeat items count as handled only when a playlist exists; otherwise they fall
        // through to the helper and the superclass.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                itemHandled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                itemHandled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                itemHandled = true;
            }
            break;

        case R.id.goto_current_track:
            if (playlist != null) {
                AudioService currentService = audioService;
                // Scrolls to the track the service plays or holds paused from this playlist.
                if (currentService != null && hasServicePlayingPlaylist() && !currentService.isStopped()) {
                    getListView().setSelection(currentService.getPlaylist().getCurrentIndex() - listOffset);
                    itemHandled = true;
                    break;
                }
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            itemHandled = true;
            break;

        }

        // If the item hasn't been handled, see if the super class can handle it.
        if (!itemHandled) {

            // trata do tema
            if (ActionBarHelper.handleOptionsItem( this, item)) {
                helperHandled = true;
            }

            if (!helperHandled) {
                itemHandled = super.onOptionsItemSelected( item );
            } else {
                itemHandled = true;
            }
        }

        return itemHandled;
    }

    @Override
    protected void onPause() {
        ActivityTracker.onPause(this);
        super.onPause();

        // Guarda a posição actual da lista dos itens de áudio.
        saveListPosition();

        // Clear the flag for retaining non-configuration instance.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        super.onPrepareDialog( id, dialog);

        // Prepare the dialog box.
        if (id == 2) {
            // Dialog 2 is filled only while showingTrackInfo is set. Each section (artist, album,
            // year, shoutcast, description) hides its heading, divider line and text when its
            // value is null or empty, and shows all three otherwise.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    // Set the title.
                    TextView descView = (TextView)(trackInfoView.findViewById(R.id.title_text));
                    if (descView != null) {
                        // A missing or empty title shows the track_has_no_title string instead of
                        // a blank line.
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            descView.setText(getString(R.string.track_has_no_title));
                        } else {
                            descView.setText(trackInfoTitle);
                        }
                    }

                    // Preenche o artista.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    descView = (TextView)(trackInfoView.findViewById(R.id.artist_text));
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (descView != null) {
                            descView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descView != null) {
                            descView.setText(trackInfoArtist);
                            descView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Preenche o album.
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    descView = (TextView)(trackInfoView.findViewById(R.id.album_text));
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (descView != null) {
                            descView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descView != null) {
                            descView.setText(trackInfoAlbum);
                            descView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Preenche o ano.
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    descView = (TextView)(trackInfoView.findViewById(R.id.year_text));
                    if (trackInfoYear == null ||
                            trackInfoYear.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (descView != null) {
                            descView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descView != null) {
                            descView.setText(trackInfoYear);
                            descView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Preenche a info shoutcast.
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    descView = (TextView)(trackInfoView.findViewById(R.id.shoutcast_text));
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (descView != null) {
                            descView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descView != null) {
                            descView.setText(trackInfoShoutcast);
                            descView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Preenche a descrição.

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    descView = (TextView)(trackInfoView.findViewById(R.id.description_text));
                    if (trackInfoDescription == null ||
                            trackInfoDescription.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (descView != null) {
                            descView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descView != null) {
                            descView.setText(trackInfoDescription);
                            descView.setVisibility(View.VISIBLE);
                            // Scrolling is posted to the scroller rather than done now, because
                            // the text has only just been set and the view is not laid out yet;
                            // ScrollToTask receives this activity and the scroller.
                            ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                scroller.post(new ScrollToTask(this, scroller));
                            }
                        }
                    }
                }
            }
        } else
            if (id == 3) {
            // Inicia a tarefa que obtém a info track do item pendente.
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                // For a live stream, a uri equal to the last one that failed is not fetched again;
                // the empty info is posted straight away, so the dialog shows only the title and
                // description.
                if (pendingItem.getType().isLive()) {
                    if (hasNewUri(pendingItem.getUri())) {
                        this.pendingItem = pendingItem;

                        // Obtém a info do stream.
                        TrackLoadHandler sourceCallback = new TrackLoadHandler(this,
                                pendingItem);
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(sourceCallback);
                        infoTask = shoutcastTask;

                        String[] request = { pendingItem.getUri() };
                        // The shoutcast task gets the stream uri, and its result goes to
                        // TrackLoadHandler with the pending item.
                        shoutcastTask.execute(request);
                    } else {
                        postTrackInfo( pendingItem, LoadedTrack.empty() );
                    }
                } else {
                    this.pendingItem = pendingItem;
                    ShowInfoCallback loadCallback = new ShowInfoCallback(this, pendingItem);
                    if (pendingItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask( loadCallback );
                        infoTask = task;

                        try {
                            String uri = pendingItem.getUri();

                            // O ficheiro está na pasta da playlist dentro dos assets.
                            String assetPath = uri;
                            // An asset is opened relative to the playlist folder when there is
                            // one. For example, folder "songs" and uri "a.mp3" give "songs/a.mp3";
                            // with a null or empty folder the uri is used as it stands.
                            String playlistPath = (playlist != null) ? playlist.getFolder() : null;
                            if (playlistPath != null && !"".equals(playlistPath)) {
                                assetPath = playlistPath + "/" + uri;
                            }

                            AssetManager assetManager = getAssets();
                            AssetFileDescriptor afd = assetManager.openFd(assetPath);
                            task.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task and pending item are dropped
                            // and ShowInfoTask is posted with the saved item, so the UI thread
                            // still gets an answer.
                            e.printStackTrace();
                            // there was an error
                            this.infoTask = null;
                            this.pendingItem = null;
                            if (handler != null) {
                                handler.post( new ShowInfoTask(this, pendingItem));
                            }
                        }
                    } else {
                        // Items that are neither live nor assets are described by RemoteInfoTask,
                        // which gets the item uri.
                        RemoteInfoTask task = new RemoteInfoTask( loadCallback );
                        infoTask = task;

                        String[] request = { pendingItem.getUri() };
                        task.execute(request);
                    }
                }
            } else {
                // With no pending item, for example after it was cleared, an error toast is posted
                // instead of a fetch.
                if (handler != null) handler.post( new ErrorToastTask( this ));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        // Before each showing, the shuffle and repeat submenu items matching the stored modes are
        // checked, so the menu follows changes made through the indicator boxes too.
        MenuItem item = menu.findItem( R.id.shuffle_mode );
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                PlayOrder shuffleMode = getShuffleMode();
                int id = (shuffleMode == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = subMenu.findItem( id );
                if (item != null) {
                    item.setChecked( true );
                }
            }
        }

        item = menu.findItem( R.id.repeat_mode );
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                // OFF is the starting value, so the off item is checked if the switch matches no
                // case.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked( true );
                }
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Recarregar a playlist conforme o estado do gestor de playlists.
        if (playlistExpandable) {
            ActivityTracker.onRestart();
            CacheError status = Audio144533_PlaylistManager.getStatus(this);
            if (status == CacheError.EXPANDED) {
                expandPlaylist();
            } else if (status == CacheError.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );
        // The list state is held until onResume, when the list view exists again.
        listState = savedInstanceState.getParcelable( "listState" );
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Definir o estado da lista.
        if (listState != null) {
            // Applied once and then cleared, so a later resume does not jump back to an old scroll
            // position.
            getListView().onRestoreInstanceState( listState );
            listState = null;
        }
        ActivityTracker.onResume( this );
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the activity is going through a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState(outState);

        // Salva o estado da lista.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        // Guarda o item cuja info track ainda está a ser obtida.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem );
        }

        // Guarda se é mostrada a info track na rotação de ecrã.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the info dialog is showing and its view exists.
        // Otherwise the key is absent and onCreate reads 0.
        if(showingTrackInfo)
        {
            if(trackInfoView != null)
            {
                View scroller = trackInfoView.findViewById(R.id.scrollview);
                if (scroller != null) {
                    trackInfoScrollY = scroller.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // Guarda os campos da caixa de diálogo de info track.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum",  trackInfoAlbum );
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Guarda o estado de flag para refresh progress.
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);

        // Guarda o estado para o refresh action.
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Guarda também se a playlist pode ser expandida.
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Texto de estado.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart( this );

        // The action bar is themed again on each start, after the theme was read in onCreate.
        ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);

        // Get the preferred stream type.
        streamType = PodcastPreferences.getStreamType( this );

        // Liga ao serviço de leitura.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // Establish a connection with the service.
            Intent audioIntent = new Intent("com.fenviren.teloletmusik.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            audioIntent.putExtra("com.fenviren.teloletmusik.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Liga ao serviço de cache; CacheServiceConnection sets cacheServiceBound.
        if (!cacheServiceBound) {
            // The cache service is bound each start until its flag is set; onStop unbinds and
            // clears it.
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Criar receptor de broadcasts de AudioCacheService: an offline copy asked for with
        // AUTOPLAY is played once it is there.
        if (cacheReceiver == null) {
            // Each receiver is created and registered only while its field is null. onStop
            // unregisters and nulls them, so a start after a stop registers each one exactly once.
            IntentFilter intentFilter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
            intentFilter.addAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new Audio144533AudioCacheServiceReceiver();
            cacheReceiver.activity = this;
            registerReceiver(cacheReceiver, intentFilter);
        }

        // criar receptor de broadcasts para estado do audio
        if (audioServiceReceiver == null) {
            // These five actions are the service's state, now-playing text, position, track and
            // error broadcasts, all sent to one receiver.
            IntentFilter intentFilter = new IntentFilter("com.fenviren.teloletmusik.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenviren.teloletmusik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenviren.teloletmusik.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenviren.teloletmusik.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenviren.teloletmusik.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio144533AudioServiceReceiver( this );
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Criar receptor de broadcasts de SetRingtoneService
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenviren.teloletmusik.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenviren.teloletmusik.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio144533SetRingtoneReceiver( this );
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Criar o broadcast receiver do gestor de playlists.
        if (playlistManagerReceiver == null) {
            // The manager answers load, save and expand requests with one of these broadcasts; its
            // receiver is where the playlist field gets replaced after loadPlaylist or
            // expandPlaylist.
            IntentFilter intentFilter = new IntentFilter("com.fenviren.teloletmusik.Audio144533.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenviren.teloletmusik.Audio144533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenviren.teloletmusik.Audio144533.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenviren.teloletmusik.Audio144533.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenviren.teloletmusik.Audio144533.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio144533PlaylistManagerReceiver( this );
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The seek bar and buttons are drawn from whatever service is bound at this point, and are
        // disabled until it plays this playlist.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Salva a última playlist.
        if (playlistExpandable && !Audio144533_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        if (listTask != null) {
            listTask.cancel(true);
            listTask = null;
        }

        // Desliga do serviço de audio.
        if (serviceBound) {
            // Both flags are reset after unbinding so onStart binds again and a second unbind is
            // never attempted.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Desliga do serviço de cache.
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Destruir broadcast receiver para audio serviço.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Destruir broadcast receiver para ringtone service.
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Destruir o broadcast receiver do gestor de playlists.
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // As vistas voltam a ser procuradas quando forem precisas.
        trackTitleView = null;
        seekBar = null;

        // Removes the spinner and clears refreshPending, so a stopped activity does not show it
        // again when its menu is rebuilt.
        hideRefreshProgress();

        ActivityTracker.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Texto "a ouvir" de um item: título, detalhes entre parênteses e o uri se for remoto.
    private String formatNowPlaying(AudioItem item) {
        // Example: title "T", artist "A" and album "B" give "T (A, B)". A remote item then gets "
        // " plus its uri. With an empty title, only the uri is used, or "" if there is none. A
        // text that is not empty is wrapped in the listening_to string.
        String text;
        // A null item gives an empty string, which callers replace with the generic listening
        // text.
        if (item != null) {
            text = item.getTitle();
            if (text != null && text.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details are joined in the order artist, album, year, leaving out the empty ones.
                // For example, title "T" with only a year "Y" gives "T (Y)", and album "B" with
                // year "Y" gives "T (B, Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (item.isRemote()) {
                    // The title is never empty at this point, so the space is always added before
                    // the uri.
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.getUri();
                }
            } else {
                String uri = item.getUri();
                if (uri != null && uri.length() > 0) {
                    text = item.getUri();
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        // Only a text that is not empty is wrapped in listening_to, so callers can test the result
        // for length 0.
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    // Pede ao SetRingtoneService para usar a faixa como toque do tipo dado.
    private void setAsRingtone(int position, int type) {
        // Checks run in order: external storage must be mounted, a playlist must exist, the index
        // must be valid, live streams are refused, and a ringtone (type 1,
        // RingtoneManager.TYPE_RINGTONE) is refused on a device without telephony. Only then is
        // SetRingtoneService started with the item, the playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.getType().isLive()) {
                        // getRingtoneTypeName names the type in the message and throws for any
                        // type other than 1, 2 or 4.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenviren.teloletmusik.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fenviren.teloletmusik.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.fenviren.teloletmusik.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    // Carrega a playlist guardada se não for mais velha que maxAge.
    private void loadPlaylist(long maxAge) {
        // The playlist manager loads the saved file and answers with a broadcast. That broadcast
        // is handled by Audio144533PlaylistManagerReceiver.
        Intent intent = new Intent("com.fenviren.teloletmusik.Audio144533.PlaylistManager.action.LOAD", null, this,
                Audio144533_PlaylistManager.class);
        // The manager skips a saved file older than MAX_AGE_MILLISECS, which can then be handled
        // from its PLAYLIST_NOT_LOADED broadcast.
        intent.putExtra("com.fenviren.teloletmusik.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        intent.putExtra("com.fenviren.teloletmusik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    void updateListAdapter(ListView listView) {
        // The first call creates the adapter; later calls swap the playlist into the existing
        // adapter, so the list keeps its adapter object.
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio144533));
            } else {
                PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }
            // Repõe a posição guardada da lista.
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                int listTop = preferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            if (playOnLoad && playlist != null && audioService != null) {
                boolean isServicePlaylist = playlist.hasSameSource(audioService.getPlaylist());
                // && binds tighter than ||, so this plays track 0 when the service is stopped, or
                // when it is paused on a playlist of another source. A paused service on this same
                // playlist is left alone. playOnLoad is cleared only when both playlist and
                // service exist.
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrack(0);
                }
                playOnLoad = false;
            }
        }
    }

    // Preenche os campos da caixa de diálogo de info track.
    void fillTrackInfo(AudioItem item, LoadedTrack info) {
        // The shared empty LoadedTrack is compared by identity and is treated like null. The item
        // must not be null, because its title and description are always read.
        if (info != null && info != LoadedTrack.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                // A known song title is placed below the item title after two line separators, for
                // example "Station", a blank line, then "Song".
                trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }
            // Builds five lines: online or offline (any status other than 0 counts as online),
            // current and unique listeners, peak listeners, max listeners and bitrate.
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
        // Artist, album and year are always cleared, so onPrepareDialog hides those three sections
        // for track info from this path.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    void postTrackInfo(AudioItem item, LoadedTrack info) {
        // The task and pending item are cleared before the result is posted, so
        // onSaveInstanceState no longer stores the item once it has an answer.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            // PlayItemTask runs on the handler's thread with the item and the info.
            handler.post(new PlayItemTask(this, item, info));
        }
    }

    void updateShuffleIndicator(PlayOrder playOrder) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // Any order other than SHUFFLE shows the off icon.
            switch (playOrder) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            case SHUFFLE:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            }
        }
    }

    private void setShuffleMode(PlayOrder playOrder, String message) {
        if (playlist != null) {
            // The local playlist is reshuffled each time shuffle is turned on. The service
            // playlist is reshuffled only when no local playlist exists or its order differs from
            // the local one, so two lists already in the same order stay in step.
            playlist.setPlayOrder(playOrder);
            if (playOrder == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlayOrder(playOrder);
            if (playOrder == PlayOrder.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(playOrder);
        // The order is stored by enum name under PLAYLIST_MODE, which getShuffleMode reads back,
        // so the choice lasts across restarts.
        SharedPreferences sharedPreferences = getSharedPreferences("com.fenviren.teloletmusik.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }
        // Menu choices pass a null message and show no toast; the indicator box passes one.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // The three repeat states each have their own icon; any other value shows the off
            // icon.
            switch (repeatMode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            }
        }
    }

    private void setRepeatMode(RepeatMode repeatMode, String message) {
        // Service and local playlist both get the mode, then it is stored under REPEAT_MODE for
        // getRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.fenviren.teloletmusik.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Mostra o botão de pausa se o serviço está a tocar esta playlist, senão o de play.
    void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when playing and the service plays this playlist, so exactly one of
        // the two buttons is visible at a time.
        boolean showPause = playing && hasServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    boolean isCached(String uri) {
        // Cached means a file exists at the path the cache service gives for the uri; an unbound
        // service, a null uri or an empty uri all give false.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    boolean hasNewUri(String uri) {
        // Only a uri that is not null and differs from the last one that failed counts as new; a
        // null uri is never new.
        return uri != null && !uri.equals(lastBadHtml);
    }

    void playTrack(int position) {
        if (playlist != null) {
            // The local current index moves even when the service is unbound, so the list still
            // marks the row.
            playlist.setCurrentIndex(position);
        }
        // Nothing is sent unless the adapter has an item at this position and the service is
        // bound. The service gets the playlist and is refreshed, and pending play is cleared
        // before the play intent is sent with the index.
        if ((AudioItem) getListAdapter().getItem(position) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refreshPlaylist();
            audioService.setPendingPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenviren.teloletmusik.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the view makes updatePlaybackUi write the new now-playing title.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                // If the connection was lost, the same intent is used to bind again, and the UI
                // updates when the connection arrives instead of now.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    // Passa para o serviço a nova cópia da playlist, mantendo a faixa que está a tocar.
    void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist. If the service already holds
        // this activity's playlist, only the playback state is copied before the swap.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                if (!oldPlaylist.matches(playlist)) {
                    // A list of another source is not swapped in, so the service keeps playing
                    // what it has.
                    if (!oldPlaylist.hasSameSource(newPlaylist)) {
                        return;
                    }
                    // The old index is kept while it still points at the playing item. Otherwise
                    // the playing item is looked up in the new list, first as an item and then by
                    // uri. For example, old index 3 with the playing item now at 5 in the new list
                    // gives index 5.
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            index = newPlaylist.indexOf(nowPlaying);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(nowPlaying.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's current state, so the list marks whether it
                // is playing, paused or stopped.
                newPlaylist.setPlaybackState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refreshPlaylist();
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // Created once with empty text; later calls only replace the text and show it
                // again.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private String getRingtoneTypeName(int type) {
        String name;
        // The cases are RingtoneManager's TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM
        // (4); any other value throws IllegalArgumentException.
        switch (type) {
        case 1:
            name = getString(R.string.ringtone);
            break;
        case 2:
            name = getString(R.string.notification_sound);
            break;
        case 4:
            name = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private void setTotalTime(String time) {
        // Looked up on first use; the view may be missing from the layout, and then nothing is
        // shown.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    final void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    // Cria a playlist
    final void expandPlaylist() {
        // Construir o intent.
        Intent playlistIntent = new Intent("com.fenviren.teloletmusik.Audio144533.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio144533_PlaylistManager.class );

        Playlist newPlaylist = (new PlaylistExpander(this)).setName( PLAYLIST_NAME ).setType(PlaylistType.AUTOMATIC ).setPlayOrder(getShuffleMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
        if (newPlaylist != null) {
            Audio144533_PlaylistManager.setPlaylist(newPlaylist);
            playlistIntent.putExtra("com.fenviren.teloletmusik.PlaylistManager.extra.FILES_RES_ID", R.array.Audio144533_track_files);
            playlistIntent.putExtra("com.fenviren.teloletmusik.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio144533_track_titles);
            playlistIntent.putExtra("com.fenviren.teloletmusik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio144533_track_descriptions);
            playlistIntent.putExtra("com.fenviren.teloletmusik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio144533_track_types);
            playlistIntent.putExtra("com.fenviren.teloletmusik.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
            playlistIntent.putExtra("com.fenviren.teloletmusik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(playlistIntent);

            // Mostrar mensagem de progresso.
            showRefreshProgress();
        } else {
            // If no playlist could be built, the current one is shown again and the refresh does
            // not start.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    final void setTrackTitle(String title) {
        // Stored even when the view is missing, so the text is saved at rotation and restored in
        // onCreate.
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.fenviren.teloletmusik.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // The stored enum name is parsed with valueOf, with OFF's name when nothing is stored;
            // a stored name that is not a constant makes valueOf throw IllegalArgumentException.
            // The fallbacks below apply only when no preferences object is returned.
            repeatMode = RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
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

    final PlayOrder getShuffleMode() {
        PlayOrder playOrder = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.fenviren.teloletmusik.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // Works like getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the
            // key.
            playOrder = PlayOrder.valueOf(sharedPreferences.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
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

    private void saveListPosition() {
        // The pixel top of the first child is saved with the first visible row, so the list comes
        // back at the same offset and not just the same row; with no child the offset is 0.
        int firstVisiblePosition = getListView().getFirstVisiblePosition();
        View firstChild = getListView().getChildAt(0);
        int top = firstChild == null ? 0 : firstChild.getTop();
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisiblePosition);
                editor.putInt("listTop", top);
                // Playback state and current track are written only when a playlist exists.
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlaybackState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    // Se o serviço de audio está a tocar esta playlist.
    final boolean hasServicePlayingPlaylist() {
        // Uses hasSameSource, not identity, so a rebuilt or expanded copy of the playlist also counts.
        return audioService != null && playlist != null && playlist.hasSameSource(audioService.getPlaylist());
    }

    void showCurrentTime() {
        // Stops the paused-state blinking and leaves the time visible; it does nothing until
        // currentTimeView has been looked up.
        if (progressUpdater != null && currentTimeView != null) {
            progressUpdater.stopBlinking();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as telephony present, so only a known PHONE_TYPE_NONE
        // disables ringtone entries.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private Intent buildShareIntent() {
        String text = "";
        // Priority runs from the service's now-playing text, unless it is the no_track text, plus
        // the uri of a remote item; then the playlist's current item; then the generic text with
        // the app's display name. A prepared service with no usable text skips the playlist and
        // goes straight to the generic text.
        if (audioService != null && audioService.isPrepared()) {
            String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.isRemote()) {
                if (text.length() > 0) {
                    text = text + " ";
                }
                text = text + item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            text = formatNowPlaying(playlist.getCurrentItem());
        }
        String shareText = text.length() == 0
                ? getString(R.string.listening_to, ActionBarHelper.getDisplayName(this, themeId)) : text;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        return intent;
    }

    private void showRefreshProgress() {
        // With the item present, the spinner replaces its icon and the pending request is used up.
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        } else {
            // O item ainda não existe; mostra o progresso quando o menu for criado.
            refreshPending = true;
        }
    }

    void resetSeekBar() {
        if (seekBar == null) {
            // The seek bar returns to 0 and the time label reads 0:00, even when the seek bar is
            // missing.
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    final void hideRefreshProgress() {
        // The pending flag is cleared as well, so a menu built later does not show the spinner
        // again.
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        refreshPending = false;
    }

    final void updatePlaybackUi() {
        // The seek bar is looked up on each call because onStop clears it. It is enabled only
        // while the service plays a playlist of the same source.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && hasServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The maximum is the service duration and the progress is the position in the
                    // same units; a position of -1 shows 0 and 0:00, and a duration of -1 shows
                    // 0:00 as the total.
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
                    // The next progress update is scheduled for 1000 ms later only while playing,
                    // so a paused track does not keep the timer running.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTask, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on every call, replacing the one before.
                seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    final void savePlaylist() {
        Intent intent = new Intent("com.fenviren.teloletmusik.Audio144533.PlaylistManager.action.SAVE", null, this,
                Audio144533_PlaylistManager.class);
        intent.putExtra("com.fenviren.teloletmusik.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        // The manager takes the playlist through its static setter before the save intent is sent,
        // so the playlist must be set before startService.
        Audio144533_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    void startBlinking() {
        if (progressUpdater != null) {
            // Starts the blinking of the current time that showCurrentTime stops.
            progressUpdater.startBlinking();
        }
    }

    void updateModeIndicators() {
        // Both icons are drawn from the stored modes, the same values the options menu checks.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }
}
