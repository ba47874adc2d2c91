/*
 * On the AsyncTask background thread it points a MediaMetadataRetriever at the first uri with an
 * empty header map. On the main thread it hands the callback a TrackInfo, or null when reading
 * failed.
 */
package com.fenviren.teloletmusik;

import java.io.IOException;
import java.util.HashMap;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads the tags of a remote audio file, given its uri.
 */
final class RemoteInfoTask extends AsyncTask<String, Void, TrackInfo> implements TrackLoadTask {

    final InfoCallback2 callback;

    RemoteInfoTask(InfoCallback2 callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            // TrackInfo copies the tags out before the finally block releases the retriever.
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // A file the retriever can't reach or read has no tags: the callback gets null.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // AsyncTask skips onPostExecute after a successful cancel, so a cancelled task does not
        // call the callback.
        callback.onInfoLoaded(info);
    }
}
