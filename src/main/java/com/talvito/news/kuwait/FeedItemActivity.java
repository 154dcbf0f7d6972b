/*
 * Shows the news of one site, either as a single FeedItemFragment when the LEAF extra is set or as
 * a tabbed ViewPager with one page per visible child feed. onCreate reads the intent extras, sets
 * up the toolbar, lets createContent pick the layout, then starts the banner ad chain. In pager
 * mode a cursor loader feeds CursorPagerAdapter through swapCursor, and the first non-empty result
 * starts the network load for page 0 and fills the category popup, whose items jump the pager.
 * Banner networks are tried in the order RemoteAdType gives, and each failure advances to the next
 * entry.
 */
package com.talvito.news.kuwait;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.talvito.news.kuwait.model.FeedCursorLoader;
import com.talvito.news.kuwait.network.RemoteAdType;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.banner.BannerListener;
import com.startapp.android.publish.banner.banner3d.Banner3D;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class FeedItemActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Intent extra keys: onCreate reads PARENT_FEED, SITE_NAME and LEAF, while PATH, FEED_NAME and
     * URL are written into the arguments of each page fragment.
     */
    public static final String FEED_NAME = "com.talvito.news.kuwait.FeedItemActivity.FeedName";
    public static final String SITE_NAME = "com.talvito.news.kuwait.FeedItemActivity.SiteName";
    public static final String PARENT_FEED = "com.talvito.news.kuwait.FeedItemActivity.ParentFeed";
    public static final String URL = "com.talvito.news.kuwait.FeedItemActivity.URL";
    public static final String PATH = "com.talvito.news.kuwait.FeedItemActivity.FeedPath";

    public static final String LEAF = "com.talvito.news.kuwait.FeedItemActivity.Leaf";

    public static final String WEB_BROWSER_ACTIVITY_RETURN_KEY = "WEB_BROWSER_ACTIVITY_RETURN_KEY";
    public static final boolean WEB_BROWSER_ACTIVITY_RETURN_VALUE = true;

    /**
     * Taken from the PARENT_FEED extra, or -1 when it is absent; it becomes the loader's parentid
     * argument and is passed to the menu handler.
     */
    private long parentFeedId;
    /**
     * Chooses single fragment or pager in createContent and removes the edit menu item.
     */
    private boolean isLeaf;

    /**
     * Cleared on the first non-empty loader result, so page 0's network load and the popup fill
     * run once even if the loader delivers again.
     */
    private boolean needToLoadFirstFragment = true;

    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments representing each object in a collection. We use a
     * {@link FragmentStatePagerAdapter} derivative, which will destroy and
     * re-create fragments as needed, saving and restoring their state in the
     * process. This is important to conserve memory and is a best practice when
     * allowing navigation between objects in a potentially large collection.
     */
    private CursorPagerAdapter pagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager pager;

    /**
     * False between onResume and onPause, true after onPause.
     */
    public boolean closed;

    private ListPopupWindow categoryPopup;

    private RelativeLayout adContainer;
    /**
     * Position in bannerAdNetworks of the network being tried; it only grows, so each listed
     * network gets at most one attempt per activity instance.
     */
    private int currentBannerAdNetworkIndex = 0;
    private int[] bannerAdNetworks;
    private AdView bannerAdMob;
    private MoPubView bannerMoPub;
    private Banner3D bannerStartApp;
    /**
     * The only loader id onCreateLoader answers; any other id gets a null loader.
     */
    private static final int PAGER_LOADER_ID = 2000000001;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        this.parentFeedId = intent.getLongExtra(PARENT_FEED, -1);
        String siteName = intent.getStringExtra(SITE_NAME);
        this.isLeaf = intent.getBooleanExtra(LEAF, false);

        // The layout has to be set before createContent and loadBannerAd look up its views.
        setContentView(R.layout.feed_item_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        // getSupportActionBar is non-null here because the toolbar was installed on the line
        // before.
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setIcon(R.drawable.icon);

        Drawable icon = ContextCompat.getDrawable(this, R.drawable.ic_action_menu_moreoverflow);
        toolbar.setOverflowIcon(icon);

        createContent();

        loadBannerAd();
    }

    /**
     * Shows the SITE_NAME extra as subtitle, then builds either the single fragment or the pager,
     * depending on isLeaf.
     */
    private void createContent() {

        Intent intent = getIntent();
        String parentPath = intent.getStringExtra(FeedItemActivity.SITE_NAME);
        ActionBar actionbar = getSupportActionBar();
        actionbar.setSubtitle(parentPath);

        if(isLeaf) {
            initSingleFragment();
        } else {
            initTabBarFragments();
        }
    }

    public boolean isSingleCategorySite() {
        return isLeaf;
    }

    public void showListDialog() {
    }

    /**
     * Hides the tab bar and adds a fragment only when the container is empty, so after recreation
     * the fragment restored by the fragment manager is kept instead of being duplicated.
     */
    private void initSingleFragment() {
        View tabbarContainer = findViewById(R.id.tabbarContainer);
        tabbarContainer.setVisibility(View.GONE);

        FragmentManager fragmentManager = getSupportFragmentManager();
        if(fragmentManager.findFragmentById(R.id.contentContainer) == null) {
            FeedItemFragment singleFeedItemFragment = new FeedItemFragment();
            // No page-selected callback exists in this mode, so the fragment is told to fetch news
            // itself once created.
            singleFeedItemFragment.needToLoadNewsFromNetworkOnActivityCreated = true;
            // The intent's own extras become the arguments; PATH is just the site name because no
            // child category is appended.
            Bundle args = getIntent().getExtras();
            args.putString(PATH, args.getString(SITE_NAME));
            singleFeedItemFragment.setArguments(args);

            fragmentManager.beginTransaction().replace(R.id.contentContainer, singleFeedItemFragment).commit();
        }


    }

    /**************************** PAGER LOADER *****************************/

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> cursorLoader = null;
        if (id == PAGER_LOADER_ID) {

            // Matches rows whose parentid is this feed and whose invisible is 0; for parentFeedId
            // 12 the arguments are {"12", "0"}.
            String selection = "parentid=? AND invisible=?";
            String[] selectionArgs = new String[]{"" + this.parentFeedId, "" + 0};
            String sortOrder = "DESC";

            cursorLoader = new FeedCursorLoader(this, selection, selectionArgs, sortOrder);
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The cursor is swapped first so getCount and getPageTitle in setCategoryPopupContent see
        // the new rows. A null or empty result leaves the flag set, so a later non-empty result
        // still triggers the first load.
        pagerAdapter.swapCursor(data);
        if (data != null && data.getCount() > 0 && needToLoadFirstFragment) {
            needToLoadFirstFragment = false;
            tryToLoadFirstFragment();
            setCategoryPopupContent();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor the loader is releasing; getCount then
        // reports 0.
        pagerAdapter.swapCursor(null);
    }

    /**************************** end of PAGER LOADER *****************************/


    private void initTabBarFragments() {
        // The pager is inflated without a parent and added to contentContainer by hand;
        // setupWithViewPager makes the tabs follow the adapter's page titles.
        pager = (ViewPager) getLayoutInflater().inflate(R.layout.feed_item_paper, null);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(pager);
        ViewGroup contentContainer = (ViewGroup) findViewById(R.id.contentContainer);
        contentContainer.addView(pager);

        // init pagerAdapter
        String parentPath = getIntent().getStringExtra(FeedItemActivity.SITE_NAME);
        // Starts with no cursor, so the pager has 0 pages until onLoadFinished swaps one in.
        pagerAdapter = new CursorPagerAdapter(getSupportFragmentManager(), this, this.parentFeedId, parentPath);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {
                // instantiateItem returns the page's existing fragment or creates it, so each page
                // fetches news when it is selected. Page 0 is never reported as selected at start,
                // which is why tryToLoadFirstFragment exists.
                FeedItemFragment frag = (FeedItemFragment) pagerAdapter.instantiateItem(pager, position);
                if(frag != null) frag.loadNewsFromNetworkWithoutSwipeRefreshLayout();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The popup must exist before the loader starts, because onLoadFinished fills it.
        createCategoryList();

        // load categories data
        getSupportLoaderManager().initLoader(PAGER_LOADER_ID, null, this);
    }


    private void createCategoryList() {
        final ImageButton categoryButton = (ImageButton) findViewById(R.id.buttonCategory);
        this.categoryPopup = new ListPopupWindow(this);
        // set Category popup
        categoryPopup.setAnchorView(categoryButton);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        // Two thirds of the screen width, capped at 250dp. A 1080px screen at density 3 gives
        // 1080/3*2 = 720, below the 750px cap; a 1440px screen gives 960, which is cut to 750.
        width = width / 3 * 2;
        int maxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, metrics);
        if(width > maxWidth) width = maxWidth;
        categoryPopup.setWidth(width);
        // Being modal, the popup is dismissed by a touch outside it instead of passing that touch
        // on.
        categoryPopup.setModal(true);
        categoryPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A list position equals a page index because both come from the same cursor
                // order.
                pager.setCurrentItem(position);
                categoryPopup.dismiss();
            }
        });
        categoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                categoryPopup.show();
            }
        });
    }

    private void setCategoryPopupContent() {
        // Titles are read back from the adapter, so the popup order matches the tabs.
        int count = pagerAdapter.getCount();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            titles.add(pagerAdapter.getPageTitle(i).toString());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.category_item, R.id.categoryText, titles);
        categoryPopup.setAdapter(adapter);
    }

    /**
     * True only when page 0's fragment is attached to an activity, since loading news needs it.
     * instantiateItem adds the fragment if it is missing, so this must run on the UI thread.
     */
    private boolean canLoadFirstFragment() {
        boolean result = false;
        if (pagerAdapter != null) {
            FeedItemFragment frag = (FeedItemFragment) pagerAdapter.instantiateItem(pager, 0);
            if (frag != null) {
                if (frag.getActivity() != null) result = true;
            }
        }
        return result;
    }

    /**
     * Loads page 0 at once if its fragment is attached; otherwise polls for that in the background
     * and loads once it turns true.
     */
    private void tryToLoadFirstFragment() {
        if (canLoadFirstFragment()) {
            FeedItemFragment frag = (FeedItemFragment) pagerAdapter.instantiateItem(pager, 0);
            frag.loadNewsFromNetworkWithoutSwipeRefreshLayout();
        } else {
            AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    boolean result = false;
                    // Runs at most 30 checks (i from 0 to 2900 in steps of 100), with 100ms
                    // between them, so it waits about 3 seconds.
                    for (int i = 0; i < 3000; i += 100) {
                        // The check adds page 0 to the fragment manager, so it runs on the UI thread.
                        FutureTask<Boolean> check = new FutureTask<Boolean>(new Callable<Boolean>() {
                            @Override
                            public Boolean call() {
                                return canLoadFirstFragment();
                            }
                        });
                        // check.get blocks this background thread until the UI thread has run the
                        // check and produced a result.
                        runOnUiThread(check);
                        // An exception from get or sleep is swallowed, and the loop goes on to the
                        // next check.
                        try {
                            if (check.get()) {
                                result = true;
                                break;
                            }
                            Thread.sleep(100);
                        } catch (Exception ex) {

                        }
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(Boolean loaded) {
                    // Runs on the UI thread; if the fragment never got attached within the polling
                    // window, nothing is loaded.
                    if (loaded) {
                        FeedItemFragment frag = (FeedItemFragment) pagerAdapter.instantiateItem(pager, 0);
                        frag.loadNewsFromNetworkWithoutSwipeRefreshLayout();
                    }
                }
            };
            // executeParallel keeps this task from waiting behind other AsyncTasks on the serial
            // executor.
            AsyncTaskCompat.executeParallel(task);
        }
    }


    // ###################### MENU ##############################
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.feed, menu);

        // remove edit for a leaf feed
        if (this.isLeaf) {
            menu.removeItem(R.id.menu_edit);
        }
        // remove share this app for non Google play version
        if (!NewsApplication.getInstance().isGoogleAppStore()) {
            menu.removeItem(R.id.menu_share_this_app);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // UIUtils handles the feed menu items first; super only sees items it reports as
        // unhandled.
        return UIUtils.onFeedMenuItemSelected(this, item, parentFeedId, getIntent().getStringExtra(SITE_NAME))
                || super.onOptionsItemSelected(item);
    }
    // ###################### end of MENU ##############################

    /**
     * A {@link FragmentStatePagerAdapter} that returns a fragment representing an object in the collection.
     */
    class CursorPagerAdapter extends FragmentStatePagerAdapter {
        private FeedItemActivity activity;
        /**
         * Column indexes are cached by swapCursor, so getItem and getPageTitle need no lookups.
         */
        private int idIndex;
        private int nameIndex;
        private int urlIndex;
        private int mobileIndex;
        private long parentFeedId;
        private String parentPath;
        /**
         * Supplied by the loader through swapCursor.
         */
        private Cursor cursor;


        public CursorPagerAdapter(FragmentManager fm, FeedItemActivity activity, long parentFeedId, String parentPath) {
            super(fm);
            this.activity = activity;
            this.parentFeedId = parentFeedId;
            this.parentPath = parentPath;
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment = null;
            // Returns null when there is no cursor or position i lies outside it.
            if (this.cursor != null && this.cursor.moveToPosition(i)) {
                Bundle args = new Bundle();
                // PARENT_FEED carries this row's _id; PATH joins the parent path and row name,
                // e.g. "Site" and "Sports" give "Site > Sports".
                args.putLong(PARENT_FEED, this.cursor.getLong(this.idIndex));
                String name = this.cursor.getString(this.nameIndex);
                args.putString(FEED_NAME, name);
                String url = this.cursor.getString(this.urlIndex);
                args.putString(URL, url);
                args.putString(SITE_NAME, this.parentPath);
                String path = this.parentPath + " > " + name;
                args.putString(PATH, path);

                // Fragment.instantiate creates FeedItemFragment by class name and attaches args,
                // so the state adapter can rebuild it later.
                fragment = Fragment.instantiate(FeedItemActivity.this, FeedItemFragment.class.getName(), args);
            }

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence title = null;
            // moveToPosition moves the shared cursor, so callers must not rely on its position
            // between adapter calls.
            if (this.cursor != null && this.cursor.moveToPosition(position)) {
                title = this.cursor.getString(this.nameIndex);
            }
            return title;
        }

        @Override
        public int getCount() {
            return (this.cursor == null) ? 0 : this.cursor.getCount();
        }

        public Cursor getCursor() {
            return this.cursor;
        }

        public void swapCursor(Cursor cursor) {
            // Passing the current cursor again does nothing. For a new non-null cursor the column
            // indexes are looked up again (getColumnIndex gives -1 for a missing column) and the
            // pager is told to recount pages.
            if (this.cursor != cursor) {
                this.cursor = cursor;
                if (cursor != null) {
                    this.idIndex = cursor.getColumnIndex("_id");
                    this.nameIndex = cursor.getColumnIndex("name");
                    this.urlIndex = cursor.getColumnIndex("url");
                    this.mobileIndex = cursor.getColumnIndex("mobile");
                    notifyDataSetChanged();
                }
            }
        }
    }


    //Admob banner
    private AdListener admobListener = new AdListener() {
        @Override
        public void onAdFailedToLoad(int error) {
            // Moves on only when more than one network is configured; with one entry a failure
            // leaves the container empty.
            if (bannerAdNetworks.length > 1) loadNextBannerAdNetwork();
        }

        @Override
        public void onAdLoaded() {
            // The AdMob view is shown only after it has an ad, unlike StartApp.
            addAdView(bannerAdMob);
        }
    };

    //Mopub banner
    private MoPubView.BannerAdListener bannerMoPubListener = new MoPubView.BannerAdListener() {

        @Override
        public void onBannerLoaded(MoPubView banner) {
            // As with AdMob, the MoPub view is added only once a banner has loaded.
            addAdView(banner);
        }

        @Override
        public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
            // Same fallback rule as the AdMob listener.
            if (bannerAdNetworks.length > 1) loadNextBannerAdNetwork();
        }

        @Override
        public void onBannerClicked(MoPubView banner) {

        }

        @Override
        public void onBannerExpanded(MoPubView banner) {

        }

        @Override
        public void onBannerCollapsed(MoPubView banner) {

        }
    };

    //StartApp banner
    private BannerListener bannerStartAppListener = new BannerListener() {

        @Override
        public void onReceiveAd(View banner) {
        }

        @Override
        public void onFailedToReceiveAd(View banner) {
            // Only failure matters here, because loadStartAppBanner has already added the view.
            if (bannerAdNetworks.length > 1) loadNextBannerAdNetwork();
        }

        @Override
        public void onClick(View banner) {
        }

    };

    public void loadBannerAd() {
        // The SDKs are initialised before any banner is built by loadCurrentBannerAdNetwork.
        MobileAds.initialize(getApplicationContext(), "YOUR_ADMOB_APP_ID");

        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", false);
        StartAppSDK.enableReturnAds(false);

        adContainer = (RelativeLayout) findViewById(R.id.adContainer);

        // Ordered list of ad type codes; the chain starts at currentBannerAdNetworkIndex.
        bannerAdNetworks = RemoteAdType.getAdTypeForHomeScreen(this);

        adContainer.removeAllViews();
        loadCurrentBannerAdNetwork();
    }


    private void loadCurrentBannerAdNetwork() {
        // Code 2 goes to AdMob, 4 to MoPub and 1 to StartApp, and any other code is skipped. For
        // the list {5, 2}, code 5 advances the index to 1, which then loads AdMob.
        if (currentBannerAdNetworkIndex < bannerAdNetworks.length) {
            int adType = bannerAdNetworks[currentBannerAdNetworkIndex];
            if (adType == 2) {
                //load admob ad
                loadBannerAdMobAd();
            } else if (adType == 4) {
                //load mopub ad
                loadBannerMoPubAd();
            } else if (adType == 1) {
                //load startapp ad
                loadStartAppBanner();
            } else {
                loadNextBannerAdNetwork();
            }
        }
    }

    private void loadBannerAdMobAd() {
        adContainer.removeAllViews();

        bannerAdMob = new AdView(this);
        // SMART_BANNER sizes the ad to the screen width; the listener is set before loadAd so no
        // callback is missed.
        bannerAdMob.setAdSize(AdSize.SMART_BANNER);
        bannerAdMob.setAdUnitId("YOUR_ADMOB_BANNER_UNIT_ID");
        bannerAdMob.setAdListener(admobListener);

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("789B689FBB2CDEF79F1AC578E0ED35AB")
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();
        // The listed test devices receive test ads.
        bannerAdMob.loadAd(adRequest);
    }

    private void loadBannerMoPubAd() {
        adContainer.removeAllViews();
        bannerMoPub = new MoPubView(this);
        bannerMoPub.setAdUnitId("YOUR_MOPUB_BANNER_UNIT_ID");
        bannerMoPub.setBannerAdListener(bannerMoPubListener);
        bannerMoPub.loadAd();
    }

    private void loadStartAppBanner() {
        // The StartApp view is added at once instead of after a load callback, so its space is
        // taken while it loads.
        bannerStartApp = new Banner3D(this);
        bannerStartApp.setBannerListener(bannerStartAppListener);
        addAdView(bannerStartApp);
    }

    private void loadNextBannerAdNetwork() {
        // The index is raised before the bounds check; past the end no further network is tried
        // and the container keeps whatever it holds.
        currentBannerAdNetworkIndex++;
        if (currentBannerAdNetworkIndex < bannerAdNetworks.length) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    destroyBannerAd();
                    loadCurrentBannerAdNetwork();
                }
            };
            // runOnUiThread lets banner teardown and view creation happen on the UI thread
            // whichever thread reported the failure.
            runOnUiThread(runnable);
        }
    }

    private void addAdView(final View adView) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Clearing first keeps at most one banner in the container; the banner is centred
                // both ways.
                adContainer.removeAllViews();
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                params.addRule(RelativeLayout.CENTER_VERTICAL);

                adContainer.addView(adView, params);
            }
        };
        runOnUiThread(runnable);
    }

    /**
     * Each network is torn down in its own try block, so an exception from one does not stop the
     * others; the StartApp banner only loses its reference.
     */
    private void destroyBannerAd() {
        // Destroy StartApp banner ad
        try {
            if (bannerStartApp != null) {
                bannerStartApp = null;
            }
        } catch (Exception e) {
        }

        // Destroy MoPub banner ad
        try {
            if (bannerMoPub != null) {
                bannerMoPub.destroy();
                bannerMoPub = null;
            }
        } catch (Exception e) {
        }

        // Destroy AdMob banner ad
        try {
            if (bannerAdMob != null) {
                bannerAdMob.destroy();
                bannerAdMob = null;
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyBannerAd();
    }

    @Override
    protected void onPause() {
        // AdMob is paused before super.onPause and resumed before super.onResume, so the banner
        // tracks the activity's visible period.
        if (bannerAdMob != null) {
            bannerAdMob.pause();
        }
        super.onPause();
        closed = true;
    }

    @Override
    protected void onResume() {
        if (bannerAdMob != null) {
            bannerAdMob.resume();
        }
        super.onResume();
        closed = false;

        // keep the screen on if needed
        UIUtils.setKeepScreenOn(this);
    }

    @Override
    public void startActivity(Intent intent) {
        // The transition animation is set after super.startActivity, so it applies to the launch
        // that just happened.
        super.startActivity(intent);
        NewsApplication.setEnterAnimation(this);
    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation is set after super.finish, so it applies to this activity closing.
        NewsApplication.setLeaveAnimation(this);
    }
}
