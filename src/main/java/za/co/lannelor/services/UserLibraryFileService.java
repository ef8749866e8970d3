/*
 * Runs library file operations for one product at a time: starting or restarting a download,
 * processing a finished download, deleting an item and cancelling a download. Each start intent
 * carries an action and a product id; executeSync resolves the product and the current user's
 * library row through the content provider, then dispatches to one of the execute methods. Results
 * go to in-app listeners as local broadcasts whose action strings name the state, with the item id
 * and label as extras. Provider observers are told of changes through notifyChange on product
 * URIs. Processing moves the item from PROCESSING to COMPLETE, or removes it on failure.
 */
package za.co.lannelor.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Date;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.domain.LibraryItem;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Product;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.ui.BrowseActivity;
import za.co.lannelor.ui.ProductDetailActivity;
import za.co.lannelor.util.AccountUtils;
import za.co.lannelor.util.DownloadUtils;
import za.co.lannelor.util.EncryptionUtils;
import za.co.lannelor.util.LicenceKeyRequestException;
import za.co.lannelor.util.LicenceKeyUtil;
import za.co.lannelor.util.LogUtils;
import za.co.lannelor.util.StorageUtils;

/*===========================
 * Responsibilities:
 * Manage all file operations of the Lannelor library.  When products are added to the library
 * some more operations are required than writing to the filesystem and flagging that the item
 * exists in the library.
 * Process File: Determine the encryption type
 ==============================*/
public class UserLibraryFileService extends IntentService {
    /**
     * The tag serves both for logging and as the worker thread name passed to super in the
     * constructor.
     */
    private static final String TAG = LogUtils.makeLogTag(UserLibraryFileService.class);

    /**
     * Action strings for the local broadcasts that report item state. ERROR is sent with a message
     * extra when a request is rejected, and with id and label extras when processing fails.
     */
    public static final String PROCESSING = "za.co.lannelor.clinicalteacher.library.processing";
    public static final String ERROR = "za.co.lannelor.clinicalteacher.library.error";
    public static final String COMPLETE = "za.co.lannelor.clinicalteacher.library.complete";
    public static final String DOWNLOADING = "za.co.lannelor.clinicalteacher.library.downloading";
    public static final String DELETED = "za.co.lannelor.clinicalteacher.library.deleted";
    public static final String CANCELLED = "za.co.lannelor.clinicalteacher.library.cancelled";
    /**
     * Extra keys on the broadcasts; EXTRA_LIBRARY_ITEM_OPEN is put instead on the activity intent
     * behind the completion notification.
     */
    public static final String EXTRA_LIBRARY_ITEM_ID = "library_item_id";
    public static final String EXTRA_LIBRARY_ITEM_LABEL = "library_item_label";
    public static final String EXTRA_ERROR_MESSAGE = "message";
    public static final String EXTRA_LIBRARY_ITEM_OPEN = "library_item_open";

    /**
     * Keys and values a caller puts on the start intent: FLAG_ACTION holds one of the ACTION_
     * strings, and FLAG_PRODUCT_ID holds the product id as an int.
     */
    public static final String FLAG_ACTION = "action";
    public static final String FLAG_PRODUCT_ID = "product_id";
    public static final String ACTION_DELETE = "delete";
    public static final String ACTION_DOWNLOAD = "download";
    public static final String ACTION_RESTART_DOWNLOAD = "restart_download";
    public static final String ACTION_CANCEL_DOWNLOAD = "cancel_download";
    public static final String ACTION_PROCESS = "process";

