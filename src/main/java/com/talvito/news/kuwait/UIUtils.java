/*
 * Static UI helpers shared by the screens: a progress dialog that blocks input, applying the
 * keep-screen-on setting to a window, and the handler for the feed menu, which starts the edit,
 * share or settings screen.
 */
package com.talvito.news.kuwait;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ProgressBar;

public class UIUtils {

	/**
	 * A dialog with the message and a spinner that the user can't dismiss.
	 */
	public static AlertDialog createProgressDialog(Context context, int messageId) {
		return new AlertDialog.Builder(context).setMessage(messageId)
				.setView(new ProgressBar(context)).setCancelable(false).create();
	}

	/**
	 * Keeps the window on while the "keep the screen on" setting is set.
	 */
	public static void setKeepScreenOn(Activity activity) {
		// Clears the flag when the setting is off, so calling this again after a change also takes
		// away a flag set earlier.
		if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("keep_screen_on", false))
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Handles the items of R.menu.feed on a screen that lists the children of parentFeedId.
	 */
	public static boolean onFeedMenuItemSelected(Activity activity, MenuItem item, long parentFeedId,
			String siteName) {
		Intent intent;
		switch (item.getItemId()) {
		case R.id.menu_edit:
			intent = new Intent(activity, EditFeedSourceActivity.class);
			// The key is spelled out as a literal. EditFeedSourceDetailsActivity and
			// ImportOpmlActivity read the same string, so they must change together.
			intent.putExtra("com.talvito.news.kuwait.EditFeedSourceActivity.ParentFeedId", parentFeedId);
			intent.putExtra(FeedItemActivity.SITE_NAME, siteName);
			break;
		case R.id.menu_share_this_app:
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.store_link));
			break;
		case R.id.menu_settings:
			intent = new Intent(activity, SettingsActivity.class);
			break;
		default:
			// False lets the caller pass the item on, as MainActivity does to its superclass.
			return false;
		}
		// Every case that reaches here has set the intent, so one start serves all three.
		activity.startActivity(intent);
		return true;
	}
}
