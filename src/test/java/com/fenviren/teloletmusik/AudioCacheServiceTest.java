/*
 * Exercises the offline cache by sending AudioCacheService its download, save, load and cancel
 * commands directly and waiting for the broadcasts it sends back. setUp records every cache and
 * FileDownloader broadcast in received and creates the service; await then pumps the main looper
 * and hands each service the cache starts to a single instance of that class until the awaited
 * action has been recorded. Those helper instances are destroyed after each test.
 */
package com.fenviren.teloletmusik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The offline cache through AudioCacheService's intents, with the replacement server's files.
 * The services it starts run as the host runs them: IntentServices on their own threads, the
 * broadcasts on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<Intent>();
    /**
     * One instance per service class name, created on first start and reused for every later
     * command.
     */
    private final Map<String, Service> started = new HashMap<String, Service>();
    /**
     * Rising start id given to each command await delivers.
     */
    private int startId;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        base = ReplacementServer.start();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The filter takes the six cache and downloader actions; every match is kept in received,
        // which await scans.
        for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED, FileDownloader.BROADCAST_CANCELLED}) {
            filter.addAction(action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        for (Service helper : started.values()) {
            helper.onDestroy();
        }
    }

    @Test
    public void cacheSurvivesSaveAndLoadInANewInstance() throws Exception {
        String uri = base + "/files/remote_track.ogg";
        service.onStartCommand(command(AudioCacheService.ACTION_DOWNLOAD, uri), 0, 1);
        await(AudioCacheService.BROADCAST_DOWNLOADED);
        // The path is kept to prove the new instance maps the URI to the same file.
        String path = service.getPath(uri);

        // Save goes in as the second command with start id 2; the service is destroyed only after
        // SAVED, and the new instance loads the same file name.
        service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "test_cache.dat"), 0, 2);
        await(AudioCacheService.BROADCAST_SAVED);
        controller.destroy();
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "test_cache.dat"), 0, 1);
        await(AudioCacheService.BROADCAST_LOADED);
        assertTrue(next.isCached(uri));
        assertEquals(path, next.getPath(uri));
    }

    @Test
    public void htmlReplyIsRefused() throws Exception {
        // An HTML reply must end in ERROR and not cached, with no file left at the path getPath
        // still gives for the URI.
        String uri = base + "/files/page.html";
        service.onStartCommand(command(AudioCacheService.ACTION_DOWNLOAD, uri), 0, 1);
        await(AudioCacheService.BROADCAST_ERROR);
        assertEquals(CacheState.ERROR, service.getStatus(uri));
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getPath(uri)).exists());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        // Cancelling only after DOWNLOADING means a transfer is under way; the slow path keeps it
        // running until then.
        String uri = base + "/slow/remote_track.ogg";
        service.onStartCommand(command(AudioCacheService.ACTION_DOWNLOAD, uri), 0, 1);
        await(AudioCacheService.BROADCAST_DOWNLOADING);
        service.cancelDownload(uri);
        await(FileDownloader.BROADCAST_CANCELLED);
        assertEquals(CacheState.CANCELLED, service.getStatus(uri));
        assertFalse(new File(service.getPath(uri)).exists());
    }

    private static Intent command(String action, String uri) {
        return new Intent(action).putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
    }

    /** Runs the main looper and the services the cache starts until action is broadcast. */
    private Intent await(String action) throws Exception {
        // At most 1000 rounds with a 10 ms sleep each, so roughly ten seconds of waiting before
        // failing with "no" and the action.
        for (int tries = 0; tries < 1000; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Every intent the cache started is delivered before received is scanned; each service
            // class is created once by name and given the next start id.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                String name = intent.getComponent().getClassName();
                if (!started.containsKey(name)) {
                    started.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get());
                }
                started.get(name).onStartCommand(intent, 0, ++startId);
            }
            // received is never cleared, so an action broadcast earlier in the same test still
            // matches.
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action);
    }
}
