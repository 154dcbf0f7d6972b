/*
 * Checks that the feed screen for a single top-level source ends up with exactly one Banner3D view
 * in its ad container, whose text is "Ad". It then drives the activity through pause, stop and
 * destroy so that its teardown runs.
 */
package com.talvito.news.kuwait;

import static org.junit.Assert.assertEquals;

import android.widget.RelativeLayout;

import com.startapp.android.publish.banner.banner3d.Banner3D;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BannerAdTest extends TestSupport {

    @Test
    public void theBannerFallsThroughAdMobAndMoPubToStartAppAndIsTornDown() throws Exception {
        installSources("<outline text=\"Times\" xmlUrl=\"" + url("/times.xml") + "\"/>");
        ActivityController<FeedItemActivity> feed = Robolectric.buildActivity(FeedItemActivity.class,
                FeedScreenTest.intent("Times")).setup();
        FeedItemActivity activity = feed.get();
        RelativeLayout ads = (RelativeLayout) activity.findViewById(R.id.adContainer);
        // The ad arrives after setup returns, so the test waits for the container to hold one
        // Banner3D child instead of reading it straight away.
        waitUntil(() -> ads.getChildCount() == 1 && ads.getChildAt(0) instanceof Banner3D);
        assertEquals("Ad", ((Banner3D) ads.getChildAt(0)).getText().toString());

        // Running the rest of the lifecycle exercises the screen's cleanup. The test passes as
        // long as no exception is thrown.
        feed.pause().stop().destroy();
    }
}
