/*
 * Shows one level of the source tree for editing. The title is the site-name extra, or the app
 * name without it. An EditFeedSourceFragment receives all the intent's extras, such as the parent
 * feed id, as its arguments.
 */
package com.talvito.news.kuwait;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts the EditFeedSourceFragment of one level of the sources, handing it the intent's extras.
 */
public class EditFeedSourceActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String siteName = getIntent().getStringExtra(FeedItemActivity.SITE_NAME);
		setTitle(siteName != null ? siteName : getString(R.string.app_name));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Only on a first creation. After a rotation the fragment manager restores the existing
		// fragment, and adding another would stack a second one.
		if (savedInstanceState == null) {
			EditFeedSourceFragment fragment = new EditFeedSourceFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}
}
