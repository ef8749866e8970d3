/*
 * Hosts one of two product list fragments in R.id.browse_content and remembers which one in mTab.
 * The tab comes from the EXTRA_TAB intent extra on a fresh start, or from the saved state after
 * recreation, and setTab is the one place that swaps the fragment and the title. canReloadApiData
 * and reloadApiData let the fragments check the last full sync time and start a new sync through
 * LannelorApiSyncService. The two nested fragments differ only in loader id and content URI.
 */
package za.co.lannelor.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Gravity;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.R;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.services.LannelorApiSyncService;
import za.co.lannelor.util.LogUtils;

/**
 * The main screen: the library (tab 0) or the reading list (tab 1), with the navigation drawer.
 */
public class BrowseActivity extends BaseActivity {
    private static final String TAG = LogUtils.makeLogTag(BrowseActivity.class);

    /**
     * Extra: the tab to show, {@link #TAB_LIBRARY} or {@link #TAB_READING}.
     */
    public static final String EXTRA_TAB = "tab";

    /**
     * Extra: open the drawer on arrival (set by the startup load).
     */
    public static final String FLAG_SHOW_DRAWER_LOAD = "flag_show_drawer_load";

    public static final int TAB_LIBRARY = 0;
    public static final int TAB_READING = 1;

    /**
     * -1 matches neither tab, so the first setTab call always installs a fragment.
     */
    private int mTab = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse);

        if (savedInstanceState == null) {
            // A tab value other than the two constants falls back to the library inside setTab.
            setTab(getIntent().getIntExtra(EXTRA_TAB, TAB_LIBRARY));
        } else {
            // The fragment manager restores the tab's fragment itself.
            mTab = savedInstanceState.getInt(EXTRA_TAB, TAB_LIBRARY);
            setTitle(mTab == TAB_READING ? R.string.drawer_reading_list : R.string.drawer_library);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Only on a fresh start, so recreating the activity (for example on rotation) does not
        // open the drawer again; the null check covers a layout without a drawer.
        if (savedInstanceState == null && mDrawerLayout != null
                && getIntent().getBooleanExtra(FLAG_SHOW_DRAWER_LOAD, false)) {
            mDrawerLayout.openDrawer(Gravity.START);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_TAB, mTab);
    }

    @Override
    protected int getSelfNavDrawerItem() {
        // Any value other than TAB_READING, including the initial -1, selects the library item.
        return mTab == TAB_READING ? R.id.drawer_reading_item : R.id.drawer_library_item;
    }

    /**
     * Shows the library ({@link #TAB_LIBRARY}) or the reading list ({@link #TAB_READING}).
     *
     * @param tab The tab to show; any value other than {@link #TAB_READING} shows the library.
     */
    public void setTab(int tab) {
        // Clamps the argument. Example: setTab(5) shows the library, the same as setTab(0).
        tab = tab == TAB_READING ? TAB_READING : TAB_LIBRARY;
        if (tab == mTab) {
            // Leaving the current fragment alone keeps its state and its loader instead of
            // replacing it with a fresh one.
            return;
        }
        mTab = tab;
        Fragment fragment = tab == TAB_READING ? new ReadingFragment() : new LibraryFragment();
        // commit is asynchronous, so the new fragment is attached after this method returns, while
        // the title below changes at once.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.browse_content, fragment)
                .commit();
        setTitle(tab == TAB_READING ? R.string.drawer_reading_list : R.string.drawer_library);
    }

    /**
     * Whether the last full data sync of the current user is more than interval ms ago.
     *
     * @param interval The minimum time between syncs, in milliseconds.
     */
    public boolean canReloadApiData(long interval) {
        long lastSync = LannelorApplication.instance().getPreferences()
                .getLong(LannelorApplication.PREF_KEY_LAST_TIME_FULL_DATA_SYNC, 0L);
        // Strictly greater, and a missing preference counts as 0, so a user who has never synced
        // can always reload. Example: interval 3600000 with the last sync 7200000 ms ago gives
        // 7200000 > 3600000, so true.
        return System.currentTimeMillis() - lastSync > interval;
    }

    /**
     * Starts a sync of products, entitlements and downloads with the API. The service's
     * API_SYNC broadcast reports the end.
     */
    public void reloadApiData() {
        Intent syncIntent = new Intent(this, LannelorApiSyncService.class);
        syncIntent.putExtra(LannelorApiSyncService.FLAG_SYNC_PRODUCTS, true);
        syncIntent.putExtra(LannelorApiSyncService.FLAG_SYNC_ENTITLEMENTS, true);
        syncIntent.putExtra(LannelorApiSyncService.FLAG_SYNC_DOWNLOADS, true);
        // This sync asks the service not to show a notification; the other three extras select
        // what it syncs.
        syncIntent.putExtra(LannelorApiSyncService.FLAG_SHOW_NOTIFICATION, false);
        startService(syncIntent);
    }

    /**
     * The library: every product, with the user's library state.
     */
    public static class LibraryFragment extends ProductListFragment {

        @Override
        public int getLoaderId() {
            // The loader id equals the tab constant, so the library (0) and reading list (1)
            // loaders never share an id.
            return TAB_LIBRARY;
        }

        @Override
        public int getProductItemLayout() {
            return R.layout.product_grid_item;
        }

        @Override
        public int getProductListLayout() {
            return R.layout.fragment_product_list;
        }

        protected Uri getProductsUri() {
            return LannelorContract.Products.buildLibraryProductsUri();
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Loads every column with no selection, leaving the filtering to the URI and the
            // ordering to the contract's default library sort order.
            return new CursorLoader(getActivity(), getProductsUri(), null, null, null,
                    LannelorContract.Products.getDefaultLibrarySortOrder());
        }

        @Override
        public void onProductSelected(int productID) {
            Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
            // ReadingFragment inherits this, so a product picked from the reading list also opens
            // its library product URI.
            intent.setData(LannelorContract.Products.buildLibraryProductUri(productID));
            startActivity(intent);
        }

        @Override
        public void onProductLongSelect(int productID) {
            // A long press has no action of its own.
        }
    }

    /**
     * The reading list: the user's items that are downloaded.
     */
    public static class ReadingFragment extends LibraryFragment {

        /**
         * Reuses everything of LibraryFragment, including its layouts and click handling, except
         * the loader id and the products URI.
         */
        @Override
        public int getLoaderId() {
            return TAB_READING;
        }

        @Override
        protected Uri getProductsUri() {
            return LannelorContract.Products.buildReadingProductsUri();
        }
    }
}
