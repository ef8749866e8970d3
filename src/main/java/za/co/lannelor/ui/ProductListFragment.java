/*
 * Shows a grid of products from a cursor loader, with pull-to-refresh and separate loading, empty
 * and list states. Subclasses supply the loader id, the layouts and the tap handling. onCreateView
 * builds the grid and starts the loader. onLoadFinished hands each cursor to a single
 * ProductRecyclerAdapter, which binds title, cover, price and download status for each row. A pull
 * asks the host BrowseActivity to reload data, and the spinner stops when the sync service
 * broadcasts completion; onPause and onResume add and remove the receiver and app bar listener in
 * pairs.
 */
package za.co.lannelor.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.LibraryItem;
import za.co.lannelor.domain.Product;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.services.LannelorApiSyncService;
import za.co.lannelor.ui.widget.CursorRecyclerAdapter;
import za.co.lannelor.ui.widget.RecyclerImageOnScrollListener;
import za.co.lannelor.util.GooglePrice;
import za.co.lannelor.util.LocaleUtils;
import za.co.lannelor.util.LogUtils;
import za.co.lannelor.util.LannelorAPIUtils;
import za.co.lannelor.util.UIUtil;

public abstract class ProductListFragment extends Fragment
		implements LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener,
		AppBarLayout.OnOffsetChangedListener {
	private static final String TAG = LogUtils.makeLogTag(ProductListFragment.class);
	protected GridLayoutManager mLayoutManager;
	private boolean mWasPaused = false;
	protected ViewGroup mRootView;
	@Bind(R.id.list_view)
	protected RecyclerView mListView;
	@Bind(R.id.loading)
	protected ProgressBar mLoadingView;
	@Bind(R.id.empty_list_view)
	protected LinearLayout emptyListView;
	@Bind(R.id.swipe_refresh_layout)
	protected SwipeRefreshLayout mSwipeRefresh;
	/**
	 * The cursor last shown; it is closed when the loader delivers a different one, so only one
	 * stays open here.
	 */
	private Cursor mCursor;
	private CursorRecyclerAdapter mCursorAdapter;
	/**
	 * Stops the refresh spinner when the sync service reports completion; it only receives between
	 * onResume and onPause.
	 */
	private BroadcastReceiver syncBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mSwipeRefresh.setRefreshing(false);
		}
	};

	/**
	 * Returns an id that will be used when initializing the loader.
	 */
	public abstract int getLoaderId();

	/**
	 * Returns the layout to inflate for the item.
	 */
	public abstract int getProductItemLayout();

	/**
	 * Returns the layout to inflate for this fragment.
	 */
	public abstract int getProductListLayout();

	public abstract void onProductSelected(int productID);

	public abstract void onProductLongSelect(int productID);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = (ViewGroup) inflater.inflate(getProductListLayout(), container, false);
		ButterKnife.bind(this, mRootView);
		// The column count comes from an integer resource, so it can differ per screen
		// configuration.
		mLayoutManager = new GridLayoutManager(getActivity(),
				getResources().getInteger(R.integer.lannelor_grid_count)
		);
		mListView.setLayoutManager(mLayoutManager);
		mListView.addOnScrollListener(new RecyclerImageOnScrollListener(getActivity()));
		mSwipeRefresh.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
		mSwipeRefresh.setOnRefreshListener(this);

		// After a state restore the existing loader and its data are reused; on a fresh start
		// restartLoader drops any earlier loader, so the query runs again.
		if (savedInstanceState != null) {
			getLoaderManager().initLoader(getLoaderId(), null, this);
		} else {
			getLoaderManager().restartLoader(getLoaderId(), null, this);
		}

		return mRootView;
	}

	@Override
	public void onRefresh() {
		// The host must be a BrowseActivity, or this cast throws. If data was reloaded within the
		// short refresh interval, no reload starts and the spinner is stopped here; otherwise it
		// keeps spinning until the completion broadcast arrives.
		BrowseActivity activity = (BrowseActivity) getActivity();
		if (activity.canReloadApiData(LannelorAPIUtils.API_SHORT_REFRESH_INTERVAL))
			activity.reloadApiData();
		else
			mSwipeRefresh.setRefreshing(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Tells the next onResume to run the loader again.
		mWasPaused = true;
		BrowseActivity activity = (BrowseActivity) getActivity();
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(syncBroadcastReceiver);
		if (activity.mAppBarLayout != null)
			activity.mAppBarLayout.removeOnOffsetChangedListener(this);

	}

	@Override
	public void onResume() {
		super.onResume();
		// The first onResume after onCreateView skips this, because the loader was just started
		// there.
		if (mWasPaused) {
			mWasPaused = false;
			mSwipeRefresh.setRefreshing(false);
			getLoaderManager().restartLoader(getLoaderId(), null, this);
		}
		BrowseActivity activity = (BrowseActivity) getActivity();
		LocalBroadcastManager.getInstance(activity).registerReceiver(syncBroadcastReceiver,
				new IntentFilter(LannelorApiSyncService.SYNC_API_COMPLETE));
		if (activity.mAppBarLayout != null)
			activity.mAppBarLayout.addOnOffsetChangedListener(this);

	}

	@Override
	public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
		// The refresh gesture works only while the app bar is fully expanded: at offset 0 it is
		// enabled, at an offset such as -40 it is disabled.
		mSwipeRefresh.setEnabled(offset == 0);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The adapter is made once, with the first cursor; later cursors reach it through
		// swapCursor below.
		if (mCursorAdapter == null) {
			mCursorAdapter = new ProductRecyclerAdapter(data);
		}
		// A view made anew for this fragment gets the adapter it already has.
		if (mListView.getAdapter() != mCursorAdapter) {
			mListView.setAdapter(mCursorAdapter);
		}
		// A new cursor replaces the old one: the old one is closed and the adapter switched over.
		// The same cursor delivered again is left as it is.
		if ((mCursor != null) && (mCursor != data)) {
			mCursor.close();
			mCursorAdapter.swapCursor(data);
		}
		mCursor = data;
		// A null cursor leaves the views unchanged. Zero rows shows the empty view; otherwise the
		// position is reset to before the first row and the list is shown.
		if (mCursor != null) {
			if (mCursor.getCount() == 0)
				showEmptyView();
			else {
				mCursor.moveToPosition(-1);
				showListView();
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The adapter drops its cursor, so it holds none that the loader is about to close.
		mCursorAdapter.swapCursor(null);
	}

	protected void showLoadingView() {
		mLoadingView.setVisibility(View.VISIBLE);
		emptyListView.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
		mSwipeRefresh.setVisibility(View.GONE);

	}

	protected void showListView() {
		mLoadingView.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
		emptyListView.setVisibility(View.GONE);
		mSwipeRefresh.setVisibility(View.VISIBLE);
	}

	protected void showEmptyView() {
		mLoadingView.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
		emptyListView.setVisibility(View.VISIBLE);
		mSwipeRefresh.setVisibility(View.GONE);
	}

	/**
	 * The sub line, price and progress views are nullable, so item layouts may leave them out; the
	 * label and image must be present.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {
		@Bind(android.R.id.text1) public TextView labelView;
		@Nullable
		@Bind(android.R.id.text2) public TextView subLineView;
		@Bind(R.id.product_list_item_image) public ImageView imageView;
		@Bind(R.id.product_list_item_price) @Nullable public TextView priceText;
		@Nullable
		@Bind(R.id.progress_layout) public LinearLayout progressLayout;
		@Nullable
		@Bind(R.id.progress_label) public TextView progressLabel;

		public ViewHolder(View v) {
			super(v);
			ButterKnife.bind(this, v);
		}
	}

	class ProductRecyclerAdapter extends CursorRecyclerAdapter<ViewHolder> {
		private final LayoutInflater layoutInflater;

		public ProductRecyclerAdapter(Cursor c) {
			super(c);
			layoutInflater = LayoutInflater.from(getContext());
		}

		@Override
		public void onViewRecycled(ViewHolder holder) {
			// Clears the listeners, so a recycled view holds no click handler for the product it
			// showed before.
			holder.itemView.setOnLongClickListener(null);
			holder.itemView.setOnClickListener(null);
			super.onViewRecycled(holder);
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = layoutInflater.inflate(getProductItemLayout(), parent, false);
			return new ViewHolder(v);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, Cursor cursor) {
			final LannelorApplication application = LannelorApplication.instance();
			// Each row is read from the cursor the adapter has positioned at it.
			final Product product = LannelorContract.Products.toProduct(cursor);

			holder.labelView.setText(product.getLabel());

			if (holder.subLineView != null)
				holder.subLineView.setText(UIUtil.showProductSubLine(product));

			final String imageUrl;
			// Both sizes go into the cover URL, but Picasso gets width 0, so it scales to the
			// height and keeps the aspect ratio.
			final int imageViewHeight = application.getResources().getDimensionPixelSize(R.dimen.jacket_img_height_md);
			final int imageViewWidth = application.getResources().getDimensionPixelSize(R.dimen.jacket_img_width_md);

			imageUrl = LannelorAPIUtils.formatCoverImageUrl(
					product.getProductImageURL(),
					imageViewWidth,
					imageViewHeight
			);

			Picasso.with(getActivity()).load(imageUrl).resize(0, imageViewHeight).tag(getActivity())
					.placeholder(R.drawable.image_placeholder)
					.error(R.drawable.image_placeholder).into(holder.imageView);

			// Outside store mode the price stays 0.0 and the view is hidden. In store mode a valid
			// store price uses its own text; otherwise the product price is formatted. A store
			// price of 0 or less shows the free label.
			if (holder.priceText != null) {
				double price = 0.0;
				if (LannelorApplication.isStoreMode()) {
					final GooglePrice googlePrice = LannelorContract.GoogleProducts.toGooglePrice(cursor);
					if (googlePrice.isValid()) {
						price = googlePrice.getPriceValue();
						holder.priceText.setText(googlePrice.getPriceText());
					} else {
						price = product.getPrice();
						holder.priceText.setText(LocaleUtils.DEFAULT_PRICE_FORMAT.format(price));
					}
				}
				if (price <= 0) {
					if (LannelorApplication.isStoreMode())
						holder.priceText.setText(getString(R.string.price_free));
					else
						holder.priceText.setVisibility(View.GONE);
				}
			}

			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onProductSelected(product.getProductId());
				}
			});

			holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					onProductLongSelect(product.getProductId());
					return true;
				}
			});

			// Status is read from mCursor by the column name STATUS. A missing column, or a value
			// with no matching constant, throws. It is read before the check below, so even
			// layouts without progress views need that column.
			LibraryItem.STATUS status = LibraryItem.STATUS.valueOf(
					mCursor.getString(mCursor.getColumnIndexOrThrow("STATUS")));

			if (holder.progressLayout == null || holder.progressLabel == null)
				return;

			// Processing and successful downloads both show the processing label, and a running
			// download shows the downloading label. Any other status hides the progress row.
			if (status.equals(LibraryItem.STATUS.PROCESSING) || status.equals(LibraryItem
					.STATUS.DOWNLOAD_SUCCESSFUL)) {
				holder.progressLayout.setVisibility(View.VISIBLE);
				holder.progressLabel.setText(R.string.download_item_processing);
			} else if (status.equals(LibraryItem.STATUS.DOWNLOAD_RUNNING)) {
				holder.progressLayout.setVisibility(View.VISIBLE);
				holder.progressLabel.setText(R.string.list_item_downloading);
			} else
				holder.progressLayout.setVisibility(View.GONE);
		}

	}

	public interface Callbacks {
		int getLoaderId();

		/**
		 * Returns the layout to inflate for the item.
		 */
		int getProductItemLayout();

		/**
		 * Returns the layout to inflate for this fragment.
		 */
		int getProductListLayout();

		void onProductSelected(int productID);

		void onProductLongSelect(int productID);
	}
}
