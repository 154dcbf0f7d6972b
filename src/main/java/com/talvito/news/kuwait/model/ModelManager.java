/*
 * Static access to the feeds table through the shared InternalDatabaseHelper. Each write goes
 * straight to the database and then notifies FEEDS_URI, even when no row changed. An insert is
 * appended under its parent by counting the existing children. insertOutlines walks an OPML tree
 * depth first, so a directory's row and id exist before its children are stored under it.
 */
package com.talvito.news.kuwait.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.talvito.news.kuwait.db.InternalDatabaseHelper;
import com.talvito.news.kuwait.opml.OpmlOutline;

import java.util.List;

/**
 * Reads and writes the feeds table. Every write notifies FEEDS_URI, so open FeedCursorLoaders
 * reload.
 */
public class ModelManager {
	public static final String TABLE = "feeds";
	/**
	 * Used as a key for change notifications; no query here goes through a ContentResolver.
	 */
	public static final Uri FEEDS_URI = Uri.parse("content://com.talvito.news.kuwait/feeds");

	private static SQLiteDatabase db(Context context) {
		return InternalDatabaseHelper.getInstance(context).getWritableDatabase();
	}

	private static void notifyChange(Context context) {
		context.getContentResolver().notifyChange(FEEDS_URI, null);
	}

	public static Cursor queryFeeds(Context context, String selection, String[] selectionArgs,
			String orderBy) {
		return db(context).query(TABLE, null, selection, selectionArgs, null, null, orderBy);
	}

	public static int countSubVisibleFeed(Context context, long parentId) {
		// Counts only the children of parentId that are not hidden. A parent with none gives 0.
		return (int) DatabaseUtils.queryNumEntries(db(context), TABLE, "parentid=? AND invisible=0",
				new String[] { "" + parentId });
	}

	public static int countSubFeedSourcesByParentId(Context context, long parentId) {
		return (int) DatabaseUtils.queryNumEntries(db(context), TABLE, "parentid=?",
				new String[] { "" + parentId });
	}

	public static int deleteFeed(Context context, String where, String[] whereArgs) {
		int count = db(context).delete(TABLE, where, whereArgs);
		notifyChange(context);
		return count;
	}

	public static int updateFeed(Context context, ContentValues values, String where,
			String[] whereArgs) {
		int count = db(context).update(TABLE, values, where, whereArgs);
		notifyChange(context);
		return count;
	}

	/**
	 * Adds a row under parentid after its siblings, giving it the next free position.
	 */
	public static long insertFeed(Context context, ContentValues values) {
		// A missing parentid makes getAsLong return null, and the unboxing then throws.
		long parentId = values.getAsLong("parentid");
		// The position is the number of siblings: under a parent with 3 rows the new one gets 3.
		values.put("position", countSubFeedSourcesByParentId(context, parentId));
		long id = db(context).insert(TABLE, null, values);
		notifyChange(context);
		return id;
	}

	/**
	 * Stores the outlines under parentId after its children, in document order: an outline with
	 * children becomes a directory holding them, one of type "link" a web link, any other a feed.
	 * Returns the number of rows added.
	 */
	public static int insertOutlines(Context context, List<OpmlOutline> outlines, long parentId,
			boolean defaultSource) {
		int count = 0;
		for (OpmlOutline outline : outlines) {
			// An outline with children is a directory even when it also has an xmlUrl, and its row
			// gets leaf 0.
			boolean directory = !outline.children.isEmpty();
			boolean direct = "link".equals(outline.type);
			ContentValues values = new ContentValues();
			values.put("name", outline.text);
			values.put("icon", outline.icon);
			// A link keeps its url attribute; a feed or directory keeps its xmlUrl, which may be
			// null for a directory. invisible and mobile take the column defaults.
			values.put("url", direct ? outline.url : outline.xmlUrl);
			values.put("parentid", parentId);
			values.put("direct", direct ? 1 : 0);
			values.put("leaf", directory ? 0 : 1);
			values.put("defaultsource", defaultSource ? 1 : 0);
			// The new row's id becomes the parent of its children. Example: a directory with two
			// feeds returns 3, the directory and both feeds.
			long id = insertFeed(context, values);
			count++;
			if (directory)
				count += insertOutlines(context, outline.children, id, defaultSource);
		}
		return count;
	}
}
