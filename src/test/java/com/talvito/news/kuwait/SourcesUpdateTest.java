/*
 * Checks how the downloaded sources list reaches the main screen, running under Robolectric
 * against the local server and fresh database set up by TestSupport. A changed list is fetched in
 * the background while the old one is still shown, and it is applied only on the next start,
 * behind a restoring dialog, with the user's own sources kept after it. A failed or unchanged
 * download leaves the update flag clear. Restoring the defaults from the edit screen asks for
 * confirmation, then relaunches the main screen without the user's own sources.
 */
package com.talvito.news.kuwait;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.talvito.news.kuwait.model.ModelManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SourcesUpdateTest extends TestSupport {
    /**
     * NEW is OLD with a "Gazette" outline and its icon in front, so applying it should put exactly
     * one new row ahead of "Times".
     */
    static final String OLD = "<outline text=\"Times\" xmlUrl=\"/t.xml\"/>";
    static final String NEW = "<outline text=\"Gazette\" xmlUrl=\"/g.xml\" icon=\"g.png\"/>" + OLD;

    private final Application app = RuntimeEnvironment.getApplication();
    private final NewsApplication news = NewsApplication.getInstance();

    /**
     * A null intent gives a plain launch; waits for at least one row, failing after about ten
     * seconds, and returns the row texts top to bottom.
     */
    private List<String> startMain(Intent intent) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        waitUntil(() -> list.getCount() > 0);
        return texts(list, R.id.main_text);
    }

    /**
     * Parent id -1 matches the ParentFeedId the edit-screen test opens with, so these rows are the
     * ones that screen lists as the user's own.
     */
    private void addOwnSource(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("parentid", -1);
        ModelManager.insertFeed(app, values);
    }

    @Test
    public void aNewerListIsDownloadedOnStartAndAppliedOnTheNextKeepingOwnSourcesAfterIt() throws Exception {
        installSources(OLD);
        addOwnSource("Mine");
        serve("/sources.opml", opml("Sources", NEW));
        serve("/g.png", "icon");
        // The download has only begun at this point, so the first start still shows the installed
        // list followed by the own source.
        assertEquals(asList("Times", "Mine"), startMain(null));
        waitUntil(news::isNeedUpdateSourceFromDownloaded);
        // The icon named by NEW's icon attribute has been saved in the app's files directory under
        // that name.
        assertTrue(app.getFileStreamPath("g.png").exists());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(app.getString(R.string.restoring_default), MainScreenTest.message(ShadowDialog.getLatestDialog()));
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Three rows means the downloaded list is applied: two from NEW plus "Mine" kept last.
        waitUntil(() -> list.getCount() == 3);
        assertEquals(asList("Gazette", "Times", "Mine"), texts(list, R.id.main_text));
        assertFalse(news.isNeedUpdateSourceFromDownloaded());
    }

    @Test
    public void aFailedOrUnchangedUpdateDownloadChangesNothing() throws Exception {
        installSources(OLD);
        // The server still returns the same OLD list here, which covers the unchanged case;
        // clearing below turns the next fetch into a 404, the failed case.
        assertEquals(asList("Times"), startMain(null));
        served.clear();
        assertEquals(asList("Times"), startMain(null));
        // The expected result is the flag staying false, so there is no condition for waitUntil; a
        // fixed pause gives the background download time to finish.
        Thread.sleep(500);
        assertFalse(news.isNeedUpdateSourceFromDownloaded());
    }

    @Test
    public void restoringTheDefaultsFromTheEditScreenRemovesOwnSourcesWithoutNetwork() throws Exception {
        installSources(OLD);
        addOwnSource("Mine");
        // With nothing served, "Times" surviving the relaunch shows the restore did not need the
        // network.
        served.clear();
        Intent edit = new Intent(app, EditFeedSourceActivity.class)
                .putExtra("com.talvito.news.kuwait.EditFeedSourceActivity.ParentFeedId", -1L);
        EditFeedSourceActivity activity = Robolectric.buildActivity(EditFeedSourceActivity.class, edit).setup().get();

        shadowOf(activity).clickMenuItem(R.id.menu_reload);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(activity).clickMenuItem(R.id.menu_reload);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the confirm click so the relaunch intent is recorded before it
        // is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertEquals(asList("Times"), startMain(relaunch));
    }
}
