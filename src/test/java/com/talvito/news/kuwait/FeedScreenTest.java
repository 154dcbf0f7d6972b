/*
 * Tests FeedItemActivity, the news screen for one source, both for a single feed and for a
 * directory of feeds, with RSS provided through serve. intent() builds the launch intent from the
 * stored row, so each test installs its sources before opening the screen. Helpers wait for a list
 * to reach a count and fetch the list on a ViewPager page. pull drives SwipeRefreshLayout with
 * touch events and then calls its listener directly.
 */
package com.talvito.news.kuwait;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.ListPopupWindow;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.talvito.news.kuwait.model.ModelManager;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedScreenTest extends TestSupport {

    static FeedItemActivity open(String name) {
        return Robolectric.buildActivity(FeedItemActivity.class, intent(name)).setup().get();
    }

    /** The intent that the main screen opens a top-level source's feed screen with. */
    static Intent intent(String name) {
        // The lookup is by name, and the row must exist because the result of moveToFirst is not
        // checked.
        Cursor c = ModelManager.queryFeeds(RuntimeEnvironment.getApplication(), "name=?", new String[] { name }, null);
        c.moveToFirst();
        // Leaf rows also carry URL; directories pass only the parent id, the name and the leaf
        // flag.
        boolean leaf = c.getInt(c.getColumnIndex("leaf")) == 1;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedItemActivity.class)
                .putExtra(FeedItemActivity.PARENT_FEED, c.getLong(c.getColumnIndex("_id")))
                .putExtra(FeedItemActivity.SITE_NAME, name).putExtra(FeedItemActivity.LEAF, leaf);
        if (leaf) intent.putExtra(FeedItemActivity.URL, c.getString(c.getColumnIndex("url")));
        c.close();
        return intent;
    }

    static ListView waitForNews(ListView list, int count) throws Exception {
        waitUntil(() -> list.getCount() == count);
        return list;
    }

    /**
     * instantiateItem hands back the fragment for that position, giving that tab's list.
     */
    private ListView page(ViewPager pager, int position) {
        return ((FeedItemFragment) pager.getAdapter().instantiateItem(pager, position)).getListView();
    }

    @Test
    public void aSingleFeedSiteListsItsNewsWithoutTabs() throws Exception {
        installSources("<outline text=\"Times\" xmlUrl=\"" + url("/times.xml") + "\"/>");
        serve("/times.xml", rss("Budget passed", "Rain"));
        ActivityController<FeedItemActivity> controller = Robolectric.buildActivity(FeedItemActivity.class, intent("Times")).setup();
        FeedItemActivity activity = controller.get();
        assertEquals("Times", activity.getSupportActionBar().getSubtitle());
        // A single feed hides the tab bar.
        assertEquals(View.GONE, activity.findViewById(R.id.tabbarContainer).getVisibility());
        ListView list = waitForNews((ListView) activity.findViewById(android.R.id.list), 2);
        assertEquals(asList("Budget passed", "Rain"), texts(list, android.R.id.text1));

        // A rotation keeps the news shown, with no new download.
        served.clear();
        // With nothing served, a reload would fail and show a toast. The null toast checked after
        // the sleep therefore shows that the recreated screen reused its news.
        controller.recreate();
        ListView rotated = (ListView) controller.get().findViewById(android.R.id.list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList("Budget passed", "Rain"), texts(rotated, android.R.id.text1));
        // The sleep and a second idle give any background load time to finish and post its result
        // before the toast is checked.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDirectorySiteHasATabPerVisibleCategoryAndACategoryPopup() throws Exception {
        installSources("<outline text=\"Daily\"><outline text=\"Local\" xmlUrl=\"" + url("/local.xml")
                + "\"/><outline text=\"Sports\" xmlUrl=\"" + url("/sports.xml")
                + "\"/><outline text=\"Economy\" xmlUrl=\"" + url("/economy.xml") + "\"/></outline>");
        serve("/local.xml", rss("Local news"));
        serve("/sports.xml", rss("Sports news"));
        serve("/economy.xml", rss("Economy news"));
        FeedItemActivity activity = open("Daily");
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        // The tabs come out as Economy, Sports, Local, not in the outline's order of Local,
        // Sports, Economy.
        waitUntil(() -> tabs.getTabCount() == 3);
        assertEquals("Economy", tabs.getTabAt(0).getText());
        assertEquals("Local", tabs.getTabAt(2).getText());
        assertEquals(asList("Economy news"), texts(waitForNews(page(pager, 0), 1), android.R.id.text1));

        tabs.getTabAt(1).select();
        assertEquals(asList("Sports news"), texts(waitForNews(page(pager, 1), 1), android.R.id.text1));

        activity.findViewById(R.id.buttonCategory).performClick();
        // categoryPopup is private, so reflection reads it to reach the popup's list.
        Field field = FeedItemActivity.class.getDeclaredField("categoryPopup");
        field.setAccessible(true);
        ListPopupWindow popup = (ListPopupWindow) field.get(activity);
        assertTrue(popup.isShowing());
        ListView names = popup.getListView();
        assertEquals(asList("Economy", "Sports", "Local"), texts(names, R.id.categoryText));
        // Picking the third name, Local, moves the pager to page 2.
        names.performItemClick(names.getChildAt(2), 2, 2);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(asList("Local news"), texts(waitForNews(page(pager, 2), 1), android.R.id.text1));
    }

    /** Pulls the list down; the layout then shows its spinner and calls its listener. */
    private static void pull(SwipeRefreshLayout view) throws Exception {
        // All events share one timestamp. The moves step down 50 px at a time from y 60 to 1000,
        // well past the distance that starts a refresh.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 60; y <= 1000; y += 50)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1000, 0));
        assertTrue(view.isRefreshing());
        // The layout calls its listener when its spinner's animation ends, which takes drawn frames.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // mListener is the layout's private field that holds the listener the activity registered.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view)).onRefresh();
    }

    @Test
    public void pullToRefreshReloadsTapOpensTheLinkAndAFailureKeepsTheNews() throws Exception {
        installSources("<outline text=\"Times\" xmlUrl=\"" + url("/times.xml") + "\"/>");
        serve("/times.xml", rss("First"));
        FeedItemActivity activity = open("Times");
        ListView list = waitForNews((ListView) activity.findViewById(android.R.id.list), 1);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipeRefresh);
        // The layout is given a size so that it handles the pull.
        swipe.measure(0, 0);
        swipe.layout(0, 0, 480, 800);

        serve("/times.xml", rss("Second", "First"));
        pull(swipe);
        // The new download has two items, so the count reaching 2 shows that the refresh reloaded.
        waitForNews(list, 2);
        assertTrue(!swipe.isRefreshing());

        texts(list, android.R.id.text1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Tapping an item starts ACTION_VIEW with that item's link, here url("/news/Second").
        assertEquals(url("/news/Second"), browser.getDataString());

        // With nothing served, the next pull fails. The screen shows load_news_error and keeps
        // both earlier items.
        served.clear();
        pull(swipe);
        waitUntil(() -> activity.getString(R.string.load_news_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(asList("Second", "First"), texts(list, android.R.id.text1));
    }
}
