/*
 * Tests MainActivity's first run and its list of top-level sources. The first-run tests either
 * serve an OPML at /sources.opml or point the sources_url preference elsewhere, then check the
 * progress and error dialogs and the first-run flag. The remaining tests install sources directly
 * and edit rows through ModelManager. They then check the order, text alignment and icons of the
 * list and what a tap starts.
 */
package com.talvito.news.kuwait;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvito.news.kuwait.model.ModelManager;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends TestSupport {

    /**
     * Portal is a link outline with a plain url, Times is a leaf with an icon, and Daily is a
     * directory of two feeds. The main screen lists these three.
     */
    static final String SOURCES = "<outline text=\"Portal\" type=\"link\" url=\"http://example.com/\"/>"
            + "<outline text=\"Times\" xmlUrl=\"/times.xml\" icon=\"times.png\"/>"
            + "<outline text=\"Daily\"><outline text=\"Local\" xmlUrl=\"/local.xml\"/>"
            + "<outline text=\"Sports\" xmlUrl=\"/sports.xml\"/></outline>";

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Waits only until the list has some rows, not for a given count.
     */
    private ListView startMain() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        waitUntil(() -> list.getCount() > 0);
        return list;
    }

    @Test
    public void firstRunDownloadsTheSourcesAndListsTheTopLevel() throws Exception {
        serve("/sources.opml", opml("Sources", SOURCES));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The initialising progress dialog is already showing when setup returns.
        assertEquals(activity.getString(R.string.initialting), message(ShadowDialog.getLatestDialog()));

        ListView list = (ListView) activity.findViewById(android.R.id.list);
        waitUntil(() -> list.getCount() == 3);
        assertEquals(asList("Portal", "Times", "Daily"), texts(list, R.id.main_text));
        // A successful download clears the first-run flag.
        assertFalse(NewsApplication.getInstance().isFirstTimeRunning(activity));
    }

    @Test
    public void rotatingDuringTheFirstRunListsTheSourcesOnce() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        // The handler blocks until the latch is released, so the first download is still pending
        // while the activity is recreated.
        server.createContext("/slow.opml", exchange -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
            }
            byte[] body = opml("Sources", SOURCES).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Points the app at the slow path. commit writes the preference at once, before the
        // activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("sources_url", url("/slow.opml")).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The rotation happens while the download is blocked; releasing the latch afterwards lets
        // the download finish.
        controller.recreate();
        answer.countDown();
        // Every shown dialog, including the first instance's, must be closed. The list must then
        // show the three sources once, not twice.
        waitUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        ListView list = (ListView) controller.get().findViewById(android.R.id.list);
        waitUntil(() -> list.getCount() > 0);
        assertEquals(asList("Portal", "Times", "Daily"), texts(list, R.id.main_text));
    }

    @Test
    public void serverDownShowsTheErrorWhoseOkClosesTheAppAndTheNextStartTriesAgain() throws Exception {
        // No sources file is served before this point, so the download fails.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && message(ShadowDialog.getLatestDialog()).contains("could not be downloaded"));
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.update_source_error, activity.getString(R.string.app_name)),
                message(error));
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(activity::isFinishing);
        // A failed first run leaves the first-run flag set, so the next start downloads again.
        assertTrue(NewsApplication.getInstance().isFirstTimeRunning(activity));

        serve("/sources.opml", opml("Sources", SOURCES));
        assertEquals(3, startMain().getCount());
    }

    @Test
    public void listsVisibleTopLevelRowsInPositionOrderWithRightAlignedNamesAndIcons() throws Exception {
        // Times' icon is served from a bundled PNG, and the checks below tell it apart from the
        // default icon by width.
        served.put("/times.png", java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/res/drawable/ic_show.png")));
        installSources(SOURCES + "<outline text=\"Hidden\" xmlUrl=\"/h.xml\"/><outline text=\"Own\" icon=\"x.png\" xmlUrl=\"/o.xml\"/>");
        ContentValues values = new ContentValues();
        values.put("invisible", 1);
        // Hidden is made invisible, and Portal is moved to position 9 so that it sorts after the
        // rest.
        ModelManager.updateFeed(RuntimeEnvironment.getApplication(), values, "name=?", new String[] { "Hidden" });
        values.clear();
        values.put("position", 9);
        ModelManager.updateFeed(RuntimeEnvironment.getApplication(), values, "name=?", new String[] { "Portal" });

        ListView list = startMain();
        // Hidden is left out, and Portal at position 9 comes after Own.
        assertEquals(asList("Times", "Daily", "Own", "Portal"), texts(list, R.id.main_text));
        TextView name = (TextView) list.getChildAt(0).findViewById(R.id.main_text);
        assertEquals(Gravity.RIGHT | Gravity.CENTER_VERTICAL, name.getGravity());
        // Times shows its downloaded icon (32 px), the others the bundled default (48 px).
        for (int row = 0; row < 4; row++)
            assertEquals(row == 0 ? 32 : 48, ((BitmapDrawable) ((ImageView) list.getChildAt(row)
                    .findViewById(R.id.main_icon)).getDrawable()).getBitmap().getWidth());
    }

    private Intent tap(ListView list, int row) {
        // Clicks the row with its adapter id and returns the intent it started, or null if none
        // was started.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void tappingARowOpensTheLinkTheFeedOrTheCategories() throws Exception {
        installSources(SOURCES + "<outline text=\"Empty\"><outline text=\"Gone\" xmlUrl=\"/g.xml\"/></outline>");
        ContentValues values = new ContentValues();
        values.put("invisible", 1);
        ModelManager.updateFeed(RuntimeEnvironment.getApplication(), values, "name=?", new String[] { "Gone" });
        ListView list = startMain();
        texts(list, R.id.main_text);

        Intent link = tap(list, 0);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://example.com/", link.getDataString());

        Intent feed = tap(list, 1);
        assertEquals(FeedItemActivity.class.getName(), feed.getComponent().getClassName());
        assertEquals("/times.xml", feed.getStringExtra(FeedItemActivity.URL));
        assertEquals("Times", feed.getStringExtra(FeedItemActivity.SITE_NAME));
        assertTrue(feed.getBooleanExtra(FeedItemActivity.LEAF, false));

        // A directory opens the same FeedItemActivity with LEAF set to false.
        Intent directory = tap(list, 2);
        assertEquals(FeedItemActivity.class.getName(), directory.getComponent().getClassName());
        assertFalse(directory.getBooleanExtra(FeedItemActivity.LEAF, true));

        // Empty's only child is hidden, so the tap starts nothing and shows no_visible_feed.
        assertEquals(null, tap(list, 3));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_visible_feed), ShadowToast.getTextOfLatestToast());
    }
}
