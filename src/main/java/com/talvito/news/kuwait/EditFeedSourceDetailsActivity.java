/*
 * Form for one feed source. With ITEM_ID it loads that row's name and url into the fields, and
 * saving updates them. Without it, saving inserts a new feed under the parent id passed by the
 * edit screen. Both fields are trimmed and required, and a successful save closes the screen.
 */
package com.talvito.news.kuwait;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.talvito.news.kuwait.model.ModelManager;

/**
 * Adds a feed source under the parent, or edits the name and address of the one in ITEM_ID.
 */
public class EditFeedSourceDetailsActivity extends AppCompatActivity {
	public static final String ITEM_ID = "com.talvito.news.kuwait.EditFeedSourceDetailsActivity.ITEM_ID";

	private long parentFeedId;
	private long itemId;
	private EditText nameField;
	private EditText urlField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_feed_source_details);
		// -1 when the extra is absent, the same value the table uses for top-level rows.
		parentFeedId = getIntent().getLongExtra("com.talvito.news.kuwait.EditFeedSourceActivity.ParentFeedId", -1);
		// -1 means add rather than edit.
		itemId = getIntent().getLongExtra(ITEM_ID, -1);
		nameField = (EditText) findViewById(R.id.editName);
		urlField = (EditText) findViewById(R.id.editUrl);

		// Filled from the database only on a first creation. After a rotation the EditTexts
		// restore what the user had typed instead of being overwritten.
		if (itemId != -1 && savedInstanceState == null) {
			Cursor c = ModelManager.queryFeeds(this, "_id=?", new String[] { "" + itemId }, null);
			if (c.moveToFirst()) {
				nameField.setText(c.getString(c.getColumnIndex("name")));
				urlField.setText(c.getString(c.getColumnIndex("url")));
			}
			c.close();
		}

		findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	private void save() {
		String name = nameField.getText().toString().trim();
		String url = urlField.getText().toString().trim();
		if (name.isEmpty()) {
			nameField.setError(getString(R.string.required));
			return;
		}
		if (url.isEmpty()) {
			urlField.setError(getString(R.string.required));
			return;
		}

		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("url", url);
		// An edit changes only name and url, keeping the row's parent, position and flags.
		if (itemId != -1) {
			ModelManager.updateFeed(this, values, "_id=?", new String[] { "" + itemId });
		} else {
			// A new row is a visible plain feed marked as the user's own (defaultsource 0). A
			// default-source rebuild therefore keeps it unless custom sources are deleted too.
			// insertFeed adds its position.
			values.put("parentid", parentFeedId);
			values.put("leaf", 1);
			values.put("direct", 0);
			values.put("defaultsource", 0);
			values.put("invisible", 0);
			ModelManager.insertFeed(this, values);
		}
		finish();
	}
}
