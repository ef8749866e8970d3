/*
 * Handles the platform download manager's broadcasts for the app's library downloads. onReceive
 * sends a completed download, a notification click or a view-downloads action to its own handler.
 * Both download handlers first map the system download id to the current user's library item
 * through the library content provider. On completion, the download's status is read back and
 * mapped onto the item. The item is then saved and announced with a local broadcast, and a
 * successful item is handed to UserLibraryFileService for processing. A notification click opens
 * the product detail screen, or the browse screen when no item matches.
 */
package za.co.lannelor.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import za.co.lannelor.domain.LibraryItem;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.services.UserLibraryFileService;
import za.co.lannelor.ui.BrowseActivity;
import za.co.lannelor.ui.ProductDetailActivity;
import za.co.lannelor.util.AccountUtils;
import za.co.lannelor.util.DownloadUtils;
import za.co.lannelor.util.LogUtils;

public class DownloadReceiver extends BroadcastReceiver {

    public static final String TAG = LogUtils.makeLogTag(DownloadReceiver.class);

    /**
     * Local broadcast actions sent by updateLibraryItem, one for each library item status it can
     * assign.
     */
    public static final String DOWNLOAD_PENDING = "za.co.lannelor.clinicalteacher.download.pending";

    public static final String DOWNLOAD_RUNNING = "za.co.lannelor.clinicalteacher.download.running";

    public static final String DOWNLOAD_SUCCESSFUL = "za.co.lannelor.clinicalteacher.download.successful";

    public static final String DOWNLOAD_FAILED = "za.co.lannelor.clinicalteacher.download.failed";

    public static final String DOWNLOAD_PAUSED = "za.co.lannelor.clinicalteacher.download.paused";

    /**
     * Extras of that local broadcast: EXTRA_DOWNLOAD_STATUS carries the item's new status, and the
     * others identify the download and the item.
     */
    public static final String EXTRA_DOWNLOAD_ID = "EXTRA_DOWNLOAD_ID";

    public static final String EXTRA_DOWNLOAD_STATUS = "EXTRA_DOWNLOAD_STATUS";

    public static final String EXTRA_LIBRARY_ITEM_ID = "EXTRA_LIBRARY_ITEM_ID";

    public static final String EXTRA_LABEL = "EXTRA_LABEL";

