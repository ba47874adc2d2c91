/*
 * Listener for one audio item's load: it forwards a loaded track to Audio144545.postTrackInfoFor
 * and keeps the URL of certain failed pages on the activity.
 */
package com.fenviren.teloletmusik;

final class AudioLoadCallback implements AudioLoadListener {

    AudioLoadCallback(Audio144545 audio144545, AudioItem audioitem)
    {
        activity = audio144545;
        item = audioitem;
    }

    @Override
    public final void onError(String url, int code)
    {
        StringBuilder sb = new StringBuilder("onError: ");
        sb.append(code);
        sb.append(" for: ");
        sb.append(url);
        // Only the two Shoutcast page errors store the URL in lastStatusHtml; any other code
        // changes nothing.
        switch(code)
        {
        case ShoutcastInfoTask.ERROR_NO_PAGE: 
        case ShoutcastInfoTask.ERROR_BAD_PAGE: 
            activity.lastStatusHtml = url;
            break;
        }
    }

    @Override
    public final void onTrackLoaded(LoadedTrack loadedtrack)
    {
        Audio144545.postTrackInfoFor(activity, item, loadedtrack);
    }

    final Audio144545 activity;
    final AudioItem item;
}
