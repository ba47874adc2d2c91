/*
 * Parses the history file as XML with a pull parser and turns each record element's activity, time
 * and weight attributes into a HistoricalRecord. The element and attribute names come from
 * PersistHistoryTask, so both tasks share one format. The records are put in front under
 * model.historyLock, the list is pruned, and updateActivities is posted to the model's handler.
 */
package com.fenviren.teloletmusik;

import android.content.ComponentName;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the model's history file on the model's executor. The records read are older than any
 * added since, so they go in front; the model then re-orders its activities on its handler.
 */
final class ReadHistoryTask implements Runnable {

    private final ActivityChooserModel model;

    ReadHistoryTask(ActivityChooserModel model, byte unused) {
        this.model = model;
    }

    @Override
    public void run() {
        FileInputStream in;
        try {
            in = model.context.openFileInput(model.historyFileName);
        } catch (FileNotFoundException e) {
            // Nothing chosen yet.
            return;
        }
        // A parse error part way through keeps the records read up to that point, and they are
        // still merged below.
        List<HistoricalRecord> records = new ArrayList<HistoricalRecord>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG && PersistHistoryTask.TAG_RECORD.equals(parser.getName())) {
                    records.add(new HistoricalRecord(
                            ComponentName.unflattenFromString(parser.getAttributeValue(null, PersistHistoryTask.ATTRIBUTE_ACTIVITY)),
                            Long.parseLong(parser.getAttributeValue(null, PersistHistoryTask.ATTRIBUTE_TIME)),
                            Float.parseFloat(parser.getAttributeValue(null, PersistHistoryTask.ATTRIBUTE_WEIGHT))));
                }
            }
        } catch (XmlPullParserException e) {
            Log.e(ActivityChooserModel.TAG, "Error reading historical record file: " + model.historyFileName, e);
        } catch (IOException e) {
            Log.e(ActivityChooserModel.TAG, "Error reading historical record file: " + model.historyFileName, e);
        } finally {
            try {
                // The stream is closed on every path, and a failure to close is ignored.
                in.close();
            } catch (IOException e) {
            }
        }
        // An empty or unreadable file changes nothing and posts no update.
        if (records.isEmpty())
            return;
        synchronized (model.historyLock) {
            // Index 0 puts the file's older records before any added while the file was read, and
            // pruning inside the same lock makes the merge and the prune one step.
            model.historicalRecords.addAll(0, records);
            model.pruneHistory();
        }
        // updateActivities runs on the handler's thread, not on this executor thread.
        model.handler.post(new Runnable() {
            @Override
            public void run() {
                model.updateActivities();
            }
        });
    }
}
