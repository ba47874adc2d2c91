/*
 * Reads Ogg tags itself and registers them with ShadowMediaMetadataRetriever under the DataSource
 * the app will later hand its retriever, so that retriever returns them as if it had parsed the
 * file. Both entry points read the stream and end in add, which keeps only the comment names
 * listed in KEYS. For assets, addAsset first installs a DataSource transform that turns a known
 * apk offset into a stable key, so registration and the app's later lookup agree.
 */
package com.fenviren.teloletmusik;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The host's tag reading under Robolectric: gives ShadowMediaMetadataRetriever the Vorbis comments
 * of an Ogg file in assets or on a server, under the keys Android's Ogg extractor reads them to.
 */
final class HostMetadata {

    /**
     * Upper-case Vorbis comment names mapped to retriever keys. Names not listed here are dropped.
     */
    private static final Map<String, Integer> KEYS = new HashMap<String, Integer>();
    static {
        KEYS.put("TITLE", MediaMetadataRetriever.METADATA_KEY_TITLE);
        KEYS.put("ARTIST", MediaMetadataRetriever.METADATA_KEY_ARTIST);
        KEYS.put("ALBUM", MediaMetadataRetriever.METADATA_KEY_ALBUM);
        KEYS.put("DATE", MediaMetadataRetriever.METADATA_KEY_DATE);
        KEYS.put("YEAR", MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    /** Asset names by their offset in the resources apk. */
    private static final Map<Long, String> ASSETS = new HashMap<Long, String>();

    /** Tags of the asset at path, for any descriptor the app opens on it. */
    static void addAsset(Context context, String path) throws IOException {
        AssetFileDescriptor file = context.getAssets().openFd(path);
        // Offsets accumulate across calls and are never removed. Two assets are told apart only by
        // their start offsets.
        ASSETS.put(file.getStartOffset(), path);
        // Each openFd gives a new descriptor into the one apk: the offset tells the asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> ASSETS.containsKey(offset)
                ? "asset:" + ASSETS.get(offset) : fd + "@" + offset);
        // The input stream covers only this asset's bytes inside the apk and is closed by the try.
        try (InputStream in = file.createInputStream()) {
            // Built through the transform just installed, so the key is the asset path for this
            // and any later descriptor on the same asset.
            add(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(),
                    file.getLength()), in);
        }
    }

    /** Tags of the file served at url, read from what the server sends. */
    static void addUrl(String url) throws IOException {
        // The server is read once, here. The tags are keyed by the URL string, so the app must use
        // exactly the same URL for them to match.
        try (InputStream in = new URL(url).openStream()) {
            add(DataSource.toDataSource(url), in);
        }
    }

    private static void add(DataSource source, InputStream ogg) throws IOException {
        for (Map.Entry<String, String> comment : vorbisComments(ogg).entrySet()) {
            if (KEYS.containsKey(comment.getKey())) {
                ShadowMediaMetadataRetriever.addMetadata(source, KEYS.get(comment.getKey()),
                        comment.getValue());
            }
        }
    }

    /** The comment header, the stream's second packet, gathered from its pages' segments. */
    private static Map<String, String> vorbisComments(InputStream ogg) throws IOException {
        DataInputStream in = new DataInputStream(ogg);
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        byte[] pageHeader = new byte[27];
        // Packets are counted across pages. When a page ends mid-packet, the outer loop reads the
        // next page header and the packet keeps growing.
        for (int packets = 0; packets < 2;) {
            in.readFully(pageHeader);
            // Byte 26 of a page header is the number of lacing values, read unsigned; the segment
            // sizes follow it.
            byte[] lacing = new byte[pageHeader[26] & 0xff];
            in.readFully(lacing);
            for (int i = 0; i < lacing.length && packets < 2; i++) {
                byte[] segment = new byte[lacing[i] & 0xff];
                in.readFully(segment);
                // Only the second packet is kept; the first is read and thrown away.
                if (packets == 1) {
                    packet.write(segment);
                }
                // A lacing value of 255 means the packet continues in the next segment, and
                // anything shorter ends it. With lacing 30, 255, 255, 12 the first packet is 30
                // bytes and the second 522.
                if (segment.length < 255) {
                    packets++;
                }
            }
        }
        // 3 "vorbis", vendor string, comment count, then each comment as "NAME=value".
        ByteBuffer header = ByteBuffer.wrap(packet.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        header.position(7);
        // getInt runs first and leaves the position at 11, so a 20-byte vendor string moves the
        // position to 31, where the comment count starts.
        header.position(header.getInt() + header.position());
        Map<String, String> comments = new HashMap<String, String>();
        for (int count = header.getInt(); count > 0; count--) {
            // Each comment is a little-endian length followed by that many UTF-8 bytes.
            byte[] text = new byte[header.getInt()];
            header.get(text);
            String comment = new String(text, StandardCharsets.UTF_8);
            int equals = comment.indexOf('=');
            // Names are upper-cased with the root locale so the lookup in KEYS ignores case
            // whatever the device locale. A later comment with the same name replaces an earlier
            // one.
            comments.put(comment.substring(0, equals).toUpperCase(Locale.ROOT),
                    comment.substring(equals + 1));
        }
        return comments;
    }
}
