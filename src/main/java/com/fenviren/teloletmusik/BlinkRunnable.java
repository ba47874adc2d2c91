package com.fenviren.teloletmusik;

final class BlinkRunnable implements Runnable {
    final Audio144543 activity;

    BlinkRunnable(Audio144543 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        boolean nextVisible = false;
        // Each run toggles the current-time label between visible (0) and invisible (4), which
        // keeps its layout space; nothing here reschedules it.
        if (this.activity.timeCurrentView != null) {
            if (this.activity.stateBlinkVisible) {
                this.activity.timeCurrentView.setVisibility(0);
            } else {
                this.activity.timeCurrentView.setVisibility(4);
            }
            if (!this.activity.stateBlinkVisible) {
                nextVisible = true;
            }
            this.activity.stateBlinkVisible = nextVisible;
        }
    }
}
