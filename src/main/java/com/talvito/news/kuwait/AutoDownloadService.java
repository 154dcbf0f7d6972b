/*
 * Runs as a scheduled job. onStartJob hands the work to a new thread, and that thread later calls
 * jobFinished. The thread downloads every visible feed row that is neither a directory (leaf=1)
 * nor a web link (direct=0). It writes each one into the per-feed file that FeedItemFragment reads
 * before its own network load.
 */
package com.talvito.news.kuwait;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.database.Cursor;

import com.talvito.news.kuwait.model.ModelManager;

/**
 * The auto download job: keeps the latest copy of every visible feed on the device, where
 * FeedItemFragment shows it before its own load.
 */
public class AutoDownloadService extends JobService {

	@Override
	public boolean onStartJob(final JobParameters params) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				downloadFeeds(AutoDownloadService.this);
				jobFinished(params, false);
			}
		}).start();
		// True tells the scheduler that the work goes on in the thread. jobFinished with false
		// then ends it without asking for a retry.
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		// True asks the scheduler to reschedule the job when it is stopped. Nothing here stops the
		// download thread.
		return true;
	}

	static void downloadFeeds(Context context) {
		Cursor feeds = ModelManager.queryFeeds(context, "invisible=0 AND leaf=1 AND direct=0", null, null);
		try {
			while (feeds.moveToNext()) {
				// A feed that fails to download or to write is skipped, so one bad address doesn't
				// stop the rest. writeFile leaves the previous copy in place on failure.
				try {
					byte[] news = NewsApplication.download(feeds.getString(feeds.getColumnIndex("url")));
					NewsApplication.writeFile(FeedItemFragment.getKeptFeedFile(context,
							feeds.getLong(feeds.getColumnIndex("_id"))), news);
				} catch (Exception ignored) {
				}
			}
		} finally {
			feeds.close();
		}
	}
}
