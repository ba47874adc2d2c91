/*
 * Drives ShareActionProvider with two apps registered for the text/plain share intent: the submenu
 * lists them as First then Second, picking one starts that app with the share text, and after the
 * pick the provider lists it first. The history written for the provider's file name is then read
 * back by a second ActivityChooserModel.
 */
package com.fenviren.teloletmusik;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.SubMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareActionProviderTest {

    @Test
    public void listsSharersStartsTheChoiceAndRanksItFirstFromHistory() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Now playing: Telolet");
        // Both apps answer the same share intent, so the provider has exactly these two to list.
        register(app, share, "org.example.first", "First");
        register(app, share, "org.example.second", "Second");

        // A name of this test's own: models are kept per name for the whole run.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // A plain activity is enough: the provider only needs a context to start the chosen app
        // from.
        ShareActionProvider provider = new ShareActionProvider(screen);
        provider.setShareHistoryFileName("provider_test_history.xml");
        provider.setShareIntent(share);
        // The provider fills this submenu itself in onPrepareSubMenu, clearing nothing the test
        // adds.
        SubMenu menu = new MenuBuilder(screen).addSubMenu("Share");
        provider.onPrepareSubMenu(menu);
        // Two items, one per registered app; no other activity answers the intent.
        assertEquals(2, menu.size());
        assertEquals("First", menu.getItem(0).getTitle().toString());
        assertEquals("Second", menu.getItem(1).getTitle().toString());

        // Item ids follow positions, so id 1 is Second.
        menu.performIdentifierAction(1, 0);
        Intent started = shadowOf(screen).getNextStartedActivity();
        // The started intent names the chosen app and still carries the share text.
        assertEquals("org.example.second", started.getComponent().getPackageName());
        assertEquals("Now playing: Telolet", started.getStringExtra(Intent.EXTRA_TEXT));

        // The last choice comes first; choose it again from there.
        provider.onPrepareSubMenu(menu);
        assertEquals("Second", menu.getItem(0).getTitle().toString());
        // Picking the first item now chooses Second again, adding a second use to its history.
        menu.performIdentifierAction(0, 0);

        // Another name for the same file gives a new model, which reads the history written.
        ActivityChooserModel reread = ActivityChooserModel.getInstance(app, "provider_test_history");
        reread.setIntent(share);
        // Before the history is read the default is First, the first listed. Each round sleeps 10
        // ms and runs what is queued on the main looper, for at most 500 rounds, about five
        // seconds; after that the assertion below fails if the history never arrived.
        for (int i = 0; i < 500 && reread.getDefaultActivity().activityInfo.packageName.equals("org.example.first"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Second leads because the history ranks the last choice first.
        assertEquals("org.example.second", reread.getDefaultActivity().activityInfo.packageName);
    }

    private static void register(Application app, Intent intent, String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        // loadLabel gives nonLocalizedLabel when it is set, so the item title needs no string
        // resource.
        info.nonLocalizedLabel = label;
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".ShareActivity";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }
}
