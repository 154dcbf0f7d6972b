/*
 * Drives the source editing, details and import screens under Robolectric. In @Before the database
 * is seeded with two top-level feeds, a directory holding two feeds, and one user-added feed named
 * Mine. Helpers open EditFeedSourceActivity for a parent id, read the row names from its
 * RecyclerView after forcing a layout, and click buttons on single rows. Other helpers read
 * columns back through ModelManager.queryFeeds, so each test checks both the screen and the stored
 * rows. The main screen's list serves as a second view of the same data, confirming that changes
 * to order and visibility reach it.
 */
package com.talvito.news.kuwait;

import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;
import com.talvito.news.kuwait.model.ModelManager;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** Issues 7, 8 and 9: the edit, details and import screens. */
@RunWith(RobolectricTestRunner.class)
public class EditSourcesTest extends TestSupport {
    static final String PARENT = "com.talvito.news.kuwait.EditFeedSourceActivity.ParentFeedId", TOP = "Link Times Daily Mine",
            SOURCES = "<outline text='Link' xmlUrl='/e'/><outline text='Times' xmlUrl='/t'/>"
            + "<outline text='Daily'><outline text='Local' xmlUrl='/l'/><outline text='Sport' xmlUrl='/s'/></outline>";

    /**
     * Gathers the requested space-separated columns of every row with this name, in cursor order,
     * into one string. For example, after Times is hidden, col("Times", "invisible") gives "1". No
     * matching row gives the empty string, which the delete test relies on.
     */
    static String col(String name, String columns) {
        try (Cursor c = ModelManager.queryFeeds(getApplication(), "name=?", new String[] { name }, null)) {
            String v = "";
            while (c.moveToNext())
                for (String k : columns.split(" ")) v += " " + c.getString(c.getColumnIndex(k));
            return v.trim();
        }
    }

    @Before
    public void defaultSourcesAndAnOwnOne() {
        installSources(SOURCES);
        // Mine is a top-level leaf (parent -1). It is the only row on which the tests expect edit
        // and delete buttons.
        own("Mine", -1, 1);
    }

