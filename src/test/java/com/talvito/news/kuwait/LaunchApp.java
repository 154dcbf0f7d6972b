/*
 * Launches MainActivity as the launcher would, against whatever sources address the app is set to,
 * and prints the names the main screen lists. It then draws the window into a bitmap and saves it
 * to target/screenshot.png. It runs under the JUnit runner but asserts nothing, and NATIVE
 * graphics mode makes the drawing produce real pixels.
 */
package com.talvito.news.kuwait;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command: launches the launcher activity as a phone would, against the
 * sources address the app is set to (the stand-in server in stubs/server by default), prints what
 * the main screen lists and saves a screenshot to target/screenshot.png. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Waits for up to 200 rounds of 100 ms, about 20 seconds, idling the main looper each
        // round so that posted work runs. It stops early once the list has rows.
        for (int i = 0; i < 200 && list.getCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
            // A showing dialog whose message differs from the initialising text is treated as the
            // outcome: its text is printed and the wait stops.
            if (dialog != null && dialog.isShowing() && message != null
                    && !message.getText().toString().equals(activity.getString(R.string.initialting))) {
                System.out.println("Dialog: " + message.getText());
                break;
            }
            Thread.sleep(100);
        }

        System.out.println(activity.getString(R.string.app_name) + " lists:");
        for (int i = 0; i < list.getCount(); i++) {
            // The list's items are cursor rows, so their name column gives each source's name.
            android.database.Cursor row = (android.database.Cursor) list.getItemAtPosition(i);
            System.out.println("  " + row.getString(row.getColumnIndex("name")));
        }

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. ARGB_8888 keeps full colour and alpha,
        // and PNG ignores the quality value of 100 because the format is lossless.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
