/*
 * Shows one product's details from a content-provider row and drives the download, purchase and
 * open actions for it. A CursorLoader with id 1 is started from the arguments given to
 * reloadFromArguments or restored in onCreate. onLoadFinished passes the first row to
 * bindProductToView, which sets the shared fields product, status, entitled and libraryItem and
 * lays out the views for the row's status. Those fields then steer the click handlers, which call
 * the hosting ProductDetailActivity or send intents to UserLibraryFileService. While resumed, a
 * content observer on DownloadReceiver.CONTENT_URI refreshes the progress of a running download,
 * and returning from a pause reloads the row.
 */
package za.co.lannelor.ui;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.squareup.picasso.Picasso;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.LibraryItem;
import za.co.lannelor.domain.Product;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.receiver.DownloadReceiver;
import za.co.lannelor.services.UserLibraryFileService;
import za.co.lannelor.util.AccountUtils;
import za.co.lannelor.util.ApkUtils;
import za.co.lannelor.util.DownloadUtils;
import za.co.lannelor.util.GooglePrice;
import za.co.lannelor.util.LocaleUtils;
import za.co.lannelor.util.LogUtils;
import za.co.lannelor.util.LannelorAPIUtils;

/**
 * The host must be a ProductDetailActivity, because the click handler casts to it, and a
 * BaseActivity, because bindProductToView casts to it for the action bar.
 */