    /**
     * Inserts a feed whose url is "/" + name. A leaf value of 1 marks a feed and 0 a directory,
     * and a parent of -1 means top level. It returns the new row id from insertFeed so that
     * children can point at it.
     */
    static long own(String name, long parent, int leaf) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("url", "/" + name);
        v.put("parentid", parent);
        v.put("leaf", leaf);
        return ModelManager.insertFeed(getApplication(), v);
    }

    static Intent started() {
        return shadowOf(getApplication()).getNextStartedActivity();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the parent's list and waits for these names. */
    static RecyclerView edit(long parent, String names) throws Exception {
        // The RecyclerView is taken as the first child of the activity's content view.
        RecyclerView rv = (RecyclerView) ((ViewGroup) start(EditFeedSourceActivity.class, new Intent(getApplication(),
                EditFeedSourceActivity.class).putExtra(PARENT, parent)).findViewById(android.R.id.content)).getChildAt(0);
        // The list loads in the background, so the helper waits for the exact space-joined names
        // before returning.
        waitUntil(() -> names(rv).equals(names));
        return rv;
    }

    static String names(RecyclerView rv) {
        // Laying the list out over a tall 480x4000 area makes it bind a view for every row in
        // these short lists, so getChildCount and getChildAt cover the whole list.
        rv.layout(0, 0, 480, 4000);
        String names = "";
        for (int i = 0; i < rv.getChildCount(); i++)
            names += " " + ((TextView) rv.getChildAt(i).findViewById(R.id.textFeedName)).getText();
        return names.trim();
    }

    static View view(RecyclerView rv, int row, int id) {
        // Calling names first lays the list out, so the child at this row exists and shows the
        // latest data.
        names(rv);
        return rv.getChildAt(row).findViewById(id);
    }

    /**
     * The RecyclerView's context is the activity that hosts it; the shadow of that activity gives
     * access to the options menu and to clicking menu items.
     */
    static ShadowActivity screen(RecyclerView rv) {
        return shadowOf((Activity) rv.getContext());
    }

    /**
     * Starts MainActivity with no intent and returns its row texts joined by spaces, in the same
     * form as names(), so the two screens' orders can be compared.
     */
    static String main() throws Exception {
        ListView l = (ListView) start(MainActivity.class, null).findViewById(android.R.id.list);
        waitUntil(() -> l.getCount() > 0);
        return String.join(" ", texts(l, R.id.main_text));
    }

    @Test
    public void ownSourcesHaveButtonsAndDirectoriesOpen() throws Exception {
        // Rows 0 to 2 come from installSources and have both buttons GONE. Only row 3, Mine, shows
        // edit and delete.
        RecyclerView rv = edit(-1, TOP);
        for (int row = 0; row < 4; row++)
            for (int id : new int[] { R.id.buttonEdit, R.id.buttonDelete })
                assertEquals(row == 3 ? View.VISIBLE : View.GONE, view(rv, row, id).getVisibility());
        // The top level offers three options menu items, while the directory level checked below
        // offers only menu_new.
        assertEquals(3, screen(rv).getOptionsMenu().size());
        // Row 2 is Daily, a directory. Tapping its name starts another edit screen whose PARENT
        // extra is Daily's id.
        view(rv, 2, R.id.textFeedName).performClick();
        Intent intent = started();
        assertEquals("Daily", intent.getStringExtra(FeedItemActivity.SITE_NAME));
        Menu menu = screen(edit(intent.getLongExtra(PARENT, 0), "Local Sport")).getOptionsMenu();
        assertEquals(1, menu.size());
        assertEquals(R.id.menu_new, menu.getItem(0).getItemId());
    }

    @Test
    public void showHideFlipsTheFlagAndIcon() throws Exception {
        RecyclerView rv = edit(-1, TOP);
        // Row 1 is Times.
        view(rv, 1, R.id.buttonShowHide).performClick();
        // The icon is swapped after the change is stored, so the test waits until the button's
        // drawable comes from ic_hide.
        waitUntil(() -> shadowOf(((ImageView) view(rv, 1, R.id.buttonShowHide)).getDrawable()).getCreatedFromResId() == R.drawable.ic_hide);
        // Hiding stores invisible as 1, and Times drops out of the main screen's list.
        assertEquals("1", col("Times", "invisible"));
        assertEquals("Link Daily Mine", main());
    }

    /**
     * Clicks the row's delete button and checks the message of the latest dialog, then returns
     * that dialog for the caller to answer.
     */
    static AlertDialog delete(RecyclerView rv, int row, String message) {
        view(rv, row, R.id.buttonDelete).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, "" + ((TextView) d.findViewById(android.R.id.message)).getText());
        return d;
    }

    @Test
    public void deleteAsksAndYesRemovesWithChildren() throws Exception {
        // Folder is a directory (leaf 0) holding two leaves. It and Last are added after Mine, so
        // the top order becomes TOP, then Folder, then Last.
        long folder = own("Folder", -1, 0);
        own("A", folder, 1);
        own("B", folder, 1);
        own("Last", -1, 1);
        RecyclerView rv = edit(-1, TOP + " Folder Last");
        // Row 3 is Mine; answering no keeps it.
        delete(rv, 3, "Delete Mine?").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Row 4 is Folder. The message counts its two children, and answering yes removes it.
        delete(rv, 4, "Delete Folder and its 2 categories?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> names(rv).equals(TOP + " Last"));
        // The children go with their directory: neither name finds a row, so the joined ids are
        // empty.
        assertEquals("", col("A", "_id") + col("B", "_id"));
        // Gap-free, so the next source added gets a free position.
        assertEquals("4", col("Last", "position"));
        // Mine may get Folder's row view: a source's name opens nothing.
        view(rv, 3, R.id.textFeedName).performClick();
        // getNextStartedActivity returns null when nothing was started.
        assertNull(started());
    }

    /** Drags and drops a row as the ItemTouchHelper does. */
    static void drag(RecyclerView rv, int from, int to) {
        // The fragment's itemTouchCallback is called directly instead of simulating touch
        // gestures.
        EditFeedSourceFragment f = (EditFeedSourceFragment) ((EditFeedSourceActivity) rv.getContext())
                .getSupportFragmentManager().getFragments().get(0);
        // The dragged holder is kept across every step while the target moves one position at a
        // time toward to. For example, dragging from 0 to 2 calls onMove with targets 1 and then
        // 2. Calling names(rv) after each step lays the list out again, so the next
        // findViewHolderForAdapterPosition sees the moved rows.
        RecyclerView.ViewHolder held = rv.findViewHolderForAdapterPosition(from);
        for (int at = from; at != to; names(rv))
            f.itemTouchCallback.onMove(rv, held, rv.findViewHolderForAdapterPosition(at += Integer.signum(to - from)));
        // clearView ends the drag, as ItemTouchHelper does when the row is released.
        f.itemTouchCallback.clearView(rv, held);
    }

    @Test
    public void dragStoresTheOrder() throws Exception {
        // Moving Link from 0 to 2 gives Times Daily Link Mine. Moving it from 2 back to 1 then
        // gives Times Link Daily Mine.
        drag(edit(-1, TOP), 0, 2);
        drag(edit(-1, "Times Daily Link Mine"), 2, 1);
        // Positions are stored from 0: Times 0, Link 1, Daily 2.
        assertEquals("012", col("Times", "position") + col("Link", "position") + col("Daily", "position"));
        assertEquals("Times Link Daily Mine", main());
    }

    static TextView field(Activity a, int id) {
        return (TextView) a.findViewById(id);
    }

    /**
     * Fills in the name and url and taps Save. It returns the same activity so the caller can
     * check field errors or whether the screen finished.
     */
    static Activity save(Activity a, String name, String url) {
        field(a, R.id.editName).setText(name);
        field(a, R.id.editUrl).setText(url);
        a.findViewById(R.id.buttonSave).performClick();
        return a;
    }

    static Activity add(RecyclerView rv) {
        // menu_new starts the details screen; that started intent is then used to build the
        // activity.
        screen(rv).clickMenuItem(R.id.menu_new);
        return start(EditFeedSourceDetailsActivity.class, started());
    }

    @Test
    public void addsSourcesAfterTheirSiblings() throws Exception {
        // Saving with both fields filled finishes the details screen.
        assertTrue(save(add(edit(-1, TOP)), "New", "/n").isFinishing());
        // The new source comes last on both the edit screen and the main screen.
        assertEquals(names(edit(-1, TOP + " New")), main());
        // New is stored at top level (-1) as a leaf, with direct, defaultsource and invisible all
        // 0. Its position is 4, after the four existing rows at 0 to 3.
        assertEquals("-1 /n 1 0 0 0 4", col("New", "parentid url leaf direct defaultsource invisible position"));
        long daily = Long.parseLong(col("Daily", "_id"));
        // Adding from Daily's level puts Extra under Daily, after Local and Sport.
        save(add(edit(daily, "Local Sport")), "Extra", "/e");
        edit(daily, "Local Sport Extra");
    }

    @Test
    public void editSavesNameAndAddressIfNotEmpty() throws Exception {
        view(edit(-1, TOP), 3, R.id.buttonEdit).performClick();
        // The details screen opens filled with Mine's stored name and url, joined here as
        // "Mine/Mine".
        Activity a = start(EditFeedSourceDetailsActivity.class, started());
        assertEquals("Mine/Mine", "" + field(a, R.id.editName).getText() + field(a, R.id.editUrl).getText());
        // A name that is only a space is still flagged Required.
        assertEquals("Required", field(save(a, " ", "/y"), R.id.editName).getError());
        assertEquals("Required", field(save(a, "Yours", ""), R.id.editUrl).getError());
        // Neither rejected save changed the stored url, and neither closed the screen.
        assertEquals("/Mine", col("Mine", "url"));
        assertFalse(a.isFinishing());
        assertTrue(save(a, "Yours", "/y").isFinishing());
        edit(-1, "Link Times Daily Yours");
        assertEquals("/y", col("Yours", "url"));
    }

    /** Taps Import with this address; returns the error shown. */
    static CharSequence importFrom(Activity a, String url) throws Exception {
        // Any earlier error is cleared, so the wait below ends only on a new error or on the
        // screen finishing. The helper returns null when the screen finished.
        TextView field = field(a, R.id.editUrl);
        field.setText(url);
        field.setError(null);
        a.findViewById(R.id.buttonImport).performClick();
        waitUntil(() -> a.isFinishing() || field.getError() != null);
        return field.getError();
    }

    @Test
    public void importRefusesNonOpmlAndAddsOpml() throws Exception {
        // /rss serves a feed rather than an outline list, and /none serves nothing. Both are
        // rejected with import_error.
        serve("/rss", rss("News"));
        serve("/my", opml("My", "<outline text='One' xmlUrl='/1'/><outline text='Two' xmlUrl='/2'/>"
                + "<outline text='Box'><outline text='In1' xmlUrl='/3'/><outline text='In2' xmlUrl='/4'/></outline>"));
        // The top-level edit screen's import item starts ImportOpmlActivity.
        screen(edit(-1, TOP)).clickMenuItem(R.id.menu_import_opml);
        Activity a = start(ImportOpmlActivity.class, started());
        assertEquals("Required", importFrom(a, " "));
        for (String path : new String[] { "/none", "/rss" })
            assertEquals(a.getString(R.string.import_error), importFrom(a, url(path)));
        // The OPML adds five rows: One, Two, Box, and Box's two children. The toast reports that
        // count.
        assertNull(importFrom(a, url("/my")));
        assertEquals("My: 5 sources added", ShadowToast.getTextOfLatestToast());
        assertEquals(names(edit(-1, TOP + " One Two Box")), main());
        edit(Long.parseLong(col("Box", "_id")), "In1 In2");
        // Box has no xmlUrl and is stored as a directory (leaf 0) that is not a default source.
        assertEquals("0 0", col("Box", "leaf defaultsource"));
    }
}
