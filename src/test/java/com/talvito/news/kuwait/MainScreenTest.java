package com.talvito.news.kuwait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends TestSupport {

    static final String SOURCES = "<outline text=\"Portal\" type=\"link\" url=\"http://example.com/\"/>"
            + "<outline text=\"Times\" xmlUrl=\"/times.xml\" icon=\"times.png\"/>"
            + "<outline text=\"Daily\"><outline text=\"Local\" xmlUrl=\"/local.xml\"/>"
            + "<outline text=\"Sports\" xmlUrl=\"/sports.xml\"/></outline>";

    private ListView list(MainActivity activity) {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    private String name(ListView list, int row) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return ((TextView) list.getChildAt(row).findViewById(R.id.main_text)).getText().toString();
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void firstRunDownloadsTheSourcesAndListsTheTopLevel() throws Exception {
        serve("/sources.opml", opml("Sources", SOURCES));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals(controller.get().getString(R.string.initialting), message(progress));

        ListView list = list(controller.get());
        waitUntil(() -> list.getCount() == 3);
        assertEquals("Portal", name(list, 0));
        assertEquals("Times", name(list, 1));
        assertEquals("Daily", name(list, 2));
        assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.main_icon)).getDrawable());
    }
}
