/*
 * Lists one feed's news. On creation it shows the copy AutoDownloadService kept for the
 * PARENT_FEED id, or the news saved before a rotation. A pull to refresh, or the host's flag,
 * downloads the URL argument on a background task, parses it as RSS and replaces the list. The
 * shared news list is the SimpleAdapter's data, so every change goes through showNews, which
 * notifies the adapter. Tapping an item opens its link in another app.
 */
package com.talvito.news.kuwait;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The news of one feed (the URL argument): its RSS items' titles and dates, in the feed's order.
 */
public class FeedItemFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener {
	/**
	 * When set, the news are loaded from the network once the activity is created.
	 */
	public boolean needToLoadNewsFromNetworkOnActivityCreated = false;

	/**
	 * Each map holds an item's title, link and pubDate. The list is the adapter's data and is
	 * saved whole in the instance state.
	 */
	private final List<Map<String, String>> news = new ArrayList<Map<String, String>>();
	private SimpleAdapter adapter;
	private SwipeRefreshLayout swipeRefreshLayout;

	/**
	 * Where AutoDownloadService keeps the latest copy of a feed.
	 */
	static File getKeptFeedFile(Context context, long feedId) {
		// Named from the feed's row id, in the app's files directory. AutoDownloadService writes
		// this path and onCreate reads it.
		return context.getFileStreamPath("feed_" + feedId + ".xml");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new SimpleAdapter(getActivity(), news, android.R.layout.simple_list_item_2,
				new String[] { "title", "pubDate" }, new int[] { android.R.id.text1, android.R.id.text2 });
		setListAdapter(adapter);
		// readFile returns null for a missing file, and the parse then fails. Any failure here is
		// ignored, leaving the list empty until a load.
		try {
			File kept = getKeptFeedFile(getActivity(), getArguments().getLong(FeedItemActivity.PARENT_FEED, -1));
			showNews(parseRss(NewsApplication.readFile(kept)));
		} catch (Exception ignored) {
		}
		// A fragment restored after a rotation shows the news that it had.
		if (savedInstanceState != null)
			showNews((List<Map<String, String>>) savedInstanceState.getSerializable("news"));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Copied into an ArrayList so the Bundle holds a Serializable list. The maps come from
		// parseRss as HashMaps.
		outState.putSerializable("news", new ArrayList<Map<String, String>>(news));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		swipeRefreshLayout = (SwipeRefreshLayout) inflater.inflate(R.layout.feed_item_fragment, container, false);
		swipeRefreshLayout.setOnRefreshListener(this);
		return swipeRefreshLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The flag is read once, here, after the view exists. A host must set it before the
		// fragment's activity is created.
		if (needToLoadNewsFromNetworkOnActivityCreated)
			loadNewsFromNetworkWithoutSwipeRefreshLayout();
	}

	/**
	 * Pull to refresh: the layout shows its spinner until the load ends.
	 */
	@Override
	public void onRefresh() {
		loadNews();
	}

	/**
	 * Same load as a pull to refresh. The layout's spinner is not turned on here, only turned off
	 * when the load ends.
	 */
	public void loadNewsFromNetworkWithoutSwipeRefreshLayout() {
		loadNews();
	}

	private void loadNews() {
		// Read on the UI thread and captured, so the background task doesn't touch the arguments.
		final String url = getArguments().getString(FeedItemActivity.URL);
		AsyncTask<Void, Void, List<Map<String, String>>> task = new AsyncTask<Void, Void, List<Map<String, String>>>() {
			@Override
			protected List<Map<String, String>> doInBackground(Void... params) {
				try {
					// Any download or parse failure becomes null, which onPostExecute reports as
					// an error toast.
					return parseRss(NewsApplication.download(url));
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(List<Map<String, String>> result) {
				// Stopped first, so the spinner also ends on a failed load or when the fragment
				// has left its activity.
				if (swipeRefreshLayout != null)
					swipeRefreshLayout.setRefreshing(false);
				// A fragment detached during the load has no activity for a toast or an update, so
				// the result is dropped.
				if (getActivity() == null)
					return;
				if (result == null)
					Toast.makeText(getActivity(), R.string.load_news_error, Toast.LENGTH_LONG).show();
				else
					showNews(result);
			}
		};
		// Runs on the parallel executor, so a slow feed doesn't queue behind other AsyncTasks of
		// the app, such as an OPML import.
		AsyncTaskCompat.executeParallel(task);
	}

	private void showNews(List<Map<String, String>> items) {
		news.clear();
		news.addAll(items);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// An item without a link element does nothing when tapped.
		String link = news.get(position).get("link");
		if (link != null)
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
	}

	/**
	 * The title, link and pubDate of each item of an RSS 2.0 document.
	 */
	private static List<Map<String, String>> parseRss(byte[] data) throws Exception {
		// A null encoding lets the parser take it from the XML declaration.
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new ByteArrayInputStream(data), null);
		parser.nextTag();
		// Throws unless the root element is rss. An HTML page or an Atom feed then ends as the
		// load error, not an empty list.
		parser.require(XmlPullParser.START_TAG, null, "rss");
		List<Map<String, String>> items = new ArrayList<Map<String, String>>();
		Map<String, String> item = null;
		// Fields count only while an item is open, so the channel's own title and link, which come
		// before any item, are skipped. Example: <item><title>A</title><link>L</link></item> adds
		// {title=A, link=L} with no pubDate. nextText consumes each field's end tag.
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			String name = parser.getName();
			if (event == XmlPullParser.START_TAG) {
				if ("item".equals(name))
					item = new HashMap<String, String>();
				else if (item != null && ("title".equals(name) || "link".equals(name) || "pubDate".equals(name)))
					item.put(name, parser.nextText());
			} else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
				items.add(item);
				item = null;
			}
		}
		return items;
	}
}
