/*
 * Keeps one shared model per history file name, listing the activities that can handle an intent
 * and a bounded list of past choices that can reorder them. getInstance creates or reuses the
 * model and queues a history read on a single background thread. setIntent asks the package
 * manager for matching activities and fills the list. chooseActivity and setDefaultActivity add a
 * timestamped, weighted record; that prunes the history, queues a persist task when a file name is
 * set, and passes the activities and a read-only view of the records to the history updater.
 */
package com.fenviren.teloletmusik;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.DataSetObservable;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class ActivityChooserModel extends DataSetObservable {

    private ActivityChooserModel(Context context, String historyFileName)
    {
        // Holds the application context, so a model cached in modelsByName keeps no reference to
        // the caller's context.
        this.context = context.getApplicationContext();
        // Adds the .xml suffix unless the name is null, empty or already ends with it: "share"
        // becomes "share.xml", and "share.xml" stays as it is.
        if(!TextUtils.isEmpty(historyFileName) && !historyFileName.endsWith(".xml"))
            this.historyFileName = historyFileName + ".xml";
        else
            this.historyFileName = historyFileName;
    }

    public static ActivityChooserModel getInstance(Context context, String historyFileName)
    {
        ActivityChooserModel model;
        synchronized(instanceLock)
        {
            // Looked up by the name as passed, before the suffix is added, so "a" and "a.xml" give
            // two separate models.
            model = (ActivityChooserModel)modelsByName.get(historyFileName);
            if(model == null)
            {
                model = new ActivityChooserModel(context, historyFileName);
                modelsByName.put(historyFileName, model);
            }
            synchronized(model.historyLock)
            {
                // A read is queued only when canReadHistory and historyChanged are both true,
                // which holds for a new model; queuing it clears canReadHistory and sets
                // historyRead, which addHistoricalRecord requires.
                if(model.canReadHistory && model.historyChanged)
                {
                    model.canReadHistory = false;
                    model.historyRead = true;
                    if(!TextUtils.isEmpty(model.historyFileName))
                        executor.execute(new ReadHistoryTask(model, (byte)0));
                }
            }
        }
        return model;
    }

    private boolean addHistoricalRecord(HistoricalRecord historicalrecord)
    {
        boolean added;
        synchronized(historyLock)
        {
            // Records are appended, so the newest is at the end and pruneHistory removes from the
            // front.
            added = historicalRecords.add(historicalrecord);
            if(added)
            {
                historyChanged = true;
                pruneHistory();
                // The lock is reentrant, so this nested block runs at once; it needs historyRead,
                // which getInstance sets, and throws IllegalStateException without it.
                synchronized(historyLock)
                {
                    if(!historyRead)
                        throw new IllegalStateException("No preceding call to #readHistoricalData");
                    if(historyChanged)
                    {
                        // Persisting clears historyChanged and sets canReadHistory again;
                        // getInstance needs both flags true to queue another read.
                        historyChanged = false;
                        canReadHistory = true;
                        if(!TextUtils.isEmpty(historyFileName))
                            executor.execute(new PersistHistoryTask(this, (byte)0));
                    }
                }
                // Runs after the record is in the list, so the updater sees it.
                updateActivities();
            }
        }
        return added;
    }

    final void updateActivities()
    {
        synchronized(historyLock)
        {
            // Nothing is reordered or announced while no updater is set or no activities are
            // loaded.
            if(historyUpdater != null && !activities.isEmpty())
            {
                historyUpdater.update(activities, Collections.unmodifiableList(historicalRecords));
                notifyChanged();
            }
        }
    }

    // Drops the oldest records beyond the history size.
    final void pruneHistory()
    {
        List list = historicalRecords;
        // Example: 53 records with historySize 50 give an excess of 3, and index 0 is removed
        // three times; historyChanged is set only when something was dropped.
        int excess = list.size() - historySize;
        if(excess > 0)
        {
            historyChanged = true;
            for(int j = 0; j < excess; j++)
                list.remove(0);
        }
    }

    public final int getActivityCount()
    {
        synchronized(historyLock)
        {
            return activities.size();
        }
    }

    public final int getActivityIndex(ResolveInfo resolveinfo)
    {
        List list = activities;
        int size = list.size();
        for(int i = 0; i < size; i++)
        {
            // Matches by reference, not equals, so only ResolveInfo objects taken from this model
            // are found; anything else gives -1.
            if(((ActivityHolder)list.get(i)).resolveInfo == resolveinfo)
                return i;
        }
        return -1;
    }

    public final ResolveInfo getActivity(int i)
    {
        synchronized(historyLock)
        {
            return ((ActivityHolder)activities.get(i)).resolveInfo;
        }
    }

    public final void setIntent(Intent intent1)
    {
        synchronized(historyLock)
        {
            // Passing the same Intent object again does nothing; a different object, even an equal
            // one, clears and reloads the list.
            if(intent != intent1)
            {
                intent = intent1;
                activities.clear();
                if(intent != null)
                {
                    List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
                    int size = list.size();
                    for(int i = 0; i < size; i++)
                    {
                        ResolveInfo resolveinfo = list.get(i);
                        activities.add(new ActivityHolder(this, resolveinfo));
                    }
                    updateActivities();
                } else
                {
                    // A null intent leaves the list empty and only notifies observers, without
                    // calling the updater.
                    notifyChanged();
                }
            }
        }
    }

    public final void setOnChooseActivityListener(OnChooseActivityListener onchooseactivitylistener)
    {
        onChooseListener = onchooseactivitylistener;
    }

    public final Intent chooseActivity(int i)
    {
        // Builds an explicit intent: a copy of the current intent aimed at the chosen activity's
        // package and class.
        ActivityHolder activityholder = (ActivityHolder)activities.get(i);
        ComponentName componentname = new ComponentName(activityholder.resolveInfo.activityInfo.packageName, activityholder.resolveInfo.activityInfo.name);
        Intent intent1 = new Intent(intent);
        intent1.setComponent(componentname);
        if(onChooseListener != null)
        {
            new Intent(intent1);
            // If the listener returns true, the choice counts as handled: null is returned and no
            // history record is added.
            if(onChooseListener.onChooseActivity())
                return null;
        }
        // An ordinary choice is recorded with weight 1.0.
        addHistoricalRecord(new HistoricalRecord(componentname, System.currentTimeMillis(), 1.0F));
        return intent1;
    }

    public final ResolveInfo getDefaultActivity()
    {
        synchronized(historyLock)
        {
            // Index 0 is the default, so the order the updater leaves decides it; null when the
            // list is empty.
            if(!activities.isEmpty())
                return ((ActivityHolder)activities.get(0)).resolveInfo;
            return null;
        }
    }

    public final void setDefaultActivity(int i)
    {
        ActivityHolder activityholder = (ActivityHolder)activities.get(i);
        ActivityHolder first = (ActivityHolder)activities.get(0);
        // Weight the chosen activity so it ranks ahead of the current first one.
        float weight;
        // Example: first weight 3.0 and chosen weight 1.0 give 3.0 - 1.0 + 5.0 = 7.0; picking the
        // first entry itself gives 5.0.
        if(first != null)
            weight = first.weight - activityholder.weight + 5.0F;
        else
            weight = 1.0F;
        ComponentName componentname = new ComponentName(activityholder.resolveInfo.activityInfo.packageName, activityholder.resolveInfo.activityInfo.name);
        addHistoricalRecord(new HistoricalRecord(componentname, System.currentTimeMillis(), weight));
    }

    static final String TAG = ActivityChooserModel.class.getSimpleName();
    /**
     * Guards modelsByName and the create-or-reuse step in getInstance.
     */
    private static final Object instanceLock = new Object();
    /**
     * One model per history file name for the whole process.
     */
    private static final Map modelsByName = new HashMap();
    /**
     * One worker thread, so history reads and persists run one at a time in the order they were
     * queued.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();
    private Intent intent;
    private OnChooseActivityListener onChooseListener;
    final Object historyLock = new Object();
    private final List activities = new ArrayList();
    final List historicalRecords = new ArrayList();
    private HistoryUpdater historyUpdater = new DefaultHistoryUpdater(this, (byte)0);
    /**
     * Upper bound that pruneHistory enforces after each added record.
     */
    private int historySize = 50;
    /**
     * canReadHistory allows a read, historyRead records that one was queued, and historyChanged
     * marks unsaved changes; both true flags at start let the first getInstance queue a read.
     */
    private boolean canReadHistory = true;
    private boolean historyRead = false;
    boolean historyChanged = true;
    final Handler handler = new Handler();
    final Context context;
    final String historyFileName;
}
