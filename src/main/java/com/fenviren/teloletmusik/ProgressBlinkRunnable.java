package com.fenviren.teloletmusik;

import android.view.View;

final class ProgressBlinkRunnable implements Runnable {

    ProgressBlinkRunnable(Audio144545 audio144545)
    {
        activity = audio144545;
    }

    // Toggles the visibility of the time display on each run.
    @Override
    public final void run()
    {
        if(activity.currentTimeView != null)
        {
            // blinkVisible is the blink phase. True shows the view (VISIBLE), false hides it
            // but keeps its space (INVISIBLE).
            if(activity.blinkVisible)
                activity.currentTimeView.setVisibility(View.VISIBLE);
            else
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            activity.blinkVisible = !activity.blinkVisible;
        }
    }

    final Audio144545 activity;
}
