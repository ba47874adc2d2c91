/*
 * Ranks chooser activities by recency-weighted use. It resets every weight, walks the history from
 * newest to oldest adding each matching record's weight times a shrinking factor, then sorts the
 * list by ActivityHolder's own ordering.
 */
package com.fenviren.teloletmusik;

import android.content.ComponentName;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Weighs each activity by the records of its choices, the newest counting most (each older record
 * of a listed activity counts 0.95 times the one after it), and puts the heaviest first.
 */
final class DefaultHistoryUpdater implements HistoryUpdater {

    private static final float WEIGHT_DECAY = 0.95F;

    DefaultHistoryUpdater(ActivityChooserModel model, byte unused) {
    }

    @Override
    public void update(List<ActivityHolder> activities, List<HistoricalRecord> historicalRecords) {
        Map<ComponentName, ActivityHolder> holders = new HashMap<ComponentName, ActivityHolder>();
        for (ActivityHolder holder : activities) {
            holder.weight = 0.0F;
            // The key pairs the package name with the activity class name, the same form as
            // HistoricalRecord.activity, so lookups match.
            holders.put(new ComponentName(holder.resolveInfo.activityInfo.packageName, holder.resolveInfo.activityInfo.name), holder);
        }
        float decay = 1.0F;
        // Three records of weight 1 for one listed activity, walked newest first, add 1 + 0.95 +
        // 0.9025 = 2.8525.
        for (int i = historicalRecords.size() - 1; i >= 0; i--) {
            HistoricalRecord record = historicalRecords.get(i);
            ActivityHolder holder = holders.get(record.activity);
            if (holder != null) {
                holder.weight += record.weight * decay;
                // The factor shrinks only on a match, so records of activities not in the list do
                // not age the ones that are.
                decay *= WEIGHT_DECAY;
            }
        }
        // Sorts in place with ActivityHolder's compareTo; activities with no records keep weight
        // 0.
        Collections.sort(activities);
    }
}
