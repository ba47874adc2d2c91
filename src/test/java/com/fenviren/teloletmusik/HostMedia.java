/*
 * Tests call setUp before any player gets a data source, then move the main looper on by DURATION
 * milliseconds to play one track through.
 */
package com.fenviren.teloletmusik;

import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part of playback: Robolectric's MediaPlayer decodes nothing, so every data source
 * gets the media info of the app's sound files, 1.5 s long and prepared at once.
 */
final class HostMedia {
    static final int DURATION = 1500;

    private HostMedia() {
    }

    static void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    }
}
