/*
 * Checks the menus of MainActivity and FeedItemActivity, and what the settings screen's checkboxes
 * change on the feed screen and in a scheduled job. Settings are changed by opening
 * SettingsActivity and checking its CheckBoxPreference, so activities started later see the stored
 * value. Each test installs Times, a leaf, and Daily, a directory with one feed, and serves one
 * item for each.
 */
package com.talvito.news.kuwait;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndMenuTest extends TestSupport {
    private final Context app = RuntimeEnvironment.getApplication();

    private void installTimesAndDaily() {
        installSources("<outline text=\"Times\" xmlUrl=\"" + url("/times.xml") + "\"/><outline text=\"Daily\">"
                + "<outline text=\"Local\" xmlUrl=\"" + url("/local.xml") + "\"/></outline>");
        serve("/times.xml", rss("Budget passed"));
        serve("/local.xml", rss("Rain"));
    }

    /**
     * Builds a fresh menu from a PopupMenu and fills it through onCreateOptionsMenu, so that the
     * test can check whether an item is present.
     */
    private static Menu menu(Activity activity) {
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private Intent click(Activity activity, int item) {
        shadowOf(activity).clickMenuItem(item);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Changing the checkbox on a real settings screen stores the value as a user's tap would.
     */
    private static void set(String key, boolean on) {
        ((CheckBoxPreference) Robolectric.setupActivity(SettingsActivity.class).findPreference(key)).setChecked(on);
    }

    @Test
    public void editOpensTheLevelOnScreenAndSettingsOpensTheSettings() throws Exception {
        installTimesAndDaily();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Intent edit = click(main, R.id.menu_edit);
        assertEquals(EditFeedSourceActivity.class.getName(), edit.getComponent().getClassName());
        // From the main screen, the edit screen opens at top level, with parent -1.
        assertEquals(-1, edit.getLongExtra("com.talvito.news.kuwait.EditFeedSourceActivity.ParentFeedId", 0));
        assertEquals(SettingsActivity.class.getName(), click(main, R.id.menu_settings).getComponent().getClassName());

        FeedItemActivity daily = FeedScreenTest.open("Daily");
        edit = click(daily, R.id.menu_edit);
        // On a directory's feed screen, edit opens that directory's level with its id and name.
        assertEquals(daily.getIntent().getLongExtra(FeedItemActivity.PARENT_FEED, 0),
                edit.getLongExtra("com.talvito.news.kuwait.EditFeedSourceActivity.ParentFeedId", 0));
        assertEquals("Daily", edit.getStringExtra(FeedItemActivity.SITE_NAME));

        // A single feed's screen has no edit item.
        assertNull(menu(FeedScreenTest.open("Times")).findItem(R.id.menu_edit));
    }

    @Test
    public void shareIsOfferedOnlyForAGooglePlayInstallAndSendsTheStoreLink() throws Exception {
        installTimesAndDaily();
        // With no installer recorded, share is not offered. Setting the installer to the Play
        // Store package makes the item appear.
        assertNull(menu(Robolectric.setupActivity(MainActivity.class)).findItem(R.id.menu_share_this_app));

        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertNotNull(menu(main).findItem(R.id.menu_share_this_app));
        Intent share = click(main, R.id.menu_share_this_app);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the store_link string.
        assertEquals(app.getString(R.string.store_link), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void keepScreenOnSetsAndClearsTheFeedScreensFlag() throws Exception {
        installTimesAndDaily();
        set("keep_screen_on", true);
        ActivityController<FeedItemActivity> feed = Robolectric.buildActivity(FeedItemActivity.class,
                FeedScreenTest.intent("Times")).setup();
        int flags = feed.get().getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        set("keep_screen_on", false);
        // Pausing and resuming applies the new setting, which clears the flag.
        feed.pause().resume();
        flags = feed.get().getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void autoDownloadRunsAJobThatKeepsEachVisibleFeedForReadingOffline() throws Exception {
        installTimesAndDaily();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        set("auto_download", true);
        Robolectric.setupActivity(MainActivity.class);
        // Turning auto_download on and starting the main screen schedules a job for
        // AutoDownloadService.
        assertEquals(AutoDownloadService.class.getName(),
                jobs.getAllPendingJobs().get(0).getService().getClassName());

        // The download is run directly, and served is cleared afterwards. The feed screen still
        // lists the item, so the item comes from the stored copy.
        AutoDownloadService.downloadFeeds(app);
        served.clear();
        ListView list = (ListView) FeedScreenTest.open("Times").findViewById(android.R.id.list);
        assertEquals(asList("Budget passed"), texts(list, android.R.id.text1));

        set("auto_download", false);
        Robolectric.setupActivity(MainActivity.class);
        // Turning the setting off and starting the main screen again leaves no pending job.
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }
}
