/*
 * Scrolls the given view vertically to the owner's saved trackInfoScrollY, keeping x at 0.
 */
package com.fenviren.teloletmusik;

import android.widget.ScrollView;

final
class ScrollRunnable implements Runnable
{
    final Audio144535 owner;

    final ScrollView view;

    ScrollRunnable(Audio144535 owner, ScrollView view)
    {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public void run()
    {
        view.scrollTo(0, owner.trackInfoScrollY);
    }
}
