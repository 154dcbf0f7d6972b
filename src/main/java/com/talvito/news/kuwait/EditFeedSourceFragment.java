/*
 * Shows the feed sources whose parentid equals a parent feed id and lets the user reorder, show or
 * hide, delete, edit and open them. Rows come from a cursor loader whose id and selection both use
 * that parent id, and the loader hands each cursor to the adapter. The adapter binds each row and
 * stores the row id, name and visibility as view tags. Shared click listeners read those tags and
 * call into the fragment. Each database write here is followed by reloadData, which restarts the
 * loader so the list matches the table again.
 */
package com.talvito.news.kuwait;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvito.news.kuwait.db.InternalDatabaseHelper;
import com.talvito.news.kuwait.model.FeedCursorLoader;
import com.talvito.news.kuwait.model.ModelManager;

/**
 * The fragment is its own loader callback, and its one loader is identified by parentFeedId cast
 * to int.
 */
public class EditFeedSourceFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private String path;
	private String siteName;
	/**
	 * The default of -1 is kept when no arguments arrive. It is used both as the loader id and as
	 * the parentid value in queries.
	 */
	private long parentFeedId = -1;

	/**
	 * The adapter is created in onCreateView; the loader callbacks and drag callback reach rows
	 * through it.
	 */
	private EditFeedSourceAdapter adapter;

	private LayoutManagerType currentLayoutManagerType;
	
	/**
	 * The bind code keeps this helper so a touch on a row's move handle can start a drag.
	 */
	private ItemTouchHelper itemTouchHelper;
	
	/**
	 * Dragging only reorders rows on screen while the finger moves; the database is written once,
	 * when the drag ends in clearView.
	 */
	ItemTouchHelper.Callback itemTouchCallback = new ItemTouchHelper.Callback() {	
		
		// Holds the first source position of the current gesture, while dragTo holds the latest
		// target; -1 means unset. Dragging row 2 down to 5 calls onMove(2,3), (3,4), (4,5),
		// leaving dragFrom=2 and dragTo=5.
		private int dragFrom = -1;
		private int dragTo = -1;
		
		@Override
		public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
			final int fromPosition = viewHolder.getAdapterPosition();
			final int toPosition = target.getAdapterPosition();

			if (dragFrom == -1) {
				dragFrom = fromPosition;
			}
			dragTo = toPosition;

			// Only the adapter's animation moves; the cursor keeps its old row order, so dragFrom
			// and dragTo still index the rows as they were before the drag.
			adapter.notifyItemMoved(fromPosition, toPosition);
			return true;

		}

		@Override
		public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
			
		}
		
		// Adapter indices are turned into row ids and stored position values by reading the
		// unchanged cursor. The write then works in the table's own position numbering.
		private void reallyMoved(int from, int to) {
			long fromId = adapter.getItemId(from);
            int fromPosition = adapter.getItemPosition(from);
			long toId = adapter.getItemId(to);
            int toPosition = adapter.getItemPosition(to);

			moveFeedItem(fromId, fromPosition, toId, toPosition);
		}
		
		@Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);

            // A gesture with no move, or one that returns the row to where it started, writes
            // nothing.
            if(dragFrom != -1 && dragTo != -1 && dragFrom != dragTo) {
                reallyMoved(dragFrom, dragTo);
            }

            // Resetting both fields makes the next gesture record a fresh starting row.
            dragTo = -1;
            dragFrom = -1;
        }
		
		@Override
		public boolean isLongPressDragEnabled() {
			// Long press is off, so drags start only from the move handle's touch listener.
			return false;
		}
		
		@Override
		public boolean isItemViewSwipeEnabled() {
			return false;
		}
		
		@Override
		public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
			// Rows may be dragged in all four directions; swiping is never offered.
			return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END);
		}
		
	};
	

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		RecyclerView recyclerView = (RecyclerView) inflater.inflate(
				R.layout.edit_feed_source_fragment, container, false);

		// setHasFixedSize is used on its own here; no other layout setting is shown.
		recyclerView.setHasFixedSize(true);

		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(
				getActivity());

		recyclerView.setLayoutManager(layoutManager);

		adapter = new EditFeedSourceAdapter();
		recyclerView.setAdapter(adapter);

		// The helper must exist before rows are bound, because each row's move handle calls
		// startDrag on it.
		itemTouchHelper = new ItemTouchHelper(itemTouchCallback);
		itemTouchHelper.attachToRecyclerView(recyclerView);
		
		return recyclerView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			// The key matches the extra that add, importOpml and the edit listeners put into their
			// intents.
			parentFeedId = args.getLong(
					"com.talvito.news.kuwait.EditFeedSourceActivity.ParentFeedId", -1);
			siteName = args.getString(FeedItemActivity.SITE_NAME);
		}

		setHasOptionsMenu(true);

		// Starting the loader here uses getActivity(), so the fragment must already be attached
		// when onCreate runs.
		initData();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.feed_edit, menu);

		// Remove Reset and Import menus if the current feed source is sub feed source
		Intent myIntent = getActivity().getIntent();
		// This reads the activity's intent, not the fragment arguments. Any parent id other than
		// -1 marks a nested level, which loses the reload and import items.
		long itemId = myIntent.getLongExtra(
				"com.talvito.news.kuwait.EditFeedSourceActivity.ParentFeedId", -1);
		if (itemId != -1) {
			menu.removeItem(R.id.menu_reload);
            menu.removeItem(R.id.menu_import_opml);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {

		case R.id.menu_reload:

			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setMessage(R.string.confirm_restore).setTitle(R.string.app_name)
					.setCancelable(false)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							// The restore starts only after the user confirms.
							// setCancelable(false) means the dialog closes only through a button.
							restoreDefaultSources();
						}
					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			AlertDialog alert = builder.create();

			alert.show();

			break;
			
            case R.id.menu_new:
            add();
            break;
            
            case R.id.menu_import_opml:
            importOpml();
            break;

			case android.R.id.home:
				getActivity().finish();
				break;

			default:
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * No rows are touched here. The app's launch intent is started with CLEAR_TOP and two boolean
	 * extras.
	 */
	private void restoreDefaultSources() {
		Intent i = getActivity().getBaseContext().getPackageManager()
				.getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("RestoreDefaultSource", true);
		i.putExtra("RestoreForceDeleteCustomSource", true);
		getActivity().startActivity(i);
	}
	
	private void importOpml() {
	
			Intent editIntent = new Intent(getActivity(), ImportOpmlActivity.class);
			editIntent.putExtra("com.talvito.news.kuwait.EditFeedSourceActivity.ParentFeedId", parentFeedId);
			getActivity().startActivity(editIntent);
	}

	/**
	 * The new source's details screen receives this level's parent id, so it is created at the
	 * current level.
	 */
	private void add() {
		Intent editIntent = new Intent(getActivity(), EditFeedSourceDetailsActivity.class);
		editIntent.putExtra("com.talvito.news.kuwait.EditFeedSourceActivity.ParentFeedId", parentFeedId);
		editIntent.putExtra(FeedItemActivity.SITE_NAME, siteName);
		editIntent.putExtra(FeedItemActivity.PATH, path);

		getActivity().startActivity(editIntent);
	}

	private void initData() {
		// Because the id is cast to int, the top level uses loader id -1.
		getActivity().getSupportLoaderManager().initLoader((int) parentFeedId, null, this);
	}

	private void reloadData() {
        try {
            // Exceptions are ignored, for example when getActivity() returns null after the
            // fragment has detached.
            getActivity().getSupportLoaderManager().restartLoader((int) parentFeedId, null, this);
        } catch(Exception ignored) {}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putSerializable(KEY_LAYOUT_MANAGER,
				currentLayoutManagerType);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		FeedCursorLoader cursorLoader;
		// Any id other than this level's gets no loader.
		if (id != (int) parentFeedId) {
			cursorLoader = null;
		} else {
			String selection = "parentid=?";

			// parentFeedId is turned into text for the bound argument; at the top level this
			// selects rows whose parentid is -1.
			String[] param = new String[] { "" + parentFeedId };

			cursorLoader = new FeedCursorLoader(getActivity(), selection, param);

			// Reloads triggered by content changes are delivered at most every 500 ms.
			cursorLoader.setUpdateThrottle(500);
		}
		return cursorLoader;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The loader is restarted on every resume, so edits made in the activities launched from
		// here show up on return.
		reloadData();
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		// swapCursor does not close the previous cursor.
		adapter.swapCursor(data);

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Clearing the cursor also clears the adapter's column indexes, so the next cursor looks
		// them up again.
		adapter.changeCursor(null);
	}

	private class EditFeedSourceAdapter extends RecyclerView.Adapter<EditFeedSourceAdapter.ViewHolder> {

		public class ViewHolder extends RecyclerView.ViewHolder {
			private View view = null;

			public ViewHolder(View itemView) {
				super(itemView);

				this.view = itemView;
			}

			public View getView() {
				return view;
			}

		}

		private Cursor cursor = null;

        @Override
        public long getItemId(int position) {
            // Moves the shared cursor, so any later read must reposition it first. Returns 0 when
            // there is no usable cursor or the position is out of range.
            return (cursorValid && cursor != null && cursor.moveToPosition(position)) ? cursor.getLong(idIndex) : 0;
        }

        public int getItemPosition(int cursorPosition) {
            // Returns the row's stored position column, not the adapter index. For example, index
            // 0 may hold position 3.
            return (cursorValid && cursor != null && cursor.moveToPosition(cursorPosition)) ? cursor.getInt(positionIndex) : 0;
        }

		@Override
		public void setHasStableIds(boolean hasStableIds) {
			// Whatever argument is passed, stable ids are turned on.
			super.setHasStableIds(true);
		}

		/**
		 * Set by swapCursor and by the data set observer; while false, getItemCount returns 0 and
		 * binding throws.
		 */
		private boolean cursorValid = false;

		// Create new views (invoked by the layout manager)
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// create a new view
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_feed_source_item, parent, false);
			return new ViewHolder(v);
		}

		// Replace the contents of a view (invoked by the layout manager)
		@Override
		public void onBindViewHolder(final ViewHolder holder, int position) {
			// - get element from your dataset at this position
			// - replace the contents of the view with that element

			if (!cursorValid) {
				throw new IllegalStateException("Cursor is not valid yet for reading");
			}

			if (!cursor.moveToPosition(position)) {
				throw new IllegalStateException("Could not move the cursor to the position " + position);
			}

			View view = holder.getView();

			long id = cursor.getLong(idIndex);

			ImageView buttonShowHide = (ImageView) view.findViewById(R.id.buttonShowHide);

			// An invisible value of 0 shows the ic_show icon. The value is kept as a tag so the
			// click can flip it without reading the cursor again.
			int currentVisible = cursor.getInt(invisibleIndex);

			if (currentVisible == 0) {
				buttonShowHide.setImageResource(R.drawable.ic_show);
			} else {
				buttonShowHide.setImageResource(R.drawable.ic_hide);
			}

			buttonShowHide.setTag(R.id.tagItemId, id);
			buttonShowHide.setTag(R.id.tagFeedVisible, currentVisible);
			buttonShowHide.setOnClickListener(showHideButtonListener);

			// Rows whose defaultsource column is 1 lose their edit and delete buttons; every other
			// row gets both.
			boolean isDefault = cursor.getInt(defaultIndex) == 1;

			View buttonEdit = view.findViewById(R.id.buttonEdit);
			if (!isDefault) {
				buttonEdit.setVisibility(View.VISIBLE);
				buttonEdit.setTag(R.id.tagItemId, id);
				buttonEdit.setOnClickListener(editButtonListener);
			} else {
				buttonEdit.setVisibility(View.GONE);
			}

			String fName = cursor.getString(nameIndex);

			View buttonDelete = view.findViewById(R.id.buttonDelete);

			if (!isDefault) {
				buttonDelete.setVisibility(View.VISIBLE);
                buttonDelete.setTag(R.id.tagItemId, id);
				buttonDelete.setTag(R.id.tagFeedName, fName);
				buttonDelete.setOnClickListener(deleteButtonListener);
			} else {
				buttonDelete.setVisibility(View.GONE);
			}

            TextView nameTextView = (TextView)view.findViewById(R.id.textFeedName);
            nameTextView.setText(fName);
			nameTextView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

			// Only rows whose leaf column is 0 make their name open another list with this row as
			// the parent.
			boolean leaf = cursor.getInt(leafIndex) == 0;
			nameTextView.setOnClickListener(null); // a reused row may hold a directory's listener
            if (leaf) {
                nameTextView.setTag(R.id.tagItemId, id);
                nameTextView.setTag(R.id.tagFeedName, fName);
                nameTextView.setOnClickListener(editDetailFeedListener);
            }

			View buttonMove = view.findViewById(R.id.buttonMove);

			// The listener returns false, so the touch still reaches the view, and only
			// ACTION_DOWN starts the drag.
			buttonMove.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {

					if(MotionEventCompat.getActionMasked(motionEvent) == MotionEvent.ACTION_DOWN) {
						itemTouchHelper.startDrag(holder);
					}
					return false;
				}
			});


		}

		// Return the size of your dataset (invoked by the layout manager)
		@Override
		public int getItemCount() {
			int cnt = 0;
			if (cursorValid && cursor != null) {
				cnt = cursor.getCount();
			}

			return cnt;
		}

		/**
		 * Becomes true once column indexes are read from a cursor, and becomes false again when
		 * the cursor is cleared.
		 */
		private boolean boundIndex = false;

        private int idIndex;
        private int nameIndex;
		private int defaultIndex;
        private int invisibleIndex;
        private int positionIndex;
		private int leafIndex;

		/**
		 * Tracks the current cursor. Invalidation makes the list empty until onChanged or a new
		 * swap marks it valid.
		 */
		private DataSetObserver dataSetObserver = new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				cursorValid = true;
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				super.onInvalidated();
				cursorValid = false;
				notifyDataSetChanged();
			}
		};

		/**
		 * Passing the same cursor again returns null and changes nothing. Otherwise the new cursor
		 * is returned, not the old one.
		 */
		public Cursor swapCursor(Cursor newCursor) {
			if (newCursor == cursor) {
				return null;
			}
			Cursor oldCursor = cursor;
			if (oldCursor != null) {
				// Without unregistering, an invalidation of the old cursor would still flip
				// cursorValid for the new one.
				oldCursor.unregisterDataSetObserver(dataSetObserver);
			}
			cursor = newCursor;
			if (cursor != null) {

				// Column indexes are looked up only for the first non-null cursor after none. Later
				// cursors must use the same column layout.
				if (!boundIndex) {
					boundIndex = true;

					// Only _id is required; the other columns use getColumnIndex.
					idIndex = cursor.getColumnIndexOrThrow("_id");
                    nameIndex = cursor.getColumnIndex("name");
					defaultIndex = cursor.getColumnIndex("defaultsource");
                    invisibleIndex = cursor.getColumnIndex("invisible");
                    positionIndex = cursor.getColumnIndex("position");
					leafIndex = cursor.getColumnIndex("leaf");
				}

				cursor.registerDataSetObserver(dataSetObserver);
				// notify the observers about the new cursor
				cursorValid = true;
				notifyDataSetChanged();
			} else {
                idIndex = -1;
				boundIndex = false;
				cursorValid = false;
				// notify the observers about the lack of a data set

				notifyDataSetChanged();
			}

			return cursor;
		}

		/**
		 * Closing happens only if swapCursor returns a non-null cursor.
		 */
		public void changeCursor(Cursor newCursor) {
			Cursor old = swapCursor(newCursor);
			if (old != null) {
				old.close();
			}
		}

		public Cursor getCursor() {
			return cursor;
		}

		/**
		 * One listener instance of each kind serves every row; the tags on the clicked view tell
		 * it which row to act on.
		 */
		private ShowHideButtonListener showHideButtonListener = new ShowHideButtonListener();

		private EditButtonListener editButtonListener = new EditButtonListener();

		private DeleteButtonListener deleteButtonListener = new DeleteButtonListener();

		private EditDetailFeedListener editDetailFeedListener = new EditDetailFeedListener();

	}

	/**
	 * A progress dialog is shown on the UI thread, the rows are deleted in the background, and
	 * then the list is reloaded.
	 */
	private void deleteItem(long feedId) {

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			AlertDialog dialog = null;

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);

				// Dismissal is guarded because the dialog's window may already be gone when the
				// task finishes.
				if(dialog != null && dialog.isShowing()) {
					try {
						dialog.dismiss();
					} catch(Exception ignored) {}
				}

				reloadData();
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				dialog = UIUtils.createProgressDialog(getContext(), R.string.deleting);

				dialog.show();
			}

			@Override
			protected Void doInBackground(Void... params) {

				// The later siblings move up one, so the positions stay gap-free for insertFeed.
				InternalDatabaseHelper.getInstance(getActivity()).getWritableDatabase().execSQL(
						"UPDATE feeds SET position = position - 1 WHERE parentid = ? AND position > (SELECT position FROM feeds WHERE _id = ?)",
						new Object[] { parentFeedId, feedId });
				// Direct children of the feed are deleted first, then the feed's own row.
				ModelManager.deleteFeed(getActivity(), "parentid=?",
						new String[] { "" + feedId });
				ModelManager.deleteFeed(getActivity(), "_id=?", new String[] { "" + feedId });

				return null;
			}
		};

		// executeParallel runs the task on the thread pool instead of the serial executor.
		AsyncTaskCompat.executeParallel(task);

	}

	/**
	 * The update runs on the calling thread, then the loader restarts.
	 */
	private void setItemVisible(long feedId, int visible) {
		ContentValues values = new ContentValues();
		values.put("invisible", visible);
		ModelManager.updateFeed(getActivity(), values, "_id=?", new String[] { "" + feedId });

		reloadData();
	}

	/**
	 * The rows between the two positions shift by one, then the moved row takes the target
	 * position. From 1 to 3: rows at 2 and 3 become 1 and 2, and the moved row becomes 3. From 3
	 * to 1: rows at 1 and 2 become 2 and 3, and the moved row becomes 1.
	 */
	private void moveFeedItem(long fromId, int fromPosition, long toId, int toPosition) {
		if (fromId != toId) {
            String cmd;
            if (fromPosition < toPosition) {
                // The bound excludes fromPosition, so the moved row is untouched until its own
                // update below.
                String where = "position > " + fromPosition + " AND position <= " + toPosition + " AND parentid=" + parentFeedId;
                String set = "position=(position - 1)";

                cmd = "UPDATE feeds SET " + set + " WHERE " + where;
            }else{
                // Here the excluded bound is fromPosition as well, so the moved row again keeps
                // its old value until the explicit update.
                String where = "position >= " + toPosition + " AND position < " + fromPosition + " AND parentid=" + parentFeedId;
                String set = "position=(position + 1)";

                cmd = "UPDATE feeds SET " + set + " WHERE " + where;
            }

			SQLiteDatabase db = InternalDatabaseHelper.getInstance(getActivity()).getWritableDatabase();

            db.execSQL(cmd);

            ContentValues values = new ContentValues();
            values.put("position", toPosition);
            // The moved row is found by id, not by position, because its position now clashes with
            // a shifted sibling.
            ModelManager.updateFeed(getActivity(), values, "_id=?", new String[] { ""
                    + fromId });

            reloadData();

		}

	}

	/**
	 * A view without an item id tag does nothing. The value that doAction returns is not used by
	 * onClick.
	 */
	private abstract class FeedButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			Object itemIdTag = view.getTag(R.id.tagItemId);

			if (itemIdTag != null ) {
				// The tag was stored as a boxed long by the bind code, so the cast unboxes it.
				long itemId = (long) itemIdTag;

				doAction(itemId, view);

			}
		}

		public abstract boolean doAction(long itemId, View view);
	}

	private class ShowHideButtonListener extends FeedButtonListener {
		@Override
		public boolean doAction(long itemId, View view) {

			Object visibleTag = view.getTag(R.id.tagFeedVisible);
			if (visibleTag != null) {
				int currentVisible = (int) visibleTag;

				// Flips the invisible flag between 0 and 1 using the value captured at bind time.
				int newVisible = currentVisible == 0 ? 1 : 0;

				setItemVisible(itemId, newVisible);
			}
			return false;

		}
	}

	private class EditButtonListener extends FeedButtonListener {

		@Override
		public boolean doAction(long itemId, View view) {
			Intent editIntent = new Intent(getActivity(), EditFeedSourceDetailsActivity.class);
			editIntent.putExtra("com.talvito.news.kuwait.EditFeedSourceActivity.ParentFeedId", parentFeedId);
			editIntent.putExtra(EditFeedSourceDetailsActivity.ITEM_ID, itemId);
			editIntent.putExtra(FeedItemActivity.PATH, path);

			getActivity().startActivity(editIntent);

			return false;
		}
	}

	private class DeleteButtonListener extends FeedButtonListener {

		@Override
		public boolean doAction(final long itemId, View view) {

			String fName = null;

			Object nameTag = view.getTag(R.id.tagFeedName);

			if (nameTag != null) {
				fName = (String) nameTag;
			}

			final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

			alert.setTitle(R.string.app_name);

			// The child count picks the confirmation text. With 1 child the singular category word
			// is used, with more the plural, and with 0 the plain delete message.
			int cnt = ModelManager.countSubFeedSourcesByParentId(getActivity(), itemId);
			if (cnt == 0) {
				alert.setMessage(getString(R.string.confirm_delete, fName));
			} else {
				String name = null;
				if (cnt == 1) {
					name = getString(R.string.category);
				} else {
					name = getString(R.string.categories);
				}

				alert.setMessage(getString(R.string.confirm_delete_not_empty, fName, cnt, name));

			}

			alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The delete starts only after the user confirms with yes.
					deleteItem(itemId);

				}
			});

			alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			alert.create().show();

			return false;
		}

	}

	private class EditDetailFeedListener extends FeedButtonListener {

		@Override
		public boolean doAction(long itemId, View view) {
			// Opens another instance of the list screen with this row as its parent, so nested
			// sources are edited one level down.
			Intent parentIntent = new Intent(getActivity(), EditFeedSourceActivity.class);

			parentIntent.putExtra("com.talvito.news.kuwait.EditFeedSourceActivity.ParentFeedId", itemId);

			Object nameTag = view.getTag(R.id.tagFeedName);

			if (nameTag != null) {
				String fName = (String) nameTag;
				parentIntent.putExtra(FeedItemActivity.SITE_NAME, fName);
			}

			getActivity().startActivity(parentIntent);

			return true;
		}

	}

	// enumeration for determining what kind of layout manager is attached to
	// the RecyclerView
	private enum LayoutManagerType {
		GRID_LAYOUT_MANAGER, LINEAR_LAYOUT_MANAGER
	}

	/**
	 * This key names the saved-state entry that holds currentLayoutManagerType.
	 */
	private static final String KEY_LAYOUT_MANAGER = "layoutManager";

}
