/*
 * Application singleton holding the shared file, network and job helpers and the flow of the
 * default sources list. A first run downloads the list, fetches its icons, builds the rows and
 * only then stores the list, whose presence ends the first run. Later, checkLatestSource keeps a
 * differing list aside, and restoreDefaultSource promotes it and rebuilds. Both rebuilding methods
 * are synchronized on the instance, so their deletes and inserts never interleave.
 */
package com.talvito.news.kuwait;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContentValues;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.talvito.news.kuwait.db.InternalDatabaseHelper;
import com.talvito.news.kuwait.model.ModelManager;
import com.talvito.news.kuwait.opml.OpmlDocument;
import com.talvito.news.kuwait.opml.OpmlOutline;
import com.talvito.news.kuwait.opml.OpmlParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;

/**
 * Holds the sources list: the stored copy (sources.opml in the files directory) that the
 * default sources are built from, and a newer downloaded one waiting to be applied.
 */
public class NewsApplication extends Application {
	static final String SOURCES_FILE = "sources.opml";
	static final String DOWNLOADED_SOURCES_FILE = "sources_downloaded.opml";
	private static final int AUTO_DOWNLOAD_JOB_ID = 1;

	/**
	 * Set in onCreate, which runs before any activity or service of the app is created.
	 */
	private static NewsApplication instance;

	public static NewsApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	/**
	 * The first run lasts until a sources list has been downloaded and stored.
	 */
	public boolean isFirstTimeRunning(Context context) {
		return !context.getFileStreamPath(SOURCES_FILE).exists();
	}

