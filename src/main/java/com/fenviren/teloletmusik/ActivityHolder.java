/*
 * Pairs a resolved activity with a float weight, so that a list of holders sorts heaviest first;
 * the model argument is not stored.
 */
package com.fenviren.teloletmusik;

import android.content.pm.ResolveInfo;

/**
 * One activity that takes the model's intent, with the weight its history gives it. Holders sort
 * by weight, the heaviest first.
 */
final class ActivityHolder implements Comparable<ActivityHolder> {

    final ResolveInfo resolveInfo;
    float weight;

    ActivityHolder(ActivityChooserModel model, ResolveInfo resolveInfo) {
        this.resolveInfo = resolveInfo;
    }

    @Override
    public int compareTo(ActivityHolder other) {
        // The arguments are swapped against natural order: for weights 2.0 and 0.5 the 2.0 holder
        // compares as smaller and sorts first.
        return Float.compare(other.weight, weight);
    }
}
