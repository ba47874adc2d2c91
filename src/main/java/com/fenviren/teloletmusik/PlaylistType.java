/*
 * Has a single constant, written by name as playlistType in saved playlists.
 */
package com.fenviren.teloletmusik;

// How a playlist is loaded; every screen builds its playlists AUTOMATIC.
public enum PlaylistType {
    AUTOMATIC
}
