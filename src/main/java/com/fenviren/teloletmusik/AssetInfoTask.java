/*
 * Reads an asset track's tags on a background thread and hands the resulting TrackInfo, or null,
 * to the callback on the main thread.
 */
package com.fenviren.teloletmusik;

import java.io.IOException;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads the tags of a track in assets, given its opened AssetFileDescriptor, which it closes.
 */
final class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo>
        implements TrackLoadTask {

    final InfoCallback2 callback;

    AssetInfoTask(InfoCallback2 callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to this track's slice of the packaged file,
            // because the descriptor covers more than the track alone.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(),
                    files[0].getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // A file the retriever can't read has no tags: the callback gets null.
            return null;
        } finally {
            // Runs after the result is computed, on success or failure alike; an IOException from
            // closing is only logged and does not change the result.
            try {
                retriever.release();
                files[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // onPostExecute runs on the main thread, so the callback may update views directly.
        callback.onInfoLoaded(info);
    }
}
