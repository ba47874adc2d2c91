/*
 * Scrolls the given track-info scroll view to the activity's saved vertical offset, which is read
 * when the runnable runs rather than when it is created.
 */
package com.fenviren.teloletmusik;

import android.widget.ScrollView;

final class ScrollToPositionRunnable implements Runnable {
    final Audio144541 activity;
    final ScrollView scrollView;

    ScrollToPositionRunnable(Audio144541 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }
}
