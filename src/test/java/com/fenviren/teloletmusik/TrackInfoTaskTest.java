/*
 * Runs ShoutcastInfoTask against a localhost port with nothing listening and checks the callbacks,
 * which the test receives itself as the AudioLoadListener.
 */
package com.fenviren.teloletmusik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest implements AudioLoadListener {

    /**
     * Hold the values of the last callback; they stay null and 0 when a callback is never called.
     */
    private LoadedTrack track;
    private String errorUrl;
    private int error;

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

    @Test
    public void streamTaskWithNoStatusPageHandsTheEmptyResult() throws Exception {
        int port;
        // Port 0 takes a free port from the system; closing the socket at once leaves nothing
        // listening there when the task connects.
        try (ServerSocket nothing = new ServerSocket(0)) {
            port = nothing.getLocalPort();
        }
        String silent = "http://localhost:" + port + "/";
        finish(new ShoutcastInfoTask(this).execute(silent));
        // assertSame needs the very instance LoadedTrack.empty() returns, not an equal one.
        assertSame(LoadedTrack.empty(), track);
        assertEquals(silent, errorUrl);
        assertEquals(ShoutcastInfoTask.ERROR_NO_PAGE, error);
    }
}
