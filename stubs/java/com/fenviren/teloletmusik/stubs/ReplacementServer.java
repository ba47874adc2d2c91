/*
 * Stand-in for the app's outside HTTP services: the web server of remote audio files and remote
 * playlist files, and the live stream (Shoutcast v1 style) with its status page /7.html.
 * It serves stubs/server/ on localhost, its port from the system property teloletmusik.server.port
 * (default 8089), at most teloletmusik.server.maxListeners (default 32) stream listeners.
 */
package com.fenviren.teloletmusik.stubs;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class ReplacementServer {

    static final File FILES = new File("stubs/server/files");
    static final File PLAYLISTS = new File("stubs/server/playlists");
    /** The file the live stream loops. */
    static final String STREAM_FILE = "session.ogg";

    private static String baseUrl;
    private static byte[] streamBytes;
    private static long streamMillis;
    private static int bitrate;
    private static String songTitle;
    private static int maxListeners;
    private static int currentListeners;
    private static int peakListeners;
    private static final Set<String> uniqueListeners = new HashSet<String>();

    /** Starts the server once per JVM and returns its base URL, e.g. http://localhost:8089. */
    public static synchronized String start() throws IOException {
        if (baseUrl != null) {
            return baseUrl;
        }
        int port = Integer.getInteger("teloletmusik.server.port", 8089);
        maxListeners = Integer.getInteger("teloletmusik.server.maxListeners", 32);
        streamBytes = Files.readAllBytes(new File(FILES, STREAM_FILE).toPath());
        ByteBuffer ogg = ByteBuffer.wrap(streamBytes).order(ByteOrder.LITTLE_ENDIAN);
        String text = new String(streamBytes, ISO_8859_1);
        // Identification header: sample rate; last page: granule position (samples so far).
        int rate = ogg.getInt(text.indexOf("\u0001vorbis") + 12);
        long samples = ogg.getLong(text.lastIndexOf("OggS") + 6);
        streamMillis = samples * 1000 / rate;
        bitrate = (int) (streamBytes.length * 8L * rate / samples / 1000);
        songTitle = vorbisTitle(ogg, text.indexOf("\u0003vorbis") + 7);
        try {
            HttpServer server = HttpServer.create(
                    new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", ReplacementServer::stream);
            server.createContext("/7.html", ReplacementServer::status);
            server.createContext("/files/", exchange -> file(exchange, FILES, false));
            server.createContext("/slow/", exchange -> file(exchange, FILES, true));
            server.createContext("/playlists/", exchange -> file(exchange, PLAYLISTS, false));
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        } catch (BindException alreadyServing) {
            // Robolectric loads this class once per sandbox: another copy serves this JVM already.
        }
        baseUrl = "http://localhost:" + port;
        return baseUrl;
    }

    /** The TITLE of the Vorbis comment packet starting at offset, or the stream file's name. */
    static String vorbisTitle(ByteBuffer ogg, int offset) {
        int at = offset + 4 + ogg.getInt(offset);
        int count = ogg.getInt(at);
        at += 4;
        for (int i = 0; i < count; i++) {
            int length = ogg.getInt(at);
            String comment = new String(ogg.array(), at + 4, length, UTF_8);
            if (comment.toUpperCase().startsWith("TITLE=")) {
                return comment.substring(6);
            }
            at += 4 + length;
        }
        return STREAM_FILE.substring(0, STREAM_FILE.lastIndexOf('.'));
    }

    /** The live stream: loops the stream file at its own pace while the client reads. */
    static void stream(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/")) {
            send(exchange, 404, "text/plain", "Not found".getBytes(UTF_8), false);
            return;
        }
        synchronized (ReplacementServer.class) {
            if (currentListeners >= maxListeners) {
                send(exchange, 503, "text/plain", "Server full".getBytes(UTF_8), false);
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", "Telolet Live");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            exchange.sendResponseHeaders(200, 0);
            // Tenths of a second of audio at a time, so a closed connection is noticed soon.
            int chunk = streamBytes.length / (int) Math.max(1, streamMillis / 100);
            for (int at = 0; ; at = (at + chunk) % streamBytes.length) {
                out.write(streamBytes, at, Math.min(chunk, streamBytes.length - at));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException listenerGone) {
            // The client closed the connection.
        } finally {
            synchronized (ReplacementServer.class) {
                currentListeners--;
            }
        }
    }

    /** The Shoutcast v1 status page, from the stream's present state. */
    static void status(HttpExchange exchange) throws IOException {
        String body;
        synchronized (ReplacementServer.class) {
            body = "<html><body>" + currentListeners + ",1," + peakListeners + "," + maxListeners
                    + "," + uniqueListeners.size() + "," + bitrate + "," + songTitle + "</body></html>";
        }
        send(exchange, 200, "text/html", body.getBytes(UTF_8), false);
    }

    /** A file of folder, at once or slowly; in a playlist (.m3u), ${base} becomes the base URL. */
    static void file(HttpExchange exchange, File folder, boolean slow) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.indexOf('/', 1) + 1);
        File file = new File(folder, name);
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(UTF_8), false);
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        if (name.endsWith(".m3u")) {
            body = new String(body, UTF_8).replace("${base}", baseUrl).getBytes(UTF_8);
        }
        send(exchange, 200, contentType(name), body, slow);
    }

    static String contentType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1);
        switch (extension) {
            case "ogg": return "audio/ogg";
            case "mp3": return "audio/mpeg";
            case "wav": return "audio/wav";
            case "html": return "text/html";
            case "m3u": return "audio/x-mpegurl";
            default: return "application/octet-stream";
        }
    }

    /** Answers with body, at once or slowly (128 bytes every tenth of a second, for cancel tests). */
    static void send(HttpExchange exchange, int code, String contentType, byte[] body, boolean slow)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length);
        int step = slow ? 128 : body.length;
        try (OutputStream out = exchange.getResponseBody()) {
            for (int at = 0; at < body.length; at += step) {
                out.write(body, at, Math.min(step, body.length - at));
                out.flush();
                if (slow) {
                    Thread.sleep(100);
                }
            }
        } catch (InterruptedException stopped) {
            // The server's thread was stopped.
        }
    }
}
