/*
 * Works through the ActivityChooserModel for the history file name. setShareIntent hands the
 * intent to the model. onPrepareSubMenu lists the model's activities in the model's order each
 * time the submenu opens. A click asks the model to choose by position and starts the returned
 * intent. The model is looked up with getInstance on every call, so the file name must be set
 * before any of them.
 */
package com.fenviren.teloletmusik;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

/**
 * The share item's action provider: its submenu lists the activities that take the share intent,
 * the most chosen lately first, and starts the one chosen. The history of choices is kept in the
 * file named by setShareHistoryFileName(String).
 */
public class ShareActionProvider extends ActionProvider implements MenuItem.OnMenuItemClickListener {

    private final Context context;
    private String historyFileName;

    public ShareActionProvider(Context context) {
        super(context);
        this.context = context;
    }

    /** Sets the name of the history file; call it before setShareIntent(Intent). */
    public void setShareHistoryFileName(String historyFileName) {
        this.historyFileName = historyFileName;
    }

    /** Sets the intent that the listed activities take. */
    public void setShareIntent(Intent shareIntent) {
        ActivityChooserModel.getInstance(context, historyFileName).setIntent(shareIntent);
    }

    @Override
    public View onCreateActionView() {
        // Without an action view, the item shows the submenu that hasSubMenu announces.
        return null;
    }

    @Override
    public boolean hasSubMenu() {
        return true;
    }

    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        // Cleared first so that reopening does not append a second copy, since the model's order
        // may have changed.
        subMenu.clear();
        ActivityChooserModel model = ActivityChooserModel.getInstance(context, historyFileName);
        PackageManager packageManager = context.getPackageManager();
        int count = model.getActivityCount();
        for (int i = 0; i < count; i++) {
            ResolveInfo activity = model.getActivity(i);
            // Both the item id and the order are the model position i, and onMenuItemClick passes
            // that id back to chooseActivity.
            subMenu.add(0, i, i, activity.loadLabel(packageManager))
                    .setIcon(activity.loadIcon(packageManager))
                    .setOnMenuItemClickListener(this);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Intent intent = ActivityChooserModel.getInstance(context, historyFileName).chooseActivity(item.getItemId());
        // A null intent starts nothing, but the click is still reported as handled.
        if (intent != null)
            context.startActivity(intent);
        return true;
    }
}
