/*
 * Each run shows or hides the owner's current-time view according to blinkVisible and then flips
 * the flag, so repeated runs make the view blink.
 */
package com.fenviren.teloletmusik;

import android.view.View;

final
class BlinkTask implements Runnable
{
    final Audio144535 owner;

    BlinkTask(Audio144535 owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        // With no view, nothing changes and blinkVisible keeps its value.
        if (owner.currentTimeView != null)
        {
            if (owner.blinkVisible)
            {
                owner.currentTimeView.setVisibility(View.VISIBLE);
            }
            else
            {
                owner.currentTimeView.setVisibility(View.INVISIBLE);
            }

            owner.blinkVisible = !owner.blinkVisible;
        }
    }
}
