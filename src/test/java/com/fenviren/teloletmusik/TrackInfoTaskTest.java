package com.fenviren.teloletmusik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.fenviren.teloletmusik.stubs.ReplacementServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest implements InfoCallback2, AudioLoadListener {

    private static final String ASSET = "Audio144533/playlist_607654_417767_144533/harbour_horn.ogg";

    private TrackInfo info;
    private LoadedTrack track;
    private String errorUrl;
    private int error;

    @Override
    public void onInfoLoaded(TrackInfo info) {
        this.info = info;
    }

    @Override
    public void onTrackLoaded(LoadedTrack track) {
        this.track = track;
    }

    @Override
    public void onError(String url, int error) {
        errorUrl = url;
        this.error = error;
    }

    /** Waits for the background work, then runs onPostExecute on the main looper. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertTags(String artist, String album, String year) {
        assertEquals(artist, info.getArtist());
        assertEquals(album, info.getAlbum());
        assertEquals(year, info.getYear());
    }

    @Test
    public void assetAndRemoteTasksHandTheFilesTags() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HostMetadata.addAsset(context, ASSET);
        finish(new AssetInfoTask(this).execute(context.getAssets().openFd(ASSET)));
        assertTags("Telolet Test Band", "Audio144533 Samples", "2013");

        String url = ReplacementServer.start() + "/files/remote_track.ogg";
        HostMetadata.addUrl(url);
        finish(new RemoteInfoTask(this).execute(url));
        assertTags("Fenviren Remote", "Server Sessions", "2014");
    }

    @Test
    public void streamTaskHandsTheStatusPageOrTheEmptyResult() throws Exception {
        String stream = ReplacementServer.start() + "/";
        URLConnection listener = new URL(stream).openConnection();
        try (InputStream audio = listener.getInputStream()) {
            audio.read();
            finish(new ShoutcastInfoTask(this).execute(stream));
        }
        assertEquals("Server Session", track.getSongTitle());
        assertEquals(1, track.getStreamStatus());
        assertTrue(track.getCurrentListeners() >= 1);
        assertTrue(track.getPeakListeners() >= track.getCurrentListeners());
        assertEquals(1, track.getUniqueListeners());
        assertEquals(32, track.getMaxListeners());
        assertEquals(Integer.parseInt(listener.getHeaderField("icy-br")), track.getBitrate());
        assertEquals(0, error);

        int port;
        try (ServerSocket nothing = new ServerSocket(0)) {
            port = nothing.getLocalPort();
        }
        String silent = "http://localhost:" + port + "/";
        finish(new ShoutcastInfoTask(this).execute(silent));
        assertSame(LoadedTrack.empty(), track);
        assertEquals(silent, errorUrl);
        assertEquals(ShoutcastInfoTask.ERROR_NO_PAGE, error);
    }
}
