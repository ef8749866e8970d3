/*
 * Starts product downloads with the system DownloadManager and records each one as a user library
 * item through the content resolver. Callers can later look up or remove a download by the id the
 * DownloadManager assigned. startNewLibraryItemDownload enqueues first and then inserts, because
 * the stored item carries that download id. The DownloadManager is fetched from the application
 * singleton on each call.
 */
package za.co.lannelor.util;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.File;
import java.util.Date;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.LibraryItem;
import za.co.lannelor.domain.Product;
import za.co.lannelor.provider.LannelorContract;

/**
 * Library item downloads through the Android DownloadManager.
 */
public abstract class DownloadUtils {
    private static final String TAG = LogUtils.makeLogTag(DownloadUtils.class);

    /**
     * Enqueues the download of a product's file for the current user and saves its library item
     * as running (the DownloadManager now has it). The file is named userId_productId inside dir.
     *
     * @param context the context whose content resolver is used
     * @param product the product to download
     * @param dir     the directory the file is written to
     * @return LibraryItem the saved library item with its id
     */
    @NonNull
    public static LibraryItem startNewLibraryItemDownload(Context context, Product product, File dir) {
        int userId = AccountUtils.getAuthCredentials().getUserId();
        // The name has no extension: user 42 downloading product 7 writes 42_7 in dir, so two
        // users keep separate files for the same product.
        File file = new File(dir, userId + "_" + product.getProductId());

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(product.getProductDownloadURL()))
                .setTitle(product.getLabel())
                .setDestinationUri(Uri.fromFile(file));
        // enqueue returns at once with the download id; the transfer itself runs in the
        // DownloadManager, whose row getDownloadById reads.
        long downloadId = getDownloadManager().enqueue(request);
        Log.d(TAG, "Enqueued download [downloadId=" + downloadId + ", productId=" + product.getProductId() + "]");

        LibraryItem libraryItem = new LibraryItem();
        libraryItem.setUserId(userId);
        libraryItem.setLabel(product.getLabel());
        libraryItem.setFilePath(file);
        libraryItem.setImageUrl(product.getProductImageURL());
        libraryItem.setDownloadUrl(product.getProductDownloadURL());
        libraryItem.setDownloadSize(product.getProductDownloadSize().intValue());
        libraryItem.setDownloadId(downloadId);
        libraryItem.setProductId(product.getProductId());
        libraryItem.setStatus(LibraryItem.STATUS.DOWNLOAD_RUNNING);
        libraryItem.setDateCreated(new Date());
        libraryItem.setUpdated(new Date().getTime());

        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = contentResolver.insert(LannelorContract.UserLibrary.buildUserLibraryItemsUri(),
                LannelorContract.UserLibrary.toValues(libraryItem));
        // The provider's insert answers with the new row's URI, from which the row id is taken as
        // text and parsed.
        libraryItem.setId(Long.parseLong(LannelorContract.UserLibrary.getUserLibraryItemId(uri)));

        // Both the single-product URI and the product-list URI are notified, so observers of
        // either one reload and can show the running download.
        contentResolver.notifyChange(LannelorContract.Products.buildProductUri(product.getProductId()), null);
        contentResolver.notifyChange(LannelorContract.Products.buildProductsUri(), null);
        return libraryItem;
    }

    /**
     * @return Cursor the DownloadManager row of the download, empty when it is not known
     */
    @NonNull
    public static Cursor getDownloadById(long downloadId) {
        // The returned cursor belongs to the caller, who must close it.
        return getDownloadManager().query(new DownloadManager.Query().setFilterById(downloadId));
    }

    /**
     * Cancels the download and removes it, with its file, from the DownloadManager.
     */
    public static void removeDownloadById(long downloadId) {
        getDownloadManager().remove(downloadId);
    }

    private static DownloadManager getDownloadManager() {
        return (DownloadManager) LannelorApplication.instance().getSystemService(Context.DOWNLOAD_SERVICE);
    }
}
