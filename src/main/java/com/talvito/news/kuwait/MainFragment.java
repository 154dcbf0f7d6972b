/*
 * Shows a list of feed sources that share one parent, whose id comes from the fragment arguments,
 * and opens whichever entry is tapped. When the activity is created, it does one of three things:
 * it restores the default sources, it runs a first-time database setup, or it starts loading at
 * once. The first two run in background tasks and start the loader only after they finish, and
 * only if the fragment is still attached. The loader's cursor feeds the adapter, and its column
 * positions are stored once so the view binder and the click handler can read rows. Each pause
 * marks the list for a fresh query on the next resume.
 */
package com.talvito.news.kuwait;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvito.news.kuwait.model.FeedCursorLoader;
import com.talvito.news.kuwait.model.ModelManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

public class MainFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Created in onCreate with no cursor; rows arrive only through onLoadFinished.
	 */
	private SimpleCursorAdapter adapter;
	/**
	 * Column positions in the loaded cursor; they stay 0 until the first non-null cursor is
	 * delivered.
	 */
	private int nameIndex;
	private int iconIndex;
	private int urlIndex;
	private int idIndex;
	private int isDirectIndex;
	private int isLeafIndex;
	private int isMobileIndex;
	
	/**
	 * Decoded icons keyed by file name, kept for the fragment's lifetime; a name whose loading
	 * throws is not stored, so it is tried again on the next bind.
	 */
	private HashMap<String, Bitmap> iconCache = new HashMap<String, Bitmap>();
	/**
	 * Set on every pause so the next resume runs the query again instead of reusing the last
	 * result.
	 */
	private boolean needRestartLoading = false;
	/**
	 * Guards the column lookup so it happens only for the first non-null cursor.
	 */
	private boolean mappedIndex = false;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final Activity activity = getActivity();
		Intent intent = activity.getIntent();

		// && binds tighter than ||, so this is true if the intent asks for a restore, or if the
		// application reports that sources need updating from a download.
		if (intent != null
				&& intent.getBooleanExtra("RestoreDefaultSource", false)
                || NewsApplication.getInstance().isNeedUpdateSourceFromDownloaded()) {
			boolean forceDeleteCustomSource = intent.getBooleanExtra(
					"RestoreForceDeleteCustomSource", false);
			restoreDefaultSource(activity, forceDeleteCustomSource);
		}else if(NewsApplication.getInstance().isFirstTimeRunning(activity)){
			//show dialog download first time
			initFirstTime(activity);
		}else {
			// Normal path: the sources are already in place, so loading can start at once.
			loadFeedSources();
			checkAutoService(activity);
			NewsApplication.getInstance().checkLatestSource();
		}
	}

	/**
	 * Rebuilds the database and fetches sources off the main thread behind a progress dialog; on
	 * success it loads the list, and on failure it shows an error whose OK button closes the
	 * activity.
	 */
	private void initFirstTime(final Activity activity) {
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            AlertDialog dialog = null;
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				
				// Errors from dismissing are ignored so the result handling below still runs.
				if(dialog!=null && dialog.isShowing()){
					try {
                        dialog.dismiss();
                    } catch (Exception e) {

                    }
				}
				// A screen that was left or rebuilt meanwhile has no resources or loaders to use.
				if (!isAdded())
					return;
				
				if(!result){
					AlertDialog.Builder builder= new AlertDialog.Builder(activity);
            		builder.setTitle(R.string.app_name);
            		builder.setMessage(MainFragment.this.getResources().getString(R.string.update_source_error, MainFragment.this.getResources().getString(R.string.app_name)));
            		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Without sources the screen has nothing to show, so the host activity
							// is closed.
							activity.finish();
						}
					});
                    builder.create().show();
				}else {
                    loadFeedSources();
                    checkAutoService(activity);
                }
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
				// onPreExecute runs on the main thread before doInBackground, so the dialog is up
				// before the work starts.
				dialog = UIUtils.createProgressDialog(getContext(), R.string.initialting);
            	dialog.show();
                
			}
			@Override
			protected Boolean doInBackground(Void... params) {
				return NewsApplication.getInstance().resetDatabaseAndUpdateFeedSources(activity);
			}
		};
		// Runs on the parallel thread pool, so the task does not queue behind other AsyncTasks
		// that run serially by default.
		AsyncTaskCompat.executeParallel(task);
	}

	/**
	 * Restores the default sources in the background, optionally deleting custom ones as well,
	 * then loads the list and rechecks the auto-download service.
	 */
	private void restoreDefaultSource(final Activity activity,
			final boolean forceDeleteCustomSource) {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            AlertDialog dialog = null;
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				
				if(dialog!=null && dialog.isShowing()){
					try {
                        dialog.dismiss();
                    } catch (Exception e) {

                    }
				}
				if (!isAdded())
					return;

				// The restore returns no result, so loading always follows once the fragment is
				// still attached.
				loadFeedSources();
				checkAutoService(activity);
			}
			@Override
			protected Void doInBackground(Void... params) {
				NewsApplication.getInstance().restoreDefaultSource(activity,
						forceDeleteCustomSource);
				return null;
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
                
				dialog = UIUtils.createProgressDialog(getContext(), R.string.restoring_default);
            	dialog.show();
			}
		};

		
		AsyncTaskCompat.executeParallel(task);
	}

	/**
	 * Starts or stops the background download service to match the auto-download setting.
	 */
	private void checkAutoService(Activity activity) {
		NewsApplication application = NewsApplication.getInstance();
		if (application.isAutoDownload(activity))
			application.startAutoService(activity);
		else
			application.stopAutoService(activity);
	}

	/**
	 * Returns -1 when there are no arguments or the key is absent; for example, an argument of 42
	 * gives loader id 42 and selects rows with parentid 42.
	 */
	private long getParentFeedID() {
		long id = -1;
		if (getArguments() != null)
			id = getArguments().getLong(FeedItemActivity.PARENT_FEED, -1);

		return id;
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		// init adapter and bind with the list view
		String from[] = { "icon", "name" };
		// The "icon" and "name" columns go to the icon and text views; flag 0 turns off the
		// adapter's own requery, so updates come only from the loader.
		adapter = new SimpleCursorAdapter(getActivity(), R.layout.main_item, null, from,
				new int[] { R.id.main_icon, R.id.main_text },
				0);
		// site names are always right-aligned
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			// Returning true tells the adapter this view was bound here; returning false leaves it
			// to the default binding.
			public boolean setViewValue(View view, Cursor cursor,
					int columnIndex) {
				

				boolean ret = false;
				int viewId = view.getId();

				if (viewId == R.id.main_text) {
					// Reads through the stored nameIndex rather than the columnIndex that is
					// passed in.
					String siteName = cursor.getString(nameIndex);
					TextView textView = (TextView) view;
					textView.setText(siteName);
					textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
					ret = true;
				} else if (viewId == R.id.main_icon) {
					String iconName = cursor.getString(iconIndex);
					ImageView imageView = (ImageView) view;
					Bitmap icon = getBitmapIcon(iconName);				
					// A missing or undecodable icon falls back to the bundled default image.
					if(icon == null)
						icon = getBitmapIcon("ic_site_default.png");
					
					imageView.setImageBitmap(icon);

					ret = true;
				}

				return ret;
			}
		});

		setListAdapter(adapter);
	}

	/**
	 * Looks in the cache first, then in the app's private files directory, then in the assets; for
	 * example, "a.png" that is absent from the files directory is opened from assets/a.png.
	 */
	private Bitmap getBitmapIcon(String iconName) {
		Bitmap bitmapIcon = iconCache.get(iconName);
		
		if (bitmapIcon == null) {
			InputStream iconStream = null;
			try {
				File dir = getActivity().getFilesDir();
				File file = new File(dir, iconName);
				
				if (file.exists()) {
					iconStream = new FileInputStream(file);
				} else {
					AssetManager assetManager = getActivity().getAssets();	
					iconStream = assetManager.open(iconName);
				}

				// decodeStream returns null for data it cannot decode; that null is stored, but it
				// reads back as null, so the name is retried on the next lookup.
				bitmapIcon = BitmapFactory.decodeStream(iconStream);
				iconCache.put(iconName, bitmapIcon);
				
			} catch (Exception ignore) {

			} finally {
				if (iconStream != null)
					try {
						iconStream.close();
					} catch (Exception ignore) {
					}
			}
		}

		return bitmapIcon;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With a null root, no layout parameters from the container are applied to the inflated
		// view.
		return inflater.inflate(R.layout.main_list, null);
	}
	

	@Override
	public void onResume(){
		super.onResume();
		
		if(needRestartLoading){
			try {
				// restartLoader drops the old loader's data and runs the query again; any
				// exception is ignored and the flag is still cleared.
				getActivity().getSupportLoaderManager().restartLoader((int) getParentFeedID(), null, this);
			} catch (Exception e) {
			}
			needRestartLoading = false;
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		needRestartLoading = true;
	}

	private void loadFeedSources() {		
		// initLoader reuses an existing loader with the same id and delivers its last cursor
		// instead of querying again.
		getActivity().getSupportLoaderManager().initLoader(
				(int) getParentFeedID(), null, this);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Cursor c = adapter.getCursor();
		// Returns when there is no cursor, it is closed, or the clicked row is not in it.
		if (c == null || c.isClosed() || !c.moveToPosition(position))
			return;
		
		// Flags are stored as integers, and only 1 counts as true.
		boolean isDirect = c.getInt(isDirectIndex) == 1;
		boolean isLeaf = c.getInt(isLeafIndex) == 1;
		long feedSourceId = c.getLong(idIndex);
		String siteName = c.getString(nameIndex);

		/*
		 * Case1: Page that contains a single link to a website
		 */
		if (isDirect) {
			
			// Hands the stored URL to any app that handles ACTION_VIEW.
			String url = c.getString(urlIndex);
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    			startActivity(browserIntent);
		} else
			/*
			 * Case2: Page that contains at least a site link
			 */
		if (isLeaf) {
			Intent intent = new Intent(getActivity(), FeedItemActivity.class);
			String url = c.getString(urlIndex);

			intent.putExtra(FeedItemActivity.PARENT_FEED, feedSourceId);
			intent.putExtra(FeedItemActivity.URL, url);
			intent.putExtra(FeedItemActivity.SITE_NAME, siteName);
			intent.putExtra(FeedItemActivity.LEAF, true);
			
			startActivity(intent);
            
		} else {
			/*
			 * Case3: Page that contains sites/directories
			 */
			int numSite = ModelManager.countSubVisibleFeed(getActivity(), feedSourceId);
			if(numSite==0)
				Toast.makeText(getActivity(), R.string.no_visible_feed, Toast.LENGTH_LONG).show();
			else {
				Intent intent = new Intent(getActivity(), FeedItemActivity.class);
				intent.putExtra(FeedItemActivity.PARENT_FEED, feedSourceId);
				intent.putExtra(FeedItemActivity.SITE_NAME, siteName);
				intent.putExtra(FeedItemActivity.LEAF, false);
				startActivity(intent);
			}
		}
	}

	

	/**
	 * Selects the visible rows under the current parent; at the top level the arguments are {"-1",
	 * "0"}.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)

	{ // now create and return a CursorLoader that will take care of
		// creating a Cursor for the data being displayed
		FeedCursorLoader cursorLoader = new FeedCursorLoader(
				getActivity(),
				"parentid=? AND invisible=?",
				new String[] { getParentFeedID() + "", 0 + "" });
		// Content changes are delivered at most once per second.
		cursorLoader.setUpdateThrottle(1000);

		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		
		//map index only once time
		if (!mappedIndex && data != null) {
			mappedIndex = true;
			nameIndex = data.getColumnIndex("name");
			iconIndex = data.getColumnIndex("icon");
			isDirectIndex = data.getColumnIndex("direct");
			isMobileIndex = data.getColumnIndex("mobile");
			urlIndex = data.getColumnIndex("url");
			idIndex = data.getColumnIndex("_id");
			isLeafIndex = data.getColumnIndex("leaf");
		}		
		
		// swapCursor does not close the previous cursor; the loader remains its owner.
		adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor.
		adapter.swapCursor(null);
	}

	@Override
	public void startActivity(Intent intent) {
		// Every activity started from this fragment, including the browser, gets the application's
		// enter animation.
		super.startActivity(intent);

		NewsApplication.setEnterAnimation(getActivity());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
