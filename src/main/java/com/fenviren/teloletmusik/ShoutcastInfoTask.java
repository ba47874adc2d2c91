/*
 * On the background thread it fetches /7.html from the stream's scheme, host and port, strips the
 * markup and parses the comma fields into a LoadedTrack. On the main thread, onPostExecute reports
 * any error code and then always delivers the track. The error field stays 0 on success and is
 * written only before onPostExecute reads it.
 */
package com.fenviren.teloletmusik;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.os.AsyncTask;

/**
 * Reads a live stream's status from its Shoutcast v1 status page, scheme://host:port/7.html:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 * inside the page's markup. A page that can't be read gives LoadedTrack.empty() after onError.
 */
final class ShoutcastInfoTask extends AsyncTask<String, Void, LoadedTrack>
        implements TrackLoadTask {

    /** The status page could not be fetched. */
    static final int ERROR_NO_PAGE = -1;
    /** The page is not a Shoutcast status page. */
    static final int ERROR_BAD_PAGE = -3;

    final AudioLoadListener listener;
    private String uri;
    private int error;

    ShoutcastInfoTask(AudioLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadedTrack doInBackground(String... uris) {
        uri = uris[0];
        String page;
        try {
            URL stream = new URL(uri);
            // The stream's path and query are dropped; when the uri has no port, getPort gives -1
            // and URL uses the scheme's default.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // Shoutcast v1 servers send the page to browsers only, and the stream to others.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Any answer other than 200 counts as no page and yields the empty track.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_NO_PAGE;
                    return LoadedTrack.empty();
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int count; (count = in.read(buffer)) != -1;) {
                    bytes.write(buffer, 0, count);
                }
                page = bytes.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // A malformed uri or a network failure also ends here as ERROR_NO_PAGE.
            error = ERROR_NO_PAGE;
            return LoadedTrack.empty();
        }
        // The song title is the last field and may itself hold commas.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            return new LoadedTrack(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]),
                    Integer.parseInt(fields[2]), Integer.parseInt(fields[3]),
                    Integer.parseInt(fields[4]), Integer.parseInt(fields[5]), fields[6]);
        } catch (RuntimeException e) {
            // Fewer than seven fields throw ArrayIndexOutOfBoundsException and a non-number throws
            // NumberFormatException; both are RuntimeExceptions that map to ERROR_BAD_PAGE.
            error = ERROR_BAD_PAGE;
            return LoadedTrack.empty();
        }
    }

    @Override
    protected void onPostExecute(LoadedTrack track) {
        // onError comes before onTrackLoaded, so the listener learns the code before it gets the
        // empty track.
        if (error != 0) {
            listener.onError(uri, error);
        }
        listener.onTrackLoaded(track);
    }
}