public class ProductDetailFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = LogUtils.makeLogTag (ProductDetailFragment.class);

	/**
	 * Replaced on every bind; the click handlers read its product id for the service intents.
	 */
	public Product          product;
	/**
	 * Null when the status is AVAILABLE; otherwise it holds the user's library row that is not
	 * REMOVED. The download observer reads it from a non-UI thread.
	 */
	@Nullable public LibraryItem    libraryItem;
	/**
	 * Taken from the ENTITLED column, where only 1 counts as true, and forced to true when the
	 * price is zero or less.
	 */
	public              boolean     entitled = false;

	@Bind(R.id.product_list_item_image) ImageView       imageView;
	@Bind(R.id.product_title)           TextView        titleView;
	@Bind(R.id.publisher)               TextView        publisherView;
	@Bind(R.id.summary)                 TextView        summaryView;
	@Bind(R.id.price)                   TextView        priceView;
	@Bind(R.id.action_button)           Button          actionButton;
	@Bind(R.id.download_progress_cancel) ImageButton downloadCancel;
	@Bind(R.id.download_progress_restart)ImageButton downloadRestart;
	@Bind(R.id.progress_layout)         CardView        progressLayout;
	@Bind(R.id.progress_bar)            ProgressBar     downloadProgressBar;
	@Bind(R.id.download_progress_text1) TextView        downloadProgressTextStart;
	@Bind(R.id.download_progress_text2) TextView        downloadProgressTextEnd;
	@Bind(R.id.download_size)           TextView        downloadSizeTextView;
	@Bind(R.id.fab)                     FloatingActionButton fab;

	/**
	 * A private copy of the caller's bundle, saved across re-creation and passed to the loader as
	 * its arguments.
	 */
	private Bundle mArguments;
	/**
	 * Lets onResume reload only after a real pause, not on the first resume.
	 */
	private boolean mWasPaused = false;
	/**
	 * Parsed from the STATUS column with valueOf; it picks the layout in bindProductToView and
	 * gates the download observer.
	 */
	public LibraryItem.STATUS status;

	private final static String STATE_ARGUMENTS = "arguments";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only a re-created fragment starts the loader here; a new one waits for
		// reloadFromArguments.
		if (savedInstanceState != null) {
			mArguments = savedInstanceState.getParcelable(STATE_ARGUMENTS);
			// initLoader reuses an existing loader with this id instead of querying again.
			getLoaderManager().initLoader(1, mArguments, this);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		// Save our arguments so that they can be restored when the Activity is re-initialized.
		bundle.putParcelable(STATE_ARGUMENTS, mArguments);
	}

	void reloadFromArguments(Bundle arguments) {
		// Cloning keeps later changes to the caller's bundle out of the loader and the saved
		// state; null becomes an empty bundle.
		mArguments = arguments == null ? new Bundle() : (Bundle) arguments.clone();
		reloadProductData();
	}

	private void reloadProductData() {
		// restartLoader drops any earlier loader with id 1 and queries again, so each call
		// delivers a fresh row.
		getLoaderManager().restartLoader(1, mArguments, this);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_product_detail, container, false);
		// The @Bind fields are null before this call and again after the unbind in onDestroyView.
		ButterKnife.bind(this, root);
		return root;
	}


	/** {@inheritDoc} */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Unbinding nulls the view fields, which InstallCheckTask.onPostExecute tests before
		// touching the button.
		ButterKnife.unbind(this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The product URI is the data of the intent built from the arguments; the query uses the
		// default projection, selection and order.
		Intent intent = BaseActivity.fragmentArgumentsToIntent(args);
		return new CursorLoader(getActivity(), intent.getData(), null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		Log.v(TAG, "Loaded product data [count=" + cursor.getCount() + "]");
		// Only the first row is bound; an empty result leaves the views as they were.
		if (cursor.moveToFirst() && cursor.getCount() > 0) {
			bindProductToView(cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * Told by the DownloadManager, off the UI thread, when its downloads change: hands the bytes
	 * downloaded so far of the shown running item to updateDownloadProgress.
	 */
	private final ContentObserver mDownloadObserver = new ContentObserver(null) {
		@Override
		public void onChange(boolean selfChange) {
			// The local copy keeps one item for the whole callback even if a rebind replaces the
			// field meanwhile.
			LibraryItem item = libraryItem;
			if (item == null || status != LibraryItem.STATUS.DOWNLOAD_RUNNING)
				return;
			// Looks up the DownloadManager row for the item's download id; only the bytes-so-far
			// column is read.
			Cursor c = DownloadUtils.getDownloadById(item.getDownloadId());
			if (c.moveToFirst()) {
				item.setDownloadBytes(c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
				updateDownloadProgress(item);
			}
			// The cursor is closed whether or not a row was found.
			c.close();
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		mWasPaused = true;
		// Paired with the registration in onResume, so progress callbacks stop while the fragment
		// is paused.
		getActivity().getContentResolver().unregisterContentObserver(mDownloadObserver);
	}

	@Override
	public void onResume() {
		super.onResume();
		// true means changes to any URI beneath CONTENT_URI also notify the observer.
		getActivity().getContentResolver().registerContentObserver(DownloadReceiver.CONTENT_URI, true, mDownloadObserver);
		if (mWasPaused) {
			mWasPaused = false;
			// Reloading after a pause picks up status changes made while the observer was off.
			reloadProductData();
		}
	}




	public void bindProductToView(Cursor data) {
		// libraryItem is reset on each bind, so a row whose status is AVAILABLE never keeps an
		// older item.
		product = LannelorContract.Products.toProduct(data);
		libraryItem = null;
		// valueOf throws IllegalArgumentException for text that matches no STATUS constant.
		status  = LibraryItem.STATUS.valueOf(data.getString(data.getColumnIndexOrThrow("STATUS")));
		entitled    = data.getInt(data.getColumnIndexOrThrow("ENTITLED")) == 1;

		// Pricing
		double price = 0.0d;
		// Outside store mode the price stays 0 and the text stays empty, so such products count as
		// free and entitled.
		String priceString = "";

		if (LannelorApplication.isStoreMode()) {
			// Get the Google product/pricing
			GooglePrice googlePrice = LannelorContract.GoogleProducts.toGooglePrice(data);
			// A valid Google price wins; otherwise the product's own price is shown in the default
			// price format.
			if (googlePrice.isValid()) {
				price      = googlePrice.getPriceValue();
				priceString= googlePrice.getPriceText();
			}
			else {
				price = product.getPrice();
				priceString = LocaleUtils.DEFAULT_PRICE_FORMAT.format(price);
			}
		}

		// Free products are always entitled
		if (price <= 0.0d) {
			// Because of this, the buy branches below are reached only for a positive price
			// without entitlement.
			entitled = true;
		}

		// Get the user's library item
		if (!status.equals(LibraryItem.STATUS.AVAILABLE)) {
			// Selects the library row for this product and the signed-in user, skipping REMOVED
			// rows; only the first match is converted.
			Cursor c = getActivity().getContentResolver().query(LannelorContract.UserLibrary.buildUserLibraryItemsUri(), null,
					"PRODUCT_ID = ? AND USER_ID = ? AND STATUS != ?",
					new String[]{String.valueOf(product.getProductId()),
							String.valueOf(AccountUtils.getAuthCredentials().getUserId()),
							LibraryItem.STATUS.REMOVED.toString()},
					null);
			c.moveToFirst();

			libraryItem = LannelorContract.UserLibrary.toLibraryItem(c);

			c.close();

			// Only check for APKs
			if (product.getDocumentType().equals(Product.DOCUMENT_TYPE.APP)) {
				// For apps, checks off the UI thread whether the package is installed. It reads
				// libraryItem, so it starts only after that field is set above.
				new InstallCheckTask().execute();
			}
		}

		// Clear the action bar title
		ActionBar ab = ((BaseActivity) getActivity()).getSupportActionBar();
		if (ab != null)
			ab.setTitle("");

		// Set the cover image if we have it
		String imageURL = product.getProductImageURL();
		// The cover is requested at the medium jacket size. Picasso's resize with width 0 scales
		// the image to this height and keeps its aspect ratio.
		int height = getResources().getDimensionPixelSize(R.dimen.jacket_img_height_md);
		int width  = getResources().getDimensionPixelSize(R.dimen.jacket_img_width_md);
		String coverImageUrl = LannelorAPIUtils.formatCoverImageUrl(imageURL, width, height);

		Picasso.with(getActivity())
				.load(coverImageUrl)
				.resize(0, height)
				.placeholder(R.drawable.image_placeholder)
				.error(R.drawable.image_placeholder)
				.into(imageView);

		titleView.setText(product.getLabel());
		downloadSizeTextView.setText("Download (" + (Formatter.formatShortFileSize(getActivity(),product.getProductDownloadSize().intValue())) + ")");
		publisherView.setText(product.getPublisher());
		String text = processProductDescription(product.getProductDescription());
		// A null or empty description falls back to the DESCRIPTION string.
		if (TextUtils.isEmpty(text))
			text = getString(R.string.DESCRIPTION);
		summaryView.setText(text);

		// Show free text or the price
		if (price <= 0.0d) {
			// In store mode a free product says so; outside store mode the price view is hidden.
			if (LannelorApplication.isStoreMode()) {
				priceView.setText(getString(R.string.price_free));
			}
			else {
				priceView.setVisibility(View.GONE);
			}
		}
		else {
			priceView.setText(priceString);
		}

		// Set button text / fab icon
		if (libraryItem != null) {
			// This order matches openLibraryItem: an owned item opens, a free or entitled product
			// is added to the library, and any other product is bought.
			fab.setImageResource(R.drawable.ic_action_open_doc);
			actionButton.setText(getString(R.string.purchase_view_library));
		}
		else if ((price <=0.0) || entitled) {
			fab.setImageResource(R.drawable.ic_action_download_light);
			actionButton.setText(getString(R.string.purchase_add_library));
		}
		else {
			fab.setImageResource(R.drawable.ic_action_cart_light);
			actionButton.setText(getString(R.string.purchase_buy_library));
		}

		// Check the state of the product:
		// 1. View download progress
		// 2. Enable user to restart the download
		// 3. Show open button
		// 4. Show buy button
		switch (status) {
			// Each branch sets the visibility of every control it shows or hides, because a rebind
			// may come from a different status on the same views.
			case AVAILABLE:
			case COMPLETE:
				// Show the buttons and hide the progress layout
				fab.setVisibility(View.VISIBLE);
				actionButton.setVisibility(View.VISIBLE);
				progressLayout.setVisibility(View.GONE);
				break;
			// A failed download offers only the restart button, with the bar stopped at zero.
			case DOWNLOAD_FAILED:
				// Set progress layout to visible and show restart button
				downloadProgressBar.setProgress(0);
				downloadProgressBar.setIndeterminate(false);
				downloadProgressTextStart.setText(getString(R.string.download_item_failed));
				downloadProgressTextEnd.setText("");
				downloadCancel.setVisibility(View.GONE);
				downloadRestart.setVisibility(View.VISIBLE);
				fab.setVisibility(View.GONE);
				actionButton.setVisibility(View.GONE);
				progressLayout.setVisibility(View.VISIBLE);
				break;
			case DOWNLOAD_PAUSED:
				// Set progress layout to visible and hide restart button
				downloadProgressBar.setProgress(0);
				downloadProgressBar.setIndeterminate(true);
				downloadProgressTextStart.setText(getString(R.string.download_item_paused));
				downloadProgressTextEnd.setText("");
				downloadCancel.setVisibility(View.GONE);
				downloadRestart.setVisibility(View.GONE);
				fab.setVisibility(View.GONE);
				actionButton.setVisibility(View.GONE);
				progressLayout.setVisibility(View.VISIBLE);
				break;
			case DOWNLOAD_PENDING:
				// Show pending text (indeterminate)
                downloadProgressBar.setProgress(0);
                downloadProgressBar.setIndeterminate(true);
                downloadProgressTextStart.setText(getString(R.string.download_item_pending));
                downloadProgressTextEnd.setText("");
                downloadCancel.setVisibility(View.GONE);
                downloadRestart.setVisibility(View.GONE);
				fab.setVisibility(View.GONE);
				actionButton.setVisibility(View.GONE);
				progressLayout.setVisibility(View.VISIBLE);
				break;
			// Both states show the same indeterminate processing text, with no cancel or restart.
			case DOWNLOAD_SUCCESSFUL:
			case PROCESSING:
				// Show processing text (indeterminate)
                downloadProgressBar.setProgress(0);
                downloadProgressBar.setIndeterminate(true);
                downloadProgressTextStart.setText(getString(R.string.download_item_processing));
                downloadProgressTextEnd.setText("");
				downloadCancel.setVisibility(View.GONE);
				downloadRestart.setVisibility(View.GONE);
				fab.setVisibility(View.GONE);
				actionButton.setVisibility(View.GONE);
				progressLayout.setVisibility(View.VISIBLE);
				break;
			// The layout changes only when a library row was found. updateDownloadProgress fills
			// in the bar and texts.
			case DOWNLOAD_RUNNING:
				// Set progress layout to visible and hide restart button
				if (libraryItem != null) {
					updateDownloadProgress(libraryItem);
					downloadCancel.setVisibility(View.VISIBLE);
					downloadRestart.setVisibility(View.GONE);
					fab.setVisibility(View.GONE);
					actionButton.setVisibility(View.GONE);
					progressLayout.setVisibility(View.VISIBLE);
				}
				break;
			// Only the progress card is hidden; the button and fab keep the visibility from the
			// earlier bind.
			case REMOVED:
			default:
				progressLayout.setVisibility(View.GONE);
				break;
		}
	}

	@OnClick({R.id.summary, R.id.action_button, R.id.fab})
	protected void openLibraryItem() {
		// Outside store mode, any product without a library item is downloaded directly, and
		// purchase is never offered.
		ProductDetailActivity activity = (ProductDetailActivity) getActivity();
		if (libraryItem != null) {
			activity.openLibraryItem(libraryItem);
		}
		else if (LannelorApplication.isStoreMode()) {
			if (entitled)
				activity.downloadProduct(product);
			else
				activity.purchaseProduct(product);
		}
		else {
			activity.downloadProduct(product);
		}
	}

	@OnClick(R.id.download_progress_cancel)
	protected void cancelDownload() {
		// The service gets the product id, not the download id, and is asked only when the item
		// reports that its download can be cancelled.
		if (libraryItem != null && libraryItem.isDownloadCancellable()) {
			Intent stopIntent = new Intent(getActivity(), UserLibraryFileService.class);
			stopIntent.putExtra(UserLibraryFileService.FLAG_ACTION, UserLibraryFileService.ACTION_CANCEL_DOWNLOAD);
			stopIntent.putExtra(UserLibraryFileService.FLAG_PRODUCT_ID, product.getProductId());
			getActivity().startService(stopIntent);
		}
		else {
			Log.v(TAG, "No download to stop.");
		}
	}

	@OnClick(R.id.download_progress_restart)
	void restartDownload() {
		// Only restart if there is an existing item
		if (libraryItem != null) {
			// Restart the download
			Intent restartIntent = new Intent(getActivity(), UserLibraryFileService.class);
			// The restart request is sent whatever the item's status; the service identifies the
			// item by product id.
			restartIntent.putExtra(UserLibraryFileService.FLAG_ACTION, UserLibraryFileService.ACTION_RESTART_DOWNLOAD);
			restartIntent.putExtra(UserLibraryFileService.FLAG_PRODUCT_ID, product.getProductId());
			getActivity().startService(restartIntent);
		}
		else {
			Log.v(TAG, "No download to restart.");
		}
	}

	public void removeLibraryItem() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Only the positive button sends the delete request; the negative one just closes the
		// dialog.
		builder.setMessage(R.string.alert_dialog_remove_this_item)
				.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Ask the service to delete this item
						Intent deleteIntent = new Intent(getActivity(), UserLibraryFileService.class);
						deleteIntent.putExtra(UserLibraryFileService.FLAG_ACTION, UserLibraryFileService.ACTION_DELETE);
						deleteIntent.putExtra(UserLibraryFileService.FLAG_PRODUCT_ID, product.getProductId());
						getActivity().startService(deleteIntent);
					}
				})
				.setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// User cancelled the dialog
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Reads the byte counts on the calling thread and posts the view updates to the UI thread, so
	 * the observer's thread can call it. Example: 3,000,000 of 12,000,000 bytes gives 300,000,000
	 * / 12,000,000 = 25, so the bar is at 25 and the end text reads "25%".
	 */
	@WorkerThread
	public void updateDownloadProgress(@NonNull LibraryItem libraryItem) {
		final long downloadedBytes = libraryItem.getDownloadBytes();
		final long sizeBytes = libraryItem.getDownloadSize();

		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				int percent;

				// An unknown or zero size gives 0 percent, which shows the preparing state.
				if (sizeBytes > 0) {
					// Multiplying in long before dividing keeps precision: 50,000 of 10,000,000
					// bytes gives 5,000,000 / 10,000,000 = 0, so downloads below one percent also
					// show as preparing.
					percent = (int) (downloadedBytes * 100 / sizeBytes);
				}
				else {
					// Size not known yet
					percent = 0;
				}

				// Formatted like "1.2 MB / 4.8 MB"; only the in-progress branch uses it.
				String progressText = Formatter.formatShortFileSize(getActivity(), downloadedBytes) + " / " + Formatter.formatShortFileSize(getActivity(), sizeBytes);


				// :: Indeterminate
				if (percent <= 0) {
					downloadProgressBar.setIndeterminate(true);
					downloadProgressBar.setProgress(0);
					downloadProgressTextStart.setText(getString(R.string.download_item_preparing));
					downloadProgressTextEnd.setText(Formatter.formatShortFileSize(getActivity(), sizeBytes));
				}
				// :: In Progress
				else if (percent < 100) {
					downloadProgressBar.setIndeterminate(false);
					downloadProgressBar.setProgress(percent);
					downloadProgressTextStart.setText(progressText);
					downloadProgressTextEnd.setText(percent + "%");
				}
				// :: Successful download
				else if (percent >= 100) {
					// Download complete
					downloadProgressBar.setIndeterminate(true);
					// At 100 percent or more the bar is full but indeterminate, and cancel and
					// restart are hidden.
					downloadProgressBar.setProgress(100);
					downloadProgressTextStart.setText(getString(R.string.download_item_completing));
					downloadProgressTextEnd.setText(Formatter.formatShortFileSize(getActivity(), sizeBytes));
					downloadCancel.setVisibility(View.GONE);
					downloadRestart.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Keeps the action button disabled while checking, then labels it view or install depending on
	 * whether the app's package is installed.
	 */
	private class InstallCheckTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			// disable install button
			actionButton.setEnabled(false);
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			// An item with no package name counts as not installed, so the button reads install.
			if (libraryItem != null && !TextUtils.isEmpty(libraryItem.getPackageName())) {
				return ApkUtils.isPackageInstalled(libraryItem);
			}
			return false;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// The screen may have been left meanwhile, its views unbound.
			if (actionButton == null) {
				return;
			}
			if (result) {
				actionButton.setText(getString(R.string.purchase_view_library));
			}
			else {
				actionButton.setText(getString(R.string.purchase_install_library));
			}
			// enable install button
			actionButton.setEnabled(true);
		}
	}


	/**
	 * The Java literal matches the four characters backslash, r, backslash, n. Each such sequence
	 * becomes two platform line separators, so the text A\r\nB turns into A, a blank line, then B.
	 * Null or empty input is returned unchanged.
	 */
	String processProductDescription(String input) {
		if (!TextUtils.isEmpty(input)) {
			String lineEnd = System.getProperty("line.separator");
			return input.replace("\\r\\n", lineEnd + lineEnd);
		}
		return input;
	}


}
