package za.co.lannelor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import java.net.URLConnection;

import za.co.lannelor.R;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.domain.LibraryItem;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Product;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.services.LicenceKeyService;
import za.co.lannelor.util.AccountUtils;
import za.co.lannelor.util.ApkUtils;
import za.co.lannelor.util.LogUtils;

/**
 * Loading screen that opens one library item. It loads the product for libraryItemId, finds the
 * signed-in user's matching library item, gets a licence key first when the item is encrypted,
 * then starts the matching reader or app and finishes itself.
 */
public class OpenReaderActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * LibraryItem id of item to open
     */
    public static final String FLAG_LIBRARY_ITEM_ID = "id";

    /**
     * Initial page to load
     */
    public static final String FLAG_LIBRARY_ITEM_PAGE = "page";

    /**
     * Loader id for product
     */
    private static final int LOADER_PRODUCT_ID = 0x1;

    private static final String TAG = LogUtils.makeLogTag(OpenReaderActivity.class);

    /**
     * LibraryItem to view
     */
    @Nullable
    public LibraryItem libraryItem;

    /**
     * The selected product
     */
    @Nullable
    public Product product;

    /**
     * LibraryItem id of item to open
     */
    private int libraryItemId;

    /**
     * Initial page to load
     */
    private int libraryItemPage;

    /**
     * Flag to indicate that the activity was paused and then resumed
     */
    private boolean wasPaused = false;

    /**
     * Receiver to handle the callback from the Licence key service.
     */
    private BroadcastReceiver licenceKeySuccessReceiver = new BroadcastReceiver() {
        @UiThread
        @Override
        public void onReceive(Context context, Intent intent) {
            // Read on each broadcast, so a reply is matched against whoever is signed in when it
            // arrives.
            AuthCredentials authCredentials = AccountUtils.getAuthCredentials();

            int productId = intent.getIntExtra("product_id", -1);
            int userId = intent.getIntExtra("user_id", -1);

            // The licence service's broadcasts are not tied to this screen, so only a reply for
            // the loaded product and the signed-in user is acted on. Replies for other products or
            // users, or that come before the product is loaded, are ignored.
            if (product != null && product.getProductId() == productId && userId == authCredentials.getUserId()) {
                // Success we can open the book
                LicenceKey licenceKey = getLicenceKey(product);
                // The service reported success but no key is stored for this user and product, so
                // the item cannot be opened.
                if (licenceKey == null) {
                    showLicenceErrorDialog(getString(R.string.alert_dialog_cannot_get_licence_key));
                } else {
                    resolveIntentWithLicenceKey(licenceKey);
                }
            }
        }
    };

    /**
     * Receiver to handle the callback from the Licence key service.
     */
    private BroadcastReceiver licenceKeyFailedReceiver = new BroadcastReceiver() {
        @UiThread
        @Override
        public void onReceive(Context context, Intent intent) {
            AuthCredentials authCredentials = AccountUtils.getAuthCredentials();

            int productId = intent.getIntExtra("product_id", -1);
            int userId = intent.getIntExtra("user_id", -1);

            if (product != null && product.getProductId() == productId && userId == authCredentials.getUserId()) {
                // The licence was not available
                String errorMessage = intent.getStringExtra("error_message");
                showLicenceErrorDialog(errorMessage);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_open_reader);
        ButterKnife.bind(this);
        // Turns off the entry animation, so this short-lived loading screen does not visibly slide
        // in before the reader replaces it.
        overridePendingTransition(0, 0);

        Log.d(TAG, "Reading Library Item [id=" + libraryItemId + ", page=" + libraryItemPage + "]");

        // Take the ids from the intent on first launch, otherwise from the saved state
        if (savedInstanceState == null) {
            Intent intent = getIntent();

            // Both values default to -1 when the launcher did not supply them.
            libraryItemId = intent.getIntExtra(FLAG_LIBRARY_ITEM_ID, -1);
            libraryItemPage = intent.getIntExtra(FLAG_LIBRARY_ITEM_PAGE, -1);

            // Load the items
            getLoaderManager().initLoader(LOADER_PRODUCT_ID, null, this);
        } else {
            // After recreation the ids come from the saved state rather than the launch intent.
            // The loader is restarted so the product is queried again instead of reusing an old
            // cursor.
            libraryItemId = savedInstanceState.getInt(FLAG_LIBRARY_ITEM_ID, -1);
            libraryItemPage = savedInstanceState.getInt(FLAG_LIBRARY_ITEM_PAGE, -1);

            // Restart the items loader
            getLoaderManager().restartLoader(LOADER_PRODUCT_ID, null, this);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Store the data currently loaded for this activity
        savedInstanceState.putInt(FLAG_LIBRARY_ITEM_ID, libraryItemId);
        savedInstanceState.putInt(FLAG_LIBRARY_ITEM_PAGE, libraryItemPage);
    }

    /**
     * Get an intent to launch the correct activity for the item based on its document type.
     *
     * If a libraryItem does not exist it will return null
     *
     * @return an intent to launch the correct activity
     */
    @Nullable
    @UiThread
    public Intent getReaderIntent() {
        Intent intent = null;

        if (libraryItem != null && product != null) {
            Uri uri = Uri.fromFile(libraryItem.getFile());

            switch (product.getDocumentType()) {
                case EPUB:
                    intent = new Intent(OpenReaderActivity.this, ReaderEpubActivity.class);
                    intent.putExtra("product", product);
                    intent.putExtra("libraryItem", libraryItem);
                    break;
                case SNAP:
                case PDF:
                    intent = new Intent(OpenReaderActivity.this, ReaderPdfActivity.class);
                    intent.putExtra("product", product);
                    intent.putExtra("libraryItem", libraryItem);
                    break;
                case APP:
                    // An installed app is launched by its package name. Otherwise the downloaded
                    // file at uri is handed to the installer.
                    if (ApkUtils.isPackageInstalled(libraryItem)) {
                        intent = ApkUtils.getLaunchIntent(libraryItem.getPackageName());
                    } else {
                        intent = ApkUtils.getInstallIntent(uri);
                    }
                    break;
                case VIDEO:
                case AUDIO:
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    // The stored file is named userId_productId with no extension, so the type
                    // is guessed from the download url; null when its extension is not known.
                    intent.setDataAndType(uri, URLConnection.guessContentTypeFromName(libraryItem.getDownloadUrl()));
                    break;
                // For unknown types the dialog is shown here and null is returned.
                default:
                    // Show an error dialog
                    showUnhandledTypeErrorDialog();
                    break;
            }
        }

        return intent;
    }

    /**
     * Gets the library item of the current user for the given product, ignoring removed items
     *
     * @param product the product to get the library item for
     * @return the matching library item, or null if there is none
     */
    @Nullable
    private LibraryItem getLibraryItem(Product product) {
        // Only the signed-in user's items are matched, and items with status REMOVED are excluded.
        Cursor cursor = getContentResolver().query(
                LannelorContract.UserLibrary.buildUserLibraryItemsUri(),
                null,
                "PRODUCT_ID = ? AND USER_ID = ? AND STATUS != ?",
                new String[]{
                        String.valueOf(product.getProductId()),
                        String.valueOf(AccountUtils.getAuthCredentials().getUserId()),
                        LibraryItem.STATUS.REMOVED.toString()
                },
                null
        );

        LibraryItem libraryItem = null;

        // If several rows match, only the first one is used.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            libraryItem = LannelorContract.UserLibrary.toLibraryItem(cursor);
        }

        cursor.close();

        return libraryItem;
    }

    /**
     * Gets the stored licence key of the current user for the given product
     *
     * @param product the product to get the licence key for
     * @return the stored licence key, or null if there is none
     */
    @Nullable
    private LicenceKey getLicenceKey(Product product) {
        AuthCredentials authCredentials = AccountUtils.getAuthCredentials();
        LicenceKey licenceKey = null;

        Cursor cursor = getContentResolver().query(
                LannelorContract.LicenceKeys.buildLicenceKeysUri(),
                null,
                "USER_ID = ? AND PRODUCT_ID = ?",
                new String[]{
                        String.valueOf(authCredentials.getUserId()), String.valueOf(product.getProductId())
                },
                null
        );

        // Only the first matching row is used. With no rows the result is null.
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            licenceKey = LannelorContract.LicenceKeys.toLicenceKey(cursor);
        }

        cursor.close();

        return licenceKey;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Get a single book product entry
        return new CursorLoader(OpenReaderActivity.this,
                                LannelorContract.Products.buildLibraryProductUri(libraryItemId),
                                null,
                                null,
                                null,
                                null);
    }

    @UiThread
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // An empty cursor leaves the screen unchanged. Only the first row is read.
        if (data.moveToFirst()) {
            product = LannelorContract.Products.toProduct(data);

            if (product == null) {
                Log.e(TAG, "Could not load product");
                finish();
                return;
            }

            Log.d(TAG, "Loaded product for reading [label=" + product.getLabel() + "]");

            // Runs a synchronous content resolver query on the UI thread.
            libraryItem = getLibraryItem(product);

            if (libraryItem == null) {
                Log.e(TAG, "Could not load product");
                showUnhandledTypeErrorDialog();
            } else {
                Log.v(TAG, "Library item... " + product.getDocumentType());
                // An encrypted item cannot be opened until a licence key is stored. The outcome
                // arrives later through licenceKeySuccessReceiver or licenceKeyFailedReceiver, not
                // as a return value.
                if (libraryItem.isEncrypted()) {
                    requestLicenceKeyBroadcast(product);
                } else {
                    resolveIntentWithoutLicenceKey();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // check if we have been resumed
        if (wasPaused) {
            // Coming back from the background reloads the product and reruns the whole open flow,
            // so changes made meanwhile (for example an app installed from the install intent) are
            // picked up.
            getLoaderManager().restartLoader(LOADER_PRODUCT_ID, null, this);
        }

        wasPaused = false;

        // The receivers are registered only while resumed. A licence reply that arrives while
        // paused is never seen, but the loader restart on resume runs the open flow again and
        // requests a new key.
        LocalBroadcastManager.getInstance(this).registerReceiver(licenceKeySuccessReceiver, new IntentFilter("za.co.lannelor.clinicalteacher.key.request.success"));
        LocalBroadcastManager.getInstance(this).registerReceiver(licenceKeyFailedReceiver, new IntentFilter("za.co.lannelor.clinicalteacher.key.request.failed"));
    }

    @Override
    public void onPause() {
        super.onPause();

        wasPaused = true;

        LocalBroadcastManager.getInstance(this).unregisterReceiver(licenceKeySuccessReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(licenceKeyFailedReceiver);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Opens the item with the licence key attached as the "licenceKey" extra. The item and product
     * must already be loaded, otherwise getReaderIntent returns null and the error dialog is
     * shown.
     */
    @UiThread
    public void resolveIntentWithLicenceKey(LicenceKey licenceKey) {
        Intent intent = getReaderIntent();

        if (intent != null) {
            intent.putExtra("licenceKey", licenceKey);
            try {
                startActivity(intent);
                // Finishing after the start means Back from the reader does not return to this
                // loading screen.
                finish();
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "Could open activity", e);
                showUnhandledTypeErrorDialog();
            }
        } else {
            // Show an error dialog
            showUnhandledTypeErrorDialog();
        }
    }

    /**
     * Same as resolveIntentWithLicenceKey, but for items that need no key.
     */
    @UiThread
    public void resolveIntentWithoutLicenceKey() {
        Intent intent = getReaderIntent();

        if (intent != null) {
            try {
                startActivity(intent);
                finish();
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "Could open activity", e);
                showUnhandledTypeErrorDialog();
            }
        } else {
            // Show an error dialog
            showUnhandledTypeErrorDialog();
        }
    }

    /**
     * Starts LicenceKeyService for the product. The result comes back only through the two local
     * broadcasts registered in onResume.
     */
    @UiThread
    public void requestLicenceKeyBroadcast(Product product) {
        Log.d(TAG, "Requesting licence key from service");
        Intent intent = new Intent(this, LicenceKeyService.class);
        intent.putExtra("product_id", product.getProductId());
        startService(intent);
    }

    @UiThread
    private void showUnhandledTypeErrorDialog() {
        TextView loadingText = ButterKnife.findById(this, R.id.loading_text);
        ProgressBar loadingProgress = ButterKnife.findById(this, R.id.progress_bar);

        loadingText.setText(getString(R.string.error_opening));
        // Changes the spinner to a full, determinate bar so the screen no longer looks busy behind
        // the dialog.
        loadingProgress.setIndeterminate(false);
        loadingProgress.setProgress(100);

        Dialog alert = new AlertDialog.Builder(this).setTitle(R.string.alert_dialog_unable_to_open_item)
                                                    .setMessage(R.string.alert_dialog_unable_to_open_item_summary)
                                                    .setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                            // Dismissing the error closes this screen, since
                                                            // there is nothing else to show.
                                                            finish();
                                                        }
                                                    }).create();
        alert.show();
    }

    @UiThread
    private void showLicenceErrorDialog(String message) {
        TextView loadingText = ButterKnife.findById(this, R.id.loading_text);
        ProgressBar loadingProgress = ButterKnife.findById(this, R.id.progress_bar);

        loadingText.setText(getString(R.string.error_opening));
        loadingProgress.setIndeterminate(false);
        loadingProgress.setProgress(100);

        Dialog alert = new AlertDialog.Builder(this).setTitle(R.string.alert_dialog_cannot_get_licence_key_title)
                                                    .setMessage(message)
                                                    .setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                            // Dismissing the licence error closes this screen as
                                                            // well.
                                                            finish();
                                                        }
                                                    }
                                                    ).create();
        alert.show();
    }
}
