/*
 * Each test runs one script over all eight managers in MANAGERS, with Manager binding each
 * manager's differently named statics. Commands go straight to the IntentService's onStartCommand
 * with a rising start id. Answers come back as broadcasts caught by one receiver registered in
 * setUp for every manager's answer actions, and await idles the main looper until the wanted one
 * arrives. The field service holds the manager under test and is replaced by start, while every
 * controller is kept so tearDown can destroy them all. base, the address ReplacementServer.start
 * returns, begins the expected remote URIs and the slow playlist.
 */
package com.fenviren.teloletmusik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;

import com.fenviren.teloletmusik.stubs.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The eight playlist managers through their own intents, as the host runs them: onStartCommand on
 * the main thread, the work on the service's thread, the answers as broadcasts on the main looper.
 * They expand the arrays of Audio144533, whose playlist entry is an M3U on the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /** A manager with the statics its screen calls: the playlist setter and getter, the status, busy loading. */
    private static final class Manager {
        /**
         * The service class to build, which also gives the action and broadcast prefix.
         */
        final Class<? extends IntentService> type;
        final String prefix;
        final Consumer<Playlist> setPlaylist;
        final Supplier<Playlist> playlist;
        /**
         * Reads the manager's cache status for a context. busy is true while that manager is still
         * working.
         */
        final Function<ContextWrapper, CacheError> status;
        final Predicate<ContextWrapper> busy;

        Manager(Class<? extends IntentService> type, Consumer<Playlist> setPlaylist, Supplier<Playlist> playlist,
                Function<ContextWrapper, CacheError> status, Predicate<ContextWrapper> busy) {
            this.type = type;
            // Audio144533_PlaylistManager gives
            // com.fenviren.teloletmusik.Audio144533.PlaylistManager. Actions then read
            // prefix.action.EXPAND and answers prefix.broadcast.PLAYLIST_LOADED.
            this.prefix = "com.fenviren.teloletmusik." + type.getSimpleName().replace("_", ".");
            this.setPlaylist = setPlaylist;
            this.playlist = playlist;
            this.status = status;
            this.busy = busy;
        }
    }

    /**
     * The managers name the same operations differently, such as setPlaylist or setCurrentPlaylist
     * and getStatus or readStatus, so each is bound here once by method reference.
     */
    private static final Manager[] MANAGERS = {
        new Manager(Audio144533_PlaylistManager.class, Audio144533_PlaylistManager::setPlaylist,
                Audio144533_PlaylistManager::getPlaylist, Audio144533_PlaylistManager::getStatus, Audio144533_PlaylistManager::isLoadingOrExpanding),
        new Manager(Audio144535_PlaylistManager.class, Audio144535_PlaylistManager::setCurrentPlaylist,
                Audio144535_PlaylistManager::getCurrentPlaylist, Audio144535_PlaylistManager::readStatus, Audio144535_PlaylistManager::isBusyLoading),
        new Manager(Audio144537_PlaylistManager.class, Audio144537_PlaylistManager::setCurrentPlaylist,
                Audio144537_PlaylistManager::getCurrentPlaylist, Audio144537_PlaylistManager::readStatus, Audio144537_PlaylistManager::isBusyLoading),
        new Manager(Audio144538_PlaylistManager.class, Audio144538_PlaylistManager::setCurrentPlaylist,
                Audio144538_PlaylistManager::getCurrentPlaylist, Audio144538_PlaylistManager::readStatus, Audio144538_PlaylistManager::isLoadingOrExpanding),
        new Manager(Audio144540_PlaylistManager.class, Audio144540_PlaylistManager::setCurrentPlaylist,
                Audio144540_PlaylistManager::getCurrentPlaylist, Audio144540_PlaylistManager::readStatus, Audio144540_PlaylistManager::isLoadingOrExpanding),
        new Manager(Audio144541_PlaylistManager.class, Audio144541_PlaylistManager::setCurrentPlaylist,
                Audio144541_PlaylistManager::getCurrentPlaylist, Audio144541_PlaylistManager::readStatus, Audio144541_PlaylistManager::isLoading),
        new Manager(Audio144543_PlaylistManager.class, Audio144543_PlaylistManager::setCurrentPlaylist,
                Audio144543_PlaylistManager::getCurrentPlaylist, Audio144543_PlaylistManager::readStatus, Audio144543_PlaylistManager::isLoading),
        new Manager(Audio144545_PlaylistManager.class, Audio144545_PlaylistManager::setCurrentPlaylist,
                Audio144545_PlaylistManager::getCurrentPlaylist, Audio144545_PlaylistManager::readStatus, Audio144545_PlaylistManager::isLoadingOrExpanding),
    };
    /**
     * Extras share one prefix across all managers, unlike actions and broadcasts.
     */
    private static final String EXTRA = "com.fenviren.teloletmusik.PlaylistManager.extra.";
    /**
     * One day in milliseconds, 86,400,000. It is the LOAD age limit, which a file set two days
     * back exceeds.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The receiver adds to this list, and the code that walks it holds the list's lock, as a
     * synchronized list needs for iteration.
     */
    private final List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());
    private final List<ServiceController<? extends IntentService>> controllers = new ArrayList<ServiceController<? extends IntentService>>();
    private String base;
    private IntentService service;
    /**
     * Rises across the whole test, so each command gets a new start id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        base = ReplacementServer.start();
        IntentFilter filter = new IntentFilter();
        // An intent matches a filter only if the filter holds all of its categories, so broadcasts
        // carrying the default category still get through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (Manager manager : MANAGERS) {
            for (String answer : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                // Five answers for each of eight managers: forty actions on one filter.
                filter.addAction(manager.prefix + ".broadcast." + answer);
            }
        }
        // Every answer from every manager lands in received, so tests clear it before a command
        // and search it by action.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends IntentService> controller : controllers) {
            controller.destroy();
        }
    }

    @Test
    public void expandSavesAndLoadsTheRemotePlaylistsTracksAndTellsMissingAndStaleFiles() throws Exception {
        Resources resources = app.getResources();
        String[] files = resources.getStringArray(R.array.Audio144533_track_files);
        String[] titles = resources.getStringArray(R.array.Audio144533_track_titles);
        String[] types = resources.getStringArray(R.array.Audio144533_track_types);
        List<String> expected = new ArrayList<String>();
        for (int i = 0; i < files.length; i++) {
            // A playlist entry is replaced in place by the two tracks of the served M3U. Every
            // other entry keeps its position as the upper-cased type, the title and the file, the
            // form describe prints.
            if ("playlist".equals(types[i])) {
                expected.add("REMOTE Remote Telolet " + base + "/files/remote_track.ogg");
                expected.add("REMOTE Server Session " + base + "/files/session.ogg");
            } else {
                expected.add(types[i].toUpperCase(Locale.US) + " " + titles[i] + " " + files[i]);
            }
        }
        for (Manager manager : MANAGERS) {
            start(manager);
            // One file per manager, so no manager loads what another one saved.
            String filename = manager.type.getSimpleName() + ".json";
            // The prefix goes in for both arguments, and the expanded playlist must keep it as its
            // id.
            manager.setPlaylist.accept(new PlaylistExpander(manager.prefix, manager.prefix).build());

            // Saving is asked for on the same command. EXPANDED comes first and SAVED later, so
            // SAVED is awaited without clearing, since it may already have arrived.
            send(manager, expand(manager).putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true),
                    "PLAYLIST_EXPANDED");
            Playlist expanded = manager.playlist.get();
            assertEquals(manager.prefix, expanded.getId());
            assertEquals(manager.prefix, expected, describe(expanded));
            await(manager, "PLAYLIST_SAVED");
            assertEquals(CacheError.SAVED, manager.status.apply(app));
            assertFalse(manager.busy.test(app));

            // Emptied so the playlist that follows can only come from the saved file.
            manager.setPlaylist.accept(null);
            send(manager, load(manager, filename), "PLAYLIST_LOADED");
            // The loaded playlist is compared with matches, since it is rebuilt from the file
            // rather than being the object that was saved.
            assertTrue(manager.playlist.get().matches(expanded));
            assertEquals(CacheError.FRESH, manager.status.apply(app));

            File file = app.getFileStreamPath(filename);
            // Two days back is older than the one-day limit on LOAD, so the file is refused as
            // STALE. setLastModified reports failure, hence the assert.
            assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * DAY));
            assertEquals("STALE", send(manager, load(manager, filename), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
            assertEquals(CacheError.STALE, manager.status.apply(app));
            assertTrue(file.delete());
            // With the file gone, the same LOAD must report NOT_FOUND.
            assertEquals("NOT_FOUND", send(manager, load(manager, filename), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
            assertEquals(CacheError.NOT_FOUND, manager.status.apply(app));
        }
    }

    /** The CANCEL comes while the service's thread reads a slowly served M3U. */
    @Test
    public void cancelEndsAnExpansionMidway() throws Exception {
        for (Manager manager : MANAGERS) {
            start(manager);
            List<AudioItem> slow = Collections.singletonList(new AudioItem(base + "/slow/slow_playlist.m3u", "Slow",
                    "", AudioItemType.PLAYLIST, null, null, null));
            Playlist playlist = new Playlist(manager.prefix, manager.prefix, null, PlaylistType.AUTOMATIC, slow,
                    PlayOrder.SEQUENTIAL, RepeatMode.OFF);
            manager.setPlaylist.accept(playlist);
            long started = System.currentTimeMillis();
            // Started without waiting, since this expansion's answer must never come.
            service.onStartCommand(expand(manager), 0, ++startId);
            // The worker thread sets this status, so seeing it here shows the expansion has begun.
            while (manager.status.apply(app) != CacheError.EXPANDING) {
                Thread.sleep(10);
            }
            assertTrue(manager.busy.test(app));
            // By now the thread is partway through reading the slow M3U.
            Thread.sleep(300);

            // The cancel must take effect while the expansion still runs: the whole exchange has
            // to end within 2000 ms of the start.
            Intent error = send(manager, new Intent(manager.prefix + ".action.CANCEL"), "ERROR");
            assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
            assertTrue("ended before the whole playlist came", System.currentTimeMillis() - started < 2000);
            assertEquals(CacheError.CANCELLED_EXPANDING, manager.status.apply(app));
            assertFalse(manager.busy.test(app));
            // Cancelling leaves the very playlist object set before, not a partial expansion.
            assertSame(playlist, manager.playlist.get());
            assertNull(find(manager, "PLAYLIST_EXPANDED"));
        }
    }

    /** An EXPAND behind a CANCEL is answered as cancelled, once; an empty LOAD then marks the end. */
    @Test
    public void expandAfterACancelIsReportedCancelledOnce() throws Exception {
        for (Manager manager : MANAGERS) {
            start(manager);
            manager.setPlaylist.accept(new PlaylistExpander(manager.prefix, manager.prefix).build());
            // Cleared before the three commands, so every answer they produce is counted.
            received.clear();
            service.onStartCommand(new Intent(manager.prefix + ".action.CANCEL"), 0, ++startId);
            service.onStartCommand(expand(manager), 0, ++startId);
            // This LOAD carries no file name. Its answer arrives after the earlier commands are
            // handled, so it marks the point by which all answers are in.
            service.onStartCommand(new Intent(manager.prefix + ".action.LOAD"), 0, ++startId);
            List<String> errors = new ArrayList<String>();
            // Up to 1000 passes of 10 ms. The list is rebuilt from the STATUS extra of every
            // broadcast on each pass and stops growing once ERROR_LOADING is seen.
            for (int tries = 0; tries < 1000 && !errors.contains("ERROR_LOADING"); tries++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
                errors.clear();
                synchronized (received) {
                    for (Intent intent : received) {
                        errors.add(intent.getStringExtra(EXTRA + "STATUS"));
                    }
                }
            }
            // Exactly two answers: CANCEL itself sends none, the EXPAND behind it one cancelled
            // answer, and the LOAD the last.
            assertEquals(manager.prefix, Arrays.asList("CANCELLED_EXPANDING", "ERROR_LOADING"), errors);
        }
    }

    private void start(Manager manager) {
        // create runs only onCreate. The controller is kept so tearDown can destroy this service
        // after the test.
        ServiceController<? extends IntentService> controller = Robolectric.buildService(manager.type).create();
        controllers.add(controller);
        service = controller.get();
    }

    private static Intent expand(Manager manager) {
        // The four parallel arrays go by resource id. Without FILENAME and SAVE_AFTER_EXPANDING
        // nothing is saved.
        return new Intent(manager.prefix + ".action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio144533_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio144533_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio144533_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio144533_track_types);
    }

    private static Intent load(Manager manager, String filename) {
        // Allows files up to one DAY old.
        return new Intent(manager.prefix + ".action.LOAD").putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY);
    }

    /** Starts the manager with command and waits for its answer. */
    private Intent send(Manager manager, Intent command, String answer) throws Exception {
        // Clearing first stops an older answer with the same action from being taken for this one.
        received.clear();
        service.onStartCommand(command, 0, ++startId);
        return await(manager, answer);
    }

    private static List<String> describe(Playlist playlist) {
        List<String> tracks = new ArrayList<String>();
        for (AudioItem item : playlist.getTracks()) {
            // Same form as the expected lines: type, title and URI, joined by spaces.
            tracks.add(item.getType() + " " + item.getTitle() + " " + item.getUri());
        }
        return tracks;
    }

    private Intent find(Manager manager, String answer) {
        synchronized (received) {
            // Returns the first answer with that action, or null when none has come.
            for (Intent intent : received) {
                if ((manager.prefix + ".broadcast." + answer).equals(intent.getAction())) {
                    return intent;
                }
            }
        }
        return null;
    }

    /** Runs the main looper until the manager answers. */
    private Intent await(Manager manager, String answer) throws Exception {
        for (int tries = 0; tries < 1000; tries++) {
            // Broadcasts sent from the worker thread wait on the main looper, so idling it
            // delivers them to the receiver before the search. Failure comes after about 10 s of
            // tries.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = find(manager, answer);
            if (intent != null) {
                return intent;
            }
            Thread.sleep(10);
        }
        throw new AssertionError(manager.prefix + " did not answer " + answer);
    }
}
