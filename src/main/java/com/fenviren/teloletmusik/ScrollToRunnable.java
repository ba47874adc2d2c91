/*
 * Restores the saved vertical offset trackInfoScrollY on the given ScrollView when run, always at
 * horizontal position 0.
 */
package com.fenviren.teloletmusik;

import android.widget.ScrollView;

final class ScrollToRunnable implements Runnable {

    ScrollToRunnable(Audio144545 audio144545, ScrollView scrollview)
    {
        activity = audio144545;
        scrollView = scrollview;
    }

    @Override
    public final void run()
    {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }

    final Audio144545 activity;
    final ScrollView scrollView;
}
