/*
 * Imports an OPML address typed by the user. A background task downloads and parses it and adds
 * its outlines under the parent id as the user's own rows. It then reports the document's title
 * and the number of rows added, and closes. On any failure the field shows an error and the screen
 * stays open. A dialog the user can't dismiss covers the screen meanwhile.
 */
package com.talvito.news.kuwait;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.talvito.news.kuwait.model.ModelManager;
import com.talvito.news.kuwait.opml.OpmlDocument;
import com.talvito.news.kuwait.opml.OpmlParser;

import java.io.ByteArrayInputStream;

/**
 * Adds the outlines of an OPML file (an http(s) or file address) under the parent as the user's
 * own sources.
 */
public class ImportOpmlActivity extends AppCompatActivity {
	private long parentFeedId;
	private EditText urlField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.import_opml);
		// -1, the top level, when the extra is missing.
		parentFeedId = getIntent().getLongExtra("com.talvito.news.kuwait.EditFeedSourceActivity.ParentFeedId", -1);
		urlField = (EditText) findViewById(R.id.editUrl);
		findViewById(R.id.buttonImport).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = urlField.getText().toString().trim();
				if (url.isEmpty())
					urlField.setError(getString(R.string.required));
				else
					importOpml(url);
			}
		});
	}

	private void importOpml(final String url) {
		AsyncTask<Void, Void, OpmlDocument> task = new AsyncTask<Void, Void, OpmlDocument>() {
			AlertDialog dialog = null;
			// Written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards
			// on the UI thread.
			int added;

			@Override
			protected void onPreExecute() {
				dialog = UIUtils.createProgressDialog(ImportOpmlActivity.this, R.string.importing);
				dialog.show();
			}

			@Override
			protected OpmlDocument doInBackground(Void... params) {
				try {
					OpmlDocument document = OpmlParser.parse(new ByteArrayInputStream(NewsApplication.download(url)));
					// False marks the rows as the user's own, so a default-source rebuild keeps
					// them. Nested outlines are counted too: one directory holding two feeds adds
					// 3.
					added = ModelManager.insertOutlines(ImportOpmlActivity.this, document.outlines, parentFeedId, false);
					return document;
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(OpmlDocument document) {
				dialog.dismiss();
				// Null means the download, the parse or the insert failed. Rows inserted before an
				// insert failure stay.
				if (document == null) {
					urlField.setError(getString(R.string.import_error));
				} else {
					Toast.makeText(ImportOpmlActivity.this, getString(R.string.imported, document.title, added),
							Toast.LENGTH_LONG).show();
					finish();
				}
			}
		};
		AsyncTaskCompat.executeParallel(task);
	}
}
