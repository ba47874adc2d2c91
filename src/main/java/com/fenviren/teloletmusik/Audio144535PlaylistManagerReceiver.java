/*
 * Reacts to the playlist manager's broadcasts for the activity passed to the constructor. LOADED
 * and EXPANDED both take the manager's prepared playlist through applyLoadedPlaylist, which
 * replaces the activity's playlist, aligns the service's current index and refreshes the list and
 * indicators. After that, the playlist is handed to the service when it holds none or one from the
 * same source. LOADED also saves the playlist and restores the seek bar and pause blink.
 * NOT_LOADED starts an expansion, and an ERROR_EXPANDING error ends the progress indicator.
 */
package com.fenviren.teloletmusik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlists that the playlist manager has loaded or expanded.
 */
public class Audio144535PlaylistManagerReceiver extends BroadcastReceiver {
	/**
	 * Set once in the constructor; every branch works on this activity's fields directly.
	 */
	final Audio144535 activity;
	
	public Audio144535PlaylistManagerReceiver(Audio144535 audio144535) {
		activity = audio144535;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Starts true for every broadcast; only the LOADED and EXPANDED branches clear or read it.
		boolean updatePlaylist = true;
		
		String action = intent.getAction();
		
		if ("com.fenviren.teloletmusik.Audio144535.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// The service is not switched to our playlist when there is no service, or when it
			// holds a playlist from another source.
			if ((activity.audioService == null) || 
        			((activity.audioService.getPlaylist() != null) &&
					(!activity.audioService.getPlaylist().hasSameSource(activity.playlist)))) {
				updatePlaylist = false;
			}
			
			// A loaded playlist is saved again right away.
			if (applyLoadedPlaylist()) {
				activity.savePlaylist();
				if (updatePlaylist) {
		            // updatePlaylist stays true only when audioService was non-null, so the
		            // service can be used here without a further check.
		            activity.audioService.setPlaylist(activity.playlist);
		            activity.audioService.refreshPlaylist();
		        }
				activity.updateSeekBar();
				// After a reload, a service paused on this playlist gets the blinking time back;
				// other states leave the blinker alone.
				if (
					(activity.audioService != null) &&
					(activity.isPlayingCurrentPlaylist()) &&
		        	(activity.audioService.getState() == PlaybackState.Paused)) {
		            if (activity.timeBlinker != null) {
		                activity.timeBlinker.startBlinking();
		            }
				}
			}
		} 
		else if ("com.fenviren.teloletmusik.Audio144535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// With no saved playlist, it is built from the resources instead.
			activity.expandPlaylist();
		}
		else if ("com.fenviren.teloletmusik.Audio144535.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// The same service check as for PLAYLIST_LOADED decides whether the service gets the
			// new playlist.
			if ((activity.audioService == null) || 
        			((activity.audioService.getPlaylist() != null) &&
					(!activity.audioService.getPlaylist().hasSameSource(activity.playlist)))) {
				updatePlaylist = false;
			}
			
			// Unlike the LOADED branch, an expanded playlist is not saved again here.
			if (applyLoadedPlaylist()) {
				if (updatePlaylist) {
		            activity.audioService.setPlaylist(activity.playlist);
		            activity.audioService.refreshPlaylist();
		        }
			}
			
          	// Hidden even when no playlist was available.
          	activity.hideProgressIndicator();
		}
		else if ("com.fenviren.teloletmusik.Audio144535.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

		}
		else if ("com.fenviren.teloletmusik.Audio144535.PlaylistManager.broadcast.ERROR".equals(action)) {
	        // A missing STATUS extra is ignored, so the progress indicator stays as it is.
	        String status = intent.getStringExtra("com.fenviren.teloletmusik.PlaylistManager.extra.STATUS");	
	        if (status != null) {
	        	// valueOf throws on an unknown status name.
	        	switch (CacheError.valueOf(status)) {
	        		// Only ERROR_EXPANDING clears the progress indicator; every other status
	        		// leaves the screen unchanged.
	        		case ERROR_EXPANDING:
	        			activity.hideProgressIndicator();
	        			break;
	        		default:
	        			break;
	        	}
	        }
		}
	}
	
	/**
	 * Takes over the playlist the manager has prepared and refreshes the views.
	 * Returns false if no playlist was available.
	 */
	private boolean applyLoadedPlaylist() {
	    // The stored repeat and order modes override whatever the loaded playlist carries.
	    RepeatMode rm = activity.getRepeatMode();
	    PlayOrder pm = activity.getPlaylistMode();
	    // The manager hands its playlist over through a static getter; null means nothing was
	    // prepared, and the activity's playlist is then left untouched.
	    Playlist loaded = Audio144535_PlaylistManager.getCurrentPlaylist();
	    if (loaded == null) {
	    	return false;
	    }
	    // The activity's playlist is replaced before the modes are set, so the stored modes land
	    // on the new object.
	    activity.playlist = loaded;
	    activity.playlist.setRepeatMode(rm);
	    activity.playlist.setPlayOrder(pm);       
	    
	    // Keep the service's playlist position in step with the new playlist
	    setPlaylist: {
		    Playlist playlist = activity.playlist;
		    if ((activity.audioService != null) && (playlist != null)) {
		        Playlist servicePlaylist = activity.audioService.getPlaylist();
		        if (servicePlaylist != null) {
		        	if (! servicePlaylist.matches(activity.playlist)) {
		        		if (! servicePlaylist.hasSameSource(playlist)) {
		        			// A playlist from another source leaves the service untouched and goes
		        			// straight to the view refresh.
		        			break setPlaylist;
		        		}
		        		// If the service's index no longer points at its current item, that item
		        		// is looked up in the new playlist, first as an item and then by URI. Only
		        		// a valid index is applied.
		        		int pos = servicePlaylist.getCurrentIndex();
		        		// Example: the service index is 3 but item 3 is no longer the service's
		        		// current item, so that item is searched in the new playlist; if it is
		        		// found at 5, index 5 is applied. A -1 from both lookups keeps the new
		        		// playlist's own index.
		        		if ((pos == -1) ||
		        			(! AudioItem.isSameTrack(servicePlaylist.getItem(pos), activity.audioService.getCurrentItem()))) {
		        			AudioItem ai = activity.audioService.getCurrentItem();
		        			if (ai != null) {
		        				pos = playlist.indexOf(ai);
		        				if (pos == -1) {
		        					pos = playlist.indexOfUri(ai.getUri());
		        				}
		        			}
		        			else {
		        				pos = -1;
		        			}
		        		}
		        		if (playlist.isValidIndex(pos)) {
		        			playlist.setCurrentIndex(pos);            
		        		}
		        	}
	        	    // Runs for any service playlist, matching or not, so the new playlist mirrors
	        	    // the service's playback state; a different source never gets here.
	        	    playlist.setPlaybackState(activity.audioService.getState());
		        }
		        // Also reached when the service holds no playlist, so a bound service always ends
		        // up with the new one.
		        activity.audioService.setPlaylist(playlist);                  
		        activity.audioService.refreshPlaylist();            
		    }
	    }
		
	    // Reached through the labelled break as well, so the list and both indicators refresh
	    // whenever a playlist was taken over.
	    activity.updateListView(activity.getListView());
	    activity.updateShuffleIndicator(activity.getPlaylistMode());
	    activity.updateRepeatIndicator(activity.getRepeatMode());            
	    return true;
	}

}
