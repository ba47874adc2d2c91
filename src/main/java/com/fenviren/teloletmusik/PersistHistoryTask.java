/*
 * Snapshots the model's records under historyLock, then writes them outside the lock as an XML
 * file in the app's private storage. The root element is historical-records, with one
 * historical-record element per entry carrying activity, time and weight attributes.
 */
package com.fenviren.teloletmusik;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Writes the model's history of choices to its history file on the model's executor. */
final class PersistHistoryTask implements Runnable {

    static final String TAG_RECORDS = "historical-records";
    static final String TAG_RECORD = "historical-record";
    static final String ATTRIBUTE_ACTIVITY = "activity";
    static final String ATTRIBUTE_TIME = "time";
    static final String ATTRIBUTE_WEIGHT = "weight";

    private final ActivityChooserModel model;

    PersistHistoryTask(ActivityChooserModel model, byte unused) {
        this.model = model;
    }

    @Override
    public void run() {
        List<HistoricalRecord> records;
        synchronized (model.historyLock) {
            // Copying under the lock lets the model keep adding records while the slower file
            // write runs.
            records = new ArrayList<HistoricalRecord>(model.historicalRecords);
        }
        FileOutputStream out;
        try {
            // MODE_PRIVATE replaces the whole file on each run, so the file always holds the
            // complete history as snapshotted.
            out = model.context.openFileOutput(model.historyFileName, Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            Log.e(ActivityChooserModel.TAG, "Error writing historical record file: " + model.historyFileName, e);
            return;
        }
        try {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, null);
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, TAG_RECORDS);
            for (HistoricalRecord record : records) {
                serializer.startTag(null, TAG_RECORD);
                // flattenToString gives the package and class joined by a slash, the form
                // ComponentName.unflattenFromString reads back.
                serializer.attribute(null, ATTRIBUTE_ACTIVITY, record.activity.flattenToString());
                serializer.attribute(null, ATTRIBUTE_TIME, String.valueOf(record.time));
                serializer.attribute(null, ATTRIBUTE_WEIGHT, String.valueOf(record.weight));
                serializer.endTag(null, TAG_RECORD);
            }
            serializer.endTag(null, TAG_RECORDS);
            serializer.endDocument();
        } catch (IOException e) {
            Log.e(ActivityChooserModel.TAG, "Error writing historical record file: " + model.historyFileName, e);
        } finally {
            try {
                // A failure to close is ignored, since the task has nothing more to do with the
                // file.
                out.close();
            } catch (IOException e) {
            }
        }
    }
}
