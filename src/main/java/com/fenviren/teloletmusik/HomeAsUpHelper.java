/*
 * Decides once per instance whether to use home-as-up: true when the theme setting is not "none"
 * or a theme resolves. Later calls return that cached answer even if the arguments change.
 */
package com.fenviren.teloletmusik;

import android.app.Activity;

public final class HomeAsUpHelper {
    private boolean homeAsUpChecked;
    private boolean homeAsUpResult;

    public final boolean shouldUseHomeAsUp(Activity activity, String themeSetting) {
        if (!this.homeAsUpChecked) {
            boolean useHomeAsUp = false;
            if (!"none".equals(themeSetting) || ActionBarHelper.resolveTheme(activity) != null) {
                useHomeAsUp = true;
            }
            this.homeAsUpResult = useHomeAsUp;
            this.homeAsUpChecked = true;
        }
        return this.homeAsUpResult;
    }
}