    /**
     * The system creates the service through this no-argument constructor.
     */
    public UserLibraryFileService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers queued intents one at a time on its worker thread, and the body
        // also runs while holding this instance's monitor.
        synchronized (this) {
            executeSync(intent);
        }
    }

    /**
     * The method that does all the heavy lifting
     * @param intent The intent coming from the callee
     */
    @WorkerThread
    protected void executeSync(Intent intent) {

        // The downloads directory is resolved for every action but checked only on the download
        // branches, where it may be null.
        File appExternalFilesDir = LannelorApplication.instance()
                .getFilesDir(LannelorApplication.EXTERNAL_FILE_TYPE_DOWNLOADS);
        String action = intent.getStringExtra(FLAG_ACTION);

        // A missing or empty action only produces an error broadcast carrying a message and no
        // item extras.
        if (TextUtils.isEmpty(action)) {
            sendErrorBroadcast("Require an intent action.");
        } else {
            // A missing product id defaults to -1. getProductByProductId returns null for that, so
            // the "Could not find product item" error follows.
            int productId = intent.getIntExtra(FLAG_PRODUCT_ID, -1);
            Product product = getProductByProductId(productId);

            if (product == null) {
                sendErrorBroadcast("Could not find product item");
            } else {
                // Null when the current user has no row for this product; each branch decides
                // whether that is an error.
                LibraryItem libraryItem = getLibraryItemFromProduct(product);

                switch (action) {
                    // A restart first removes the earlier item (its download, file and row), then
                    // proceeds like a new download; a download meeting an existing row is reported
                    // as a duplicate.
                    case ACTION_RESTART_DOWNLOAD:
                    case ACTION_DOWNLOAD:
                        // Storage must be writable and the directory must exist or be creatable.
                        // Because of short-circuiting, mkdirs is tried only when the directory is
                        // non-null and missing.
                        if (!StorageUtils.isExternalStorageWritable()
                                || appExternalFilesDir == null
                                || (!appExternalFilesDir.exists() && !appExternalFilesDir.mkdirs())) {
                            sendErrorBroadcast(getString(R.string.file_service_error_storage_access));
                        } else {
                            // On restart with an existing row, the download entry, file and row
                            // are removed, and the local variable is cleared so the duplicate
                            // check below passes. A restart with no row goes straight to a fresh
                            // download.
                            if (libraryItem != null && ACTION_RESTART_DOWNLOAD.equals(action)) {
                                DownloadUtils.removeDownloadById(libraryItem.getDownloadId());
                                deleteLibraryItem(libraryItem);
                                libraryItem = null;
                            }
                            // A plain download for a product already in the library starts
                            // nothing.
                            if (libraryItem != null) {
                                sendErrorBroadcast(getString(R.string.file_service_error_duplicate));
                            } else {
                                executeDownload(product, appExternalFilesDir);
                            }
                        }
                        break;

                    case ACTION_PROCESS:
                        // Processing, deleting and cancelling all require an existing row;
                        // otherwise the not-found error is broadcast.
                        if (libraryItem == null) {
                            sendErrorBroadcast(getString(R.string.file_service_error_not_found));
                        } else {
                            executeProcess(product, libraryItem);
                        }
                        break;

                    case ACTION_DELETE:
                        if (libraryItem == null) {
                            sendErrorBroadcast(getString(R.string.file_service_error_not_found));
                        } else {
                            executeDelete(libraryItem);
                        }
                        break;

                    // There is no default case, so an unrecognised action does nothing after the
                    // two lookups.
                    case ACTION_CANCEL_DOWNLOAD:
                        if (libraryItem == null) {
                            sendErrorBroadcast(getString(R.string.file_service_error_not_found));
                        } else {
                            executeCancel(libraryItem);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Sends a broadcast in response to this operation failing
     * @param message The error message for the cause of failure
     */
    private void sendErrorBroadcast(String message) {
        // Carries only the message, so receivers cannot tell which item failed.
        Intent localIntent = new Intent();
        localIntent.setAction(ERROR);
        localIntent.putExtra(EXTRA_ERROR_MESSAGE, message);

        LocalBroadcastManager.getInstance(getApplicationContext())
                .sendBroadcast(localIntent);
    }

    /**
     * Looks up the library item of the current user for the given product.
     */
    @Nullable
    protected LibraryItem getLibraryItemFromProduct(Product product) {
        LibraryItem libraryItem = null;
        // Filters on both product id and the signed-in user's id, so another user's row for the
        // same product is not found.
        Cursor cursor = getContentResolver().query(
                LannelorContract.UserLibrary.buildUserLibraryItemsUri(),
                null,
                "PRODUCT_ID = ? AND USER_ID = ? ",
                new String[]{String.valueOf(product.getProductId()), String.valueOf(AccountUtils.getAuthCredentials().getUserId())},
                null
        );

        // If several rows match, only the first one becomes the returned item.
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            libraryItem = LannelorContract.UserLibrary.toLibraryItem(cursor);
        }
        // The cursor is closed only after toLibraryItem has read from it.
        cursor.close();

        return libraryItem;
    }

    /**
     * Looks up product info on the product provider
     *
     * @param productId The product id to lookup
     * @return Product
     */
    @Nullable
    public Product getProductByProductId(int productId) {
        Product product = null;
        // Ids of zero or below skip the query and yield null. For example, the default -1 from
        // executeSync ends here.
        if (productId > 0) {
            Cursor cursor = getContentResolver().query(
                    LannelorContract.Products.buildLibraryProductUri(productId),
                    null, null, null, null);

            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                product = LannelorContract.Products.toProduct(cursor);
            }
            cursor.close();
        }

        return product;
    }

    /**
     * Both cancel and deletes will delete the library item row and delete the file from
     * the file system.  This method is called by those two operations.
     * @param libraryItem The library item which must be deleted
     */
    private void deleteLibraryItem(@NonNull LibraryItem libraryItem) {
        File file = libraryItem.getFile();
        // The file or directory is removed before the row, and observers of the single product URI
        // are then notified so views of that product refresh.
        StorageUtils.deleteRecursive(file);
        Log.d(TAG, "Deleted library file [id=" + libraryItem.getId() + ", path=" + file.getAbsolutePath() + "]");
        Context context = getApplicationContext();
        ContentResolver contentResolver = context.getContentResolver();

        contentResolver.delete(
                LannelorContract.UserLibrary.buildUserLibraryItemUri(libraryItem.getId()),
                null, null);
        contentResolver.notifyChange(LannelorContract.Products.buildProductUri(libraryItem.getProductId()), null);
    }

    /**
     * Stamps the library item with the current time, saves it and notifies the product observers.
     * @param libraryItem The library item to be saved
     */
    private void updateLibraryItem(@NonNull LibraryItem libraryItem) {
        // The update time is stored as milliseconds since the epoch.
        libraryItem.setUpdated(new Date().getTime());
        ContentResolver contentResolver = getContentResolver();

        // The whole item is written through toValues, so status, package details and the
        // encryption flag set in memory are persisted together. Both the single-product and
        // product-list URIs are then notified.
        contentResolver.update(
                LannelorContract.UserLibrary.buildUserLibraryItemUri(libraryItem.getId()),
                LannelorContract.UserLibrary.toValues(libraryItem),
                null,
                null);
        contentResolver.notifyChange(LannelorContract.Products.buildProductUri(libraryItem.getProductId()), null);
        contentResolver.notifyChange(LannelorContract.Products.buildProductsUri(), null);
    }


    /**
     * Cancels the library item download and notifies the clients of it
     */
    private void executeCancel(@NonNull LibraryItem libraryItem) {
        // Same cleanup as executeDelete, but it broadcasts CANCELLED and does not notify the
        // product-list URI itself.
        DownloadUtils.removeDownloadById(libraryItem.getDownloadId());
        deleteLibraryItem(libraryItem);
        Intent localIntent = new Intent();
        localIntent.setAction(CANCELLED);
        localIntent.putExtra(EXTRA_LIBRARY_ITEM_ID,
                libraryItem.getId());
        localIntent.putExtra(EXTRA_LIBRARY_ITEM_LABEL,
                libraryItem.getLabel());

        LocalBroadcastManager.getInstance(getApplicationContext())
                .sendBroadcast(localIntent);
    }

    /**
     * Deletes a library item and notifies the clients of it
     * @param libraryItem The library item to be deleted
     */
    private void executeDelete(@NonNull LibraryItem libraryItem) {
        // The download-manager entry is removed first, then the file and row through
        // deleteLibraryItem.
        DownloadUtils.removeDownloadById(libraryItem.getDownloadId());
        deleteLibraryItem(libraryItem);
        Intent localIntent = new Intent();
        localIntent.setAction(DELETED);
        localIntent.putExtra(EXTRA_LIBRARY_ITEM_ID,
                libraryItem.getId());
        localIntent.putExtra(EXTRA_LIBRARY_ITEM_LABEL,
                libraryItem.getLabel());

        LocalBroadcastManager.getInstance(getApplicationContext())
                .sendBroadcast(localIntent);
        // Also refreshes observers of the whole product list, unlike a cancel.
        getContentResolver().notifyChange(LannelorContract.Products.buildProductsUri(), null);
    }

    /**
     * Creates a library item and starts the download of the product
     * @param product The product from the catalogue
     */
    private void executeDownload(@NonNull Product product, @NonNull File dir) {
        Context context = getApplicationContext();
        // The returned item supplies the id and label for the DOWNLOADING broadcast, which is sent
        // as soon as this call returns.
        LibraryItem libraryItem = DownloadUtils.startNewLibraryItemDownload(context, product, dir);

        Intent localIntent = new Intent();
        localIntent.setAction(DOWNLOADING);
        localIntent.putExtra(EXTRA_LIBRARY_ITEM_ID, libraryItem.getId());
        localIntent.putExtra(EXTRA_LIBRARY_ITEM_LABEL, libraryItem.getLabel());
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(localIntent);
    }

    /**
     * Processes a product that has completed downloading to file storage
     * @param product The product object associated with the libraryitem
     * @param libraryItem The library item file to be processed
     */
    private void executeProcess(@NonNull Product product, @NonNull LibraryItem libraryItem) {

        Context context = getApplicationContext();
        ContentResolver contentResolver = context.getContentResolver();

        // The status is set only in memory here. The PROCESSING broadcast goes out before
        // updateLibraryItem writes the row, so listeners may hear of it before the provider
        // reflects it.
        libraryItem.setStatus(LibraryItem.STATUS.PROCESSING);

        Intent localIntent = new Intent();
        localIntent.setAction(PROCESSING);
        localIntent.putExtra(EXTRA_LIBRARY_ITEM_ID, libraryItem.getId());
        localIntent.putExtra(EXTRA_LIBRARY_ITEM_LABEL, libraryItem.getLabel());
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(localIntent);

        updateLibraryItem(libraryItem);

        // Any exception in this block, such as a missing file or a provider failure, leads to the
        // cleanup branch that removes the item.
        try {
            File processingFile = libraryItem.getFile();
            String processingFilePath = processingFile.getAbsolutePath();
            PackageInfo packageInfo;

            // A missing download is turned into an exception so the catch below deletes the row.
            if (!processingFile.exists()) {
                throw new FileNotFoundException(processingFile.getAbsolutePath());
            }

            // For app products, the manifest is read from the archive. If the archive cannot be
            // parsed, getPackageArchiveInfo returns null and the package fields are left unchanged
            // without error.
            if (product.getDocumentType().equals(Product.DOCUMENT_TYPE.APP)
                    && (packageInfo = context.getPackageManager().getPackageArchiveInfo(processingFilePath,
                            PackageManager.GET_SIGNATURES)) != null) {
                    libraryItem.setPackageName(packageInfo.packageName);
                    libraryItem.setPackageVersionCode(packageInfo.versionCode);
                    libraryItem.setPackageVersionName(packageInfo.versionName);
            }

            /*
             * Failures while determining encryption or retrieving the licence key are only
             * logged as warnings so the item still completes
             */
            try {
                AuthCredentials mAuthCredentials = AccountUtils.getAuthCredentials();

                libraryItem.setEncrypted(EncryptionUtils.determineEncryption(getApplicationContext(),
                        libraryItem.getFile(),
                        product.getDocumentType()));

                // A licence key is requested only for an encrypted item when the user is
                // authenticated; otherwise the step is skipped silently.
                if (mAuthCredentials.isAuthenticated() && libraryItem.isEncrypted()) {
                    retrieveLicenceKey(mAuthCredentials, product);
                }
            } catch (Exception e) {
                Log.w(TAG, "Error retrieving licence key after download.", e);
            }

            // COMPLETE is set even when the inner block logged a failure, in which case
            // isEncrypted keeps whatever value it had before the failed step.
            libraryItem.setStatus(LibraryItem.STATUS.COMPLETE);

            // The COMPLETE broadcast precedes the row update and the notification, the same order
            // as the PROCESSING step.
            Intent completeIntent = new Intent();
            completeIntent.setAction(COMPLETE);
            completeIntent.putExtra(EXTRA_LIBRARY_ITEM_ID, libraryItem.getId());
            completeIntent.putExtra(EXTRA_LIBRARY_ITEM_LABEL, libraryItem.getLabel());
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(completeIntent);

            updateLibraryItem(libraryItem);
            showDownloadNotification(product);
        } catch (Exception e) {
            // On failure, the download entry and the row are removed and observers of the product
            // URI are notified. This path does not call deleteRecursive on the file, unlike
            // deleteLibraryItem.
            DownloadUtils.removeDownloadById(libraryItem.getDownloadId());
            contentResolver.delete(
                    LannelorContract.UserLibrary.buildUserLibraryItemUri(libraryItem.getId()),
                    null,
                    null);
            contentResolver.notifyChange(LannelorContract.Products.buildProductUri(libraryItem.getProductId()), null);

            Log.e(TAG, "Error processing file.", e);

            // This ERROR broadcast carries the item id and label but no message extra, unlike
            // sendErrorBroadcast.
            Intent errorIntent = new Intent();
            errorIntent.setAction(ERROR);
            errorIntent.putExtra(EXTRA_LIBRARY_ITEM_ID, libraryItem.getId());
            errorIntent.putExtra(EXTRA_LIBRARY_ITEM_LABEL, libraryItem.getLabel());
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(errorIntent);
        }
    }

    /**
     * Retrieves a licence key for a secure item
     * @param credentials The authentication details
     * @param product The product requiring a licence key
     * @throws Exception Something happened and the licence key is not created locally
     */
    protected void retrieveLicenceKey(@NonNull AuthCredentials credentials, @NonNull Product product) throws Exception {
        // If a key already exists for this user and product, nothing is done.
        LicenceKey licenceKey = LicenceKeyUtil.loadLicenceKeyByProductIdAndUserId(getApplicationContext(),
                credentials.getUserId(),
                product.getProductId());
        if (licenceKey == null) {
            // LicenceKeyRequestException is logged with a status-derived text and swallowed here.
            // Any other exception propagates to the inner catch in executeProcess.
            try {
                LicenceKeyUtil.createLicenceKey(getApplicationContext(), product, credentials);
            } catch(LicenceKeyRequestException e) {
                Log.e(TAG, LicenceKeyUtil.getErrorLiteralByStatus(getApplicationContext(), e.getStatus()), e);
            }
        }
    }

    /**
     * Posts the download-complete notification for the product and returns the fixed id 70.
     */
    private int showDownloadNotification(@NonNull Product product) {
        Context context = getApplicationContext();
        // A constant id means a later completion replaces the notification for an earlier product
        // instead of adding a second one.
        final int notifyId = 70;
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.sys_snap_progress0)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                .setContentTitle(product.getLabel())
                .setContentText(context.getString(R.string.notify_download_complete_summary));


        // Tapping opens the product detail for the product's library URI with
        // EXTRA_LIBRARY_ITEM_OPEN set to true.
        Intent notifyIntent = new Intent(this, ProductDetailActivity.class);
        notifyIntent.setData(LannelorContract.Products.buildLibraryProductUri(product.getProductId()));
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notifyIntent.putExtra(EXTRA_LIBRARY_ITEM_OPEN, true);

        // The synthetic back stack places BrowseActivity beneath the detail screen, so pressing
        // back from it leads there.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(new Intent(this, BrowseActivity.class));
        stackBuilder.addNextIntent(notifyIntent);
        // FLAG_UPDATE_CURRENT keeps a matching existing PendingIntent but replaces its extras with
        // those of the new intents.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        notificationBuilder.setContentIntent(resultPendingIntent);

        // When re-posted under the same id while still shown, the notification updates without
        // sounding or vibrating again.
        notificationBuilder.setOnlyAlertOnce(true);

        // Inbox style is applied without adding any lines, so the content text set above is what
        // is shown.
        NotificationCompat.InboxStyle inboxStyle =
                new NotificationCompat.InboxStyle();

        notificationBuilder.setStyle(inboxStyle);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notifying with an id already in use replaces that notification rather than stacking a
        // new one.
        notificationManager.notify(notifyId, notificationBuilder.build());

        return notifyId;
    }

}
