/*
 * Loader that keeps one open cursor at a time. loadInBackground queries and watches FEEDS_URI, and
 * deliverResult swaps in the new cursor and closes the previous one. Stop, cancel and reset
 * release cursors that will not be shown.
 */
package com.talvito.news.kuwait.model;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loads the rows of the feeds table that match a selection, ordered by position (ascending
 * unless a sort order such as "DESC" is given), and reloads when ModelManager changes the table.
 */
public class FeedCursorLoader extends AsyncTaskLoader<Cursor> {
	/**
	 * Calls onContentChanged, which reloads a started loader or marks the change for the next
	 * start.
	 */
	private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
	private final String selection;
	private final String[] selectionArgs;
	private final String sortOrder;
	private Cursor cursor;

	public FeedCursorLoader(Context context, String selection, String[] selectionArgs) {
		this(context, selection, selectionArgs, "ASC");
	}

	public FeedCursorLoader(Context context, String selection, String[] selectionArgs,
			String sortOrder) {
		super(context);
		this.selection = selection;
		this.selectionArgs = selectionArgs;
		this.sortOrder = sortOrder;
	}

	@Override
	public Cursor loadInBackground() {
		// The sort order is appended after "position ", so "DESC" gives "position DESC".
		Cursor c = ModelManager.queryFeeds(getContext(), selection, selectionArgs,
				"position " + sortOrder);
		// Runs the query here in the background, so the UI thread doesn't do it when it first
		// reads the rows.
		c.getCount();
		c.registerContentObserver(observer);
		// With the notification URI set, ModelManager's notifyChange on FEEDS_URI reaches the
		// cursor, which passes it to the observer.
		c.setNotificationUri(getContext().getContentResolver(), ModelManager.FEEDS_URI);
		return c;
	}

	@Override
	public void deliverResult(Cursor data) {
		// A result arriving after a reset has no user, so it is closed.
		if (isReset()) {
			if (data != null)
				data.close();
			return;
		}
		Cursor old = cursor;
		cursor = data;
		if (isStarted())
			super.deliverResult(data);
		// The old cursor is closed only after the new one is delivered, so the adapter never holds
		// a closed cursor.
		if (old != null && old != data && !old.isClosed())
			old.close();
	}

	@Override
	protected void onStartLoading() {
		if (cursor != null)
			deliverResult(cursor);
		// Loads when nothing is cached or the table changed while the loader was stopped.
		if (takeContentChanged() || cursor == null)
			forceLoad();
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(Cursor data) {
		// A cancelled load's cursor is never delivered, so it is closed here.
		if (data != null && !data.isClosed())
			data.close();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		if (cursor != null && !cursor.isClosed())
			cursor.close();
		cursor = null;
	}
}
