package com.fenviren.teloletmusik;

import android.view.View;

final class BlinkRunnable implements Runnable {
    final Audio144543 activity;

    BlinkRunnable(Audio144543 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        boolean nextVisible = false;
        // Each run toggles the current-time label between VISIBLE and INVISIBLE, which
        // keeps its layout space; nothing here reschedules it.
        if (this.activity.timeCurrentView != null) {
            if (this.activity.stateBlinkVisible) {
                this.activity.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                this.activity.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            if (!this.activity.stateBlinkVisible) {
                nextVisible = true;
            }
            this.activity.stateBlinkVisible = nextVisible;
        }
    }
}