	/**
	 * Downloads the sources list and its icons, fills the database from it and stores the list.
	 * Returns false, storing nothing, when the download or the list fails. Runs one at a time, as a
	 * rotated first screen starts its own run.
	 */
	public synchronized boolean resetDatabaseAndUpdateFeedSources(Context context) {
		try {
			// The list is stored only after the rebuild has run, so any failure before that leaves
			// isFirstTimeRunning true for a retry.
			byte[] sources = download(getSourcesUrl());
			OpmlDocument document = parseAndDownloadIcons(sources);
			rebuildSources(context, document, true);
			writeFile(getFileStreamPath(SOURCES_FILE), sources);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Downloads the sources list in the background and keeps it, with its icons, as the
	 * downloaded list when it differs from the stored one.
	 */
	public void checkLatestSource() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					byte[] sources = download(getSourcesUrl());
					// On a first run the stored file is missing and readFile gives null, so any
					// download counts as different.
					if (!Arrays.equals(sources, readFile(getFileStreamPath(SOURCES_FILE)))) {
						// Parsed first, so a body that isn't OPML throws and is never kept. The
						// icons are fetched before the file appears, so a later rebuild finds
						// them.
						parseAndDownloadIcons(sources);
						writeFile(getFileStreamPath(DOWNLOADED_SOURCES_FILE), sources);
					}
				} catch (Exception ignored) {
				}
			}
		}).start();
	}

	public boolean isNeedUpdateSourceFromDownloaded() {
		return getFileStreamPath(DOWNLOADED_SOURCES_FILE).exists();
	}

	/**
	 * Makes a downloaded list the stored one, then rebuilds the default sources from the stored
	 * list, placing the user's own top-level sources after them, or removing them too when
	 * forceDeleteCustomSource is set.
	 */
	public synchronized void restoreDefaultSource(Context context, boolean forceDeleteCustomSource) {
		File downloaded = getFileStreamPath(DOWNLOADED_SOURCES_FILE);
		// On Android renameTo replaces the existing stored list. Once moved,
		// isNeedUpdateSourceFromDownloaded turns false.
		if (downloaded.exists())
			downloaded.renameTo(getFileStreamPath(SOURCES_FILE));
		try {
			byte[] sources = readFile(getFileStreamPath(SOURCES_FILE));
			rebuildSources(context, OpmlParser.parse(new ByteArrayInputStream(sources)),
					forceDeleteCustomSource);
		} catch (Exception ignored) {
		}
	}

	private void rebuildSources(Context context, OpmlDocument document, boolean deleteCustomSources) {
		// A null selection deletes every row. Otherwise only rows with defaultsource=1 go, at
		// every level.
		ModelManager.deleteFeed(context, deleteCustomSources ? null : "defaultsource=1", null);
		Cursor own = ModelManager.queryFeeds(context, "parentid=-1", null, "position");
		// Counted before the inserts, so ownCount covers only the surviving top-level rows, and 0
		// when custom sources were deleted.
		int ownCount = own.getCount();
		// insertFeed gives each top-level default the next position after the remaining rows, so
		// the defaults start at ownCount.
		ModelManager.insertOutlines(context, document.outlines, -1, true);
		// The defaults were added after the own sources: move them to the front and the own
		// sources, in their order, after them.
		ContentValues values = new ContentValues();
		// Example: 2 own rows at 0 and 1, then 5 defaults inserted at 2..6. This loop moves the
		// own rows to 5 and 6, and the UPDATE below subtracts 2 from the defaults, giving 0..4.
		while (own.moveToNext()) {
			values.put("position", document.outlines.size() + own.getPosition());
			// Column 0 is _id, the table's first column, since queryFeeds selects all columns.
			ModelManager.updateFeed(context, values, "_id=?", new String[] { "" + own.getLong(0) });
		}
		own.close();
		// Only top-level defaults shift. With ownCount 0 nothing moves.
		InternalDatabaseHelper.getInstance(context).getWritableDatabase().execSQL(
				"UPDATE feeds SET position = position - ? WHERE parentid = -1 AND defaultsource = 1",
				new Object[] { ownCount });
	}

	private OpmlDocument parseAndDownloadIcons(byte[] sources) throws Exception {
		OpmlDocument document = OpmlParser.parse(new ByteArrayInputStream(sources));
		downloadIcons(document.outlines);
		return document;
	}

	/**
	 * Icons sit beside the sources list on the server. One that can't be fetched is skipped:
	 * the main screen falls back to a bundled icon.
	 */
	private void downloadIcons(List<OpmlOutline> outlines) {
		for (OpmlOutline outline : outlines) {
			if (outline.icon != null) {
				try {
					// The icon attribute is resolved against the sources list's address, so a
					// relative name is fetched from beside it. The body is saved under that same
					// name in the files directory.
					writeFile(getFileStreamPath(outline.icon), download(new URL(new URL(getSourcesUrl()), outline.icon).toString()));
				} catch (Exception ignored) {
				}
			}
			// Recurses into every outline, so the icons of nested sources are fetched too.
			downloadIcons(outline.children);
		}
	}

	private String getSourcesUrl() {
		// A sources_url preference overrides the address in the resources.
		return PreferenceManager.getDefaultSharedPreferences(this).getString("sources_url",
				getString(R.string.sources_url));
	}

	/**
	 * Writes through a temporary file, so a reader never sees half a file.
	 */
	public static void writeFile(File file, byte[] data) throws IOException {
		// The temporary file sits in the target's directory, so the rename stays on one file
		// system.
		File temp = new File(file.getPath() + ".tmp");
		FileOutputStream out = new FileOutputStream(temp);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		temp.renameTo(file);
	}

	public static byte[] readFile(File file) throws IOException {
		// Null, not an exception, for a missing file. checkLatestSource compares against that
		// null.
		return file.exists() ? readAll(new FileInputStream(file)) : null;
	}

	/**
	 * Reads an http(s) or file address whole.
	 */
	public static byte[] download(String address) throws IOException {
		URLConnection connection = new URL(address).openConnection();
		// Both timeouts are 15 seconds. The read timeout bounds each read, not the whole download.
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		return readAll(connection.getInputStream());
	}

	/**
	 * Holds the whole body in memory, and closes the stream even when a read fails.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; )
				out.write(buffer, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	public static void setEnterAnimation(Activity activity) {
		activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
	}

	public static void setLeaveAnimation(Activity activity) {
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
	}

	public boolean isAutoDownload(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_download", false);
	}

	/**
	 * Schedules AutoDownloadService to run hourly while the network is up.
	 */
	public void startAutoService(Context context) {
		// A fixed job id, so scheduling again replaces the earlier job and stopAutoService can
		// cancel it.
		JobInfo job = new JobInfo.Builder(AUTO_DOWNLOAD_JOB_ID,
				new ComponentName(context, AutoDownloadService.class))
				.setPeriodic(AlarmManager.INTERVAL_HOUR)
				.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
				.build();
		((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(job);
	}

	public void stopAutoService(Context context) {
		((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(AUTO_DOWNLOAD_JOB_ID);
	}

	/**
	 * True when Google Play installed the app.
	 */
	public boolean isGoogleAppStore() {
		// A sideloaded install has no installer name, so this gives false.
		return "com.android.vending".equals(getPackageManager().getInstallerPackageName(getPackageName()));
	}
}