    public static final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");


    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Log.v(TAG, "Received download notification " + action);
        // Any action other than these three download manager actions is only logged.
        switch (action) {
            case DownloadManager.ACTION_NOTIFICATION_CLICKED:
                onDownloadNotificationClicked(context, intent);
            break;
            case DownloadManager.ACTION_DOWNLOAD_COMPLETE:
                onDownloadComplete(context, intent);
            break;
            case DownloadManager.ACTION_VIEW_DOWNLOADS:
                onDownloadView(context, intent);
            break;
            default:
                Log.e(TAG, "Unhandled download receive handler");
            break;
        }
    }

    @Nullable
    protected LibraryItem getLibraryItemByDownloadId(Context context, long downloadId) {
        // Filtering by USER_ID as well as DOWNLOAD_ID means a download started under another
        // account finds no item, and callers treat that as no match.
        final int userId = AccountUtils.getAuthCredentials().getUserId();
        ContentResolver contentResolver = context.getContentResolver();
        Cursor libraryItemCursor = contentResolver.query(
                LannelorContract.UserLibrary.buildUserLibraryItemsUri(),
                null,
                "DOWNLOAD_ID = ? AND USER_ID = ?",
                new String[]{String.valueOf(downloadId), String.valueOf(userId)},
                null
        );

        LibraryItem libraryItem = null;
        // Only the first matching row is used; with no row the method returns null.
        if(libraryItemCursor.getCount() > 0 && libraryItemCursor.moveToFirst()) {
            libraryItem = LannelorContract.UserLibrary.toLibraryItem(libraryItemCursor);
        }
        // The cursor is closed before returning because the item has already been copied out of
        // it.
        libraryItemCursor.close();

        return libraryItem;
    }

    protected void onDownloadComplete(Context context, Intent intent) {
        // A missing id extra defaults to 0 and still goes through the same lookup.
        final long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
        final LibraryItem libraryItem = getLibraryItemByDownloadId(context, downloadId);

        if(null != libraryItem) {
            Log.v(TAG, "Library item found for download [libraryItemId=" + libraryItem.getId()
                + ", downloadId=" + libraryItem.getDownloadId() + "]"
            );


            // Holds a DownloadManager STATUS_ code; each branch below assigns one.
            int status;

            // The item was found by downloadId, so its stored download id is the same value that
            // is queried here.
            final Cursor downloadCursor = DownloadUtils.getDownloadById(libraryItem.getDownloadId());

            // A found row supplies the live status; for example, STATUS_SUCCESSFUL here becomes
            // DOWNLOAD_SUCCESSFUL in updateLibraryItem.
            if (downloadCursor.getCount() > 0 && downloadCursor.moveToFirst()) {
                status = downloadCursor.getInt(downloadCursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                Log.v(TAG, "Found active download [downloadId=" + libraryItem.getDownloadId()
                        + ", libraryItemId=" + libraryItem.getId()
                        + ", status=" + status + "]"
                );
            } else if (libraryItem.getStatus().equals(LibraryItem.STATUS.DOWNLOAD_RUNNING)) {
                status = DownloadManager.STATUS_FAILED;
                Log.e(TAG, "Library item found with 'RUNNING' status but no download found"
                                + " [libraryItemId=" + libraryItem.getId()
                                + ", downloadId=" + libraryItem.getDownloadId() + "]"
                );
            } else {
                status = DownloadManager.STATUS_FAILED;
                Log.e(TAG, "No active download found [downloadId=" + downloadId + "]", new Exception());
            }
            downloadCursor.close();

            // This call changes libraryItem as well as saving it, so the check below sees the
            // newly assigned status, not the one loaded from the provider.
            updateLibraryItem(context, libraryItem, status);

            if (libraryItem.getStatus().equals(LibraryItem.STATUS.DOWNLOAD_SUCCESSFUL)) {
                // Only a successful download starts the file service, and the service is given the
                // product id to process.
                Intent intentProcess = new Intent(context, UserLibraryFileService.class);
                intentProcess.putExtra(UserLibraryFileService.FLAG_ACTION, UserLibraryFileService.ACTION_PROCESS);
                intentProcess.putExtra(UserLibraryFileService.FLAG_PRODUCT_ID, libraryItem.getProductId());
                context.startService(intentProcess);
            }
        } else {
            // No item exists for this user and download id, so nothing is updated or broadcast.
            Log.v(TAG, "Library item not found [downloadId=" + downloadId + "]");
            Log.v(TAG, "Download might have been cancelled. (Normal behaviort)");
        }
    }

    protected void onDownloadNotificationClicked(Context context, Intent intent) {
        // The download manager names the clicked downloads in an array; the first one is used.
        final long[] downloadIds = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
        // An absent or empty array gives id 0, which goes through the same lookup and, with no
        // match, opens the browse screen.
        final long downloadId = downloadIds != null && downloadIds.length > 0 ? downloadIds[0] : 0;
        Log.v(TAG, "ACTION_NOTIFICATION_CLICKED " + downloadId);
        LibraryItem libraryItem = getLibraryItemByDownloadId(context, downloadId);

        if(libraryItem != null) {
            // The product screen receives the library product URI under the "_uri" extra;
            // FLAG_ACTIVITY_NEW_TASK is set because the activity is started from a receiver's
            // context rather than from an activity.
            Intent resultIntent = new Intent(context, ProductDetailActivity.class);
            resultIntent.putExtra("_uri", LannelorContract.Products.buildLibraryProductUri(libraryItem.getProductId()));
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(resultIntent);
        } else {
            Intent resultIntent = new Intent(context, BrowseActivity.class);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(resultIntent);
        }
    }

    /**
     * Does nothing beyond logging.
     */
    protected void onDownloadView(Context context, Intent intent) {
        Log.v(TAG, "ACTION_VIEW_DOWNLOADS");
    }


    /**
     * Maps a download manager status onto the item, writes the item back through the provider,
     * notifies observers of the products URI, then sends a local broadcast describing the change.
     * Statuses without a case, such as STATUS_FAILED, become DOWNLOAD_FAILED.
     */
    protected void updateLibraryItem(@NonNull Context context, @NonNull LibraryItem libraryItem, int status) {
        ContentResolver contentResolver = context.getContentResolver();

        // The broadcast intent gets its identifying extras first, so the switch only has to add
        // the action.
        Intent intent = new Intent();
        intent.putExtra(EXTRA_DOWNLOAD_ID, libraryItem.getDownloadId());
        intent.putExtra(EXTRA_LIBRARY_ITEM_ID, libraryItem.getId());
        intent.putExtra(EXTRA_LABEL, libraryItem.getLabel());

        switch (status) {
            case DownloadManager.STATUS_PAUSED:
                libraryItem.setStatus(LibraryItem.STATUS.DOWNLOAD_PAUSED);
                intent.setAction(DOWNLOAD_PAUSED);
            break;
            case DownloadManager.STATUS_RUNNING:
                libraryItem.setStatus(LibraryItem.STATUS.DOWNLOAD_RUNNING);
                intent.setAction(DOWNLOAD_RUNNING);
            break;
            case DownloadManager.STATUS_PENDING:
            case 3:
                libraryItem.setStatus(LibraryItem.STATUS.DOWNLOAD_PENDING);
                intent.setAction(DOWNLOAD_PENDING);
            break;
            case DownloadManager.STATUS_SUCCESSFUL:
                libraryItem.setStatus(LibraryItem.STATUS.DOWNLOAD_SUCCESSFUL);
                intent.setAction(DOWNLOAD_SUCCESSFUL);
            break;
            default:
                libraryItem.setStatus(LibraryItem.STATUS.DOWNLOAD_FAILED);
                intent.setAction(DOWNLOAD_FAILED);
            break;
        }
        // Taken after the switch, so this extra holds the status this update gave the item.
        intent.putExtra(EXTRA_DOWNLOAD_STATUS, libraryItem.getStatus());

        // The whole item is written back from toValues, not just its status.
        contentResolver.update(
                LannelorContract.UserLibrary.buildUserLibraryItemUri(libraryItem.getId()),
                LannelorContract.UserLibrary.toValues(libraryItem),
                null,
                null
        );

		// Force product provider to update
		contentResolver.notifyChange(LannelorContract.Products.buildProductsUri(), null);

        // Sent last, so listeners that react by querying the provider read the updated row.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
