/*
 * Launcher screen. It sets the toolbar and, on a first creation only, adds a MainFragment with the
 * launch intent's extras. It serves the feed menu for the top level, id -1 with no site name, and
 * drops the share item unless Google Play installed the app.
 */
package com.talvito.news.kuwait;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The launcher: the top-level sources in a MainFragment, which reads the launch intent's extras.
 */
public class MainActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

		if (savedInstanceState == null) {
			MainFragment fragment = new MainFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.contentContainer, fragment).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.feed, menu);
		if (!NewsApplication.getInstance().isGoogleAppStore())
			menu.removeItem(R.id.menu_share_this_app);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// UIUtils returns false for an item it doesn't handle, leaving that item to the
		// superclass.
		return UIUtils.onFeedMenuItemSelected(this, item, -1, null) || super.onOptionsItemSelected(item);
	}
}
