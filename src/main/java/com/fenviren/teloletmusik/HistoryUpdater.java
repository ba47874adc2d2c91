/*
 * Called with the model's activities and records so it can reorder the list in place.
 */
package com.fenviren.teloletmusik;

import java.util.List;

/** Orders the model's activities from its history of choices. */
interface HistoryUpdater {

    void update(List<ActivityHolder> activities, List<HistoricalRecord> historicalRecords);
}
