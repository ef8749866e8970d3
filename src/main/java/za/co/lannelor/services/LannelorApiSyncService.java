package za.co.lannelor.services;

import android.app.DownloadManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorMainActivity;
import za.co.lannelor.domain.LibraryItem;
import za.co.lannelor.domain.Product;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.provider.LannelorDatabase;
import za.co.lannelor.util.AccountUtils;
import za.co.lannelor.util.DownloadUtils;
import za.co.lannelor.util.JsonResponse;
import za.co.lannelor.util.LogUtils;
import za.co.lannelor.util.LannelorAPIUtils;

/**
 * Service to sync products with the Lannelor API.
 */
public class LannelorApiSyncService extends IntentService {

  /**
   * This is the local broadcast action sent when every sync run ends, whatever its outcome.
   */
  public static final String SYNC_API_COMPLETE = "za.co.lannelor.clinicalteacher.intent.action.API_SYNC";

  public static final String FLAG_SHOW_NOTIFICATION = "FLAG_SHOW_NOTIFICATION";
  public static final String FLAG_SYNC_ORPHANED_USER = "FLAG_SYNC_ORPHANED_USER";
  public static final String FLAG_SYNC_PRODUCTS = "sync_products";
  public static final String FLAG_SYNC_ENTITLEMENTS = "FLAG_SYNC_ENTITLEMENTS";
  public static final String FLAG_SYNC_DOWNLOADS = "FLAG_SYNC_DOWNLOADS";

  private final int syncNotificationId = 50;
  private static final String TAG = LogUtils.makeLogTag(LannelorApiSyncService.class);

  /**
   *  Primary constructor.
   */
  public LannelorApiSyncService() {
    super(TAG);
  }
  /**
   * Handle intent from onStartCommand
   */
  @Override
  protected void onHandleIntent(Intent intent) {

    // IntentService already handles queued intents one at a time on its worker thread. The lock
    // also serialises this with anything else that takes this instance's monitor.
    synchronized (this) {
      executeSync(intent);
    }
  }

  /**
   * Logic to sync products from Lannelor API.
   *
   * @param intent Passed with onStartCommand.
   */
  @WorkerThread
  protected void executeSync(Intent intent) {

    // track time of sync.
    long startTime = System.currentTimeMillis();

    // Every step flag defaults to false, but the notification defaults to true. An intent with no
    // extras only shows the notification, cancels it again and broadcasts completion.
    boolean syncProducts = intent.getBooleanExtra(FLAG_SYNC_PRODUCTS, false);
    boolean syncEntitlements = intent.getBooleanExtra(FLAG_SYNC_ENTITLEMENTS, false);
    boolean syncDownloads = intent.getBooleanExtra(FLAG_SYNC_DOWNLOADS, false);
    boolean syncOrphanedUser = intent.getBooleanExtra(FLAG_SYNC_ORPHANED_USER, false);
    boolean sendNotification = intent.getBooleanExtra(FLAG_SHOW_NOTIFICATION, true);
    // optional notification.
    if (sendNotification) {
      sendNotification();
    }

    ArrayList<Product> products = new ArrayList<>();
    boolean hasUpdatedProducts = false;

    // if orphaned data exists due to the user not being authenticated - sync orphaned data.
    if (syncOrphanedUser && AccountUtils.getAuthCredentials().isAuthenticated() && AccountUtils.hasOrphanedData()) {
      Log.d(TAG, "Syncing orphaned user...");
      executeSyncOrphanedUser();
    }

    // Sync db library with android downloads.
    if (syncDownloads) {
      Log.d(TAG, "Execute downloads sync/clean...");
      executeSyncLibraryDownloads();
    }

    // load products from api.
    if (syncProducts) {
      Log.d(TAG, "Load API Products");
      hasUpdatedProducts = loadApiProducts(products);
    }

    // Load full product data from api for the user's entitlements.
    // After we sync orphaned data we can load in all users products
    if (syncEntitlements) {
      Log.d(TAG, "Load API Entitlements");
      // Remote entitlements are fetched only for an authenticated user. Loading product data still
      // runs afterwards against whatever entitlement rows exist locally for the current user id.
      if (AccountUtils.getAuthCredentials().isAuthenticated()) {
        executeSyncApiEntitlements();
      }
      loadApiEntitlements(products);
    }

    // sync products to database.
    LannelorAPIUtils.syncJsonProducts(products);
    // memory management - clear products as array could be very large.
    products.clear();


    // Only a non-empty, successful product fetch updates this time. The stored value is the moment
    // the sync started, not when it finished.
    if (hasUpdatedProducts) {
      // set last sync time.
      SharedPreferences.Editor editor = LannelorApplication.instance().getPreferences().edit();
      editor.putLong(LannelorApplication.PREF_KEY_LAST_TIME_FULL_DATA_SYNC, startTime);
      editor.apply();
    }

    // finish sync.
    broadcastIntentComplete();

    Log.v(TAG, "Sync completed ....");
  }

  /**
   * Show the sync notification.
   */
  private void sendNotification() {

    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
        .setAutoCancel(true)
        .setSmallIcon(R.drawable.stat_snap_progress)
        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_appicon))
        .setContentTitle(getString(R.string.APP_TITLE))
        .setContentText(getString(R.string.notify_sync_summary))
        .setSubText(getString(R.string.notify_sync_tap_to_view))
        .setTicker(String.format(getString(R.string.notify_sync_ticker), getString(R.string.APP_TITLE)));

    Intent resultIntent = new Intent(this, LannelorMainActivity.class);
    TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

    stackBuilder.addNextIntent(resultIntent);

    // With request code 0 and FLAG_UPDATE_CURRENT, each sync reuses and refreshes the same pending
    // intent.
    PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    mBuilder.setContentIntent(resultPendingIntent);

    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // The fixed id 50 makes a repeated sync replace the existing notification instead of adding
    // another. It also lets closeNotification cancel it.
    mNotificationManager.notify(syncNotificationId, mBuilder.build());
  }

  /**
   * cancel user notification if running.
   */
  private void closeNotification() {
    NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.cancel(syncNotificationId);
  }

  /**
   * Broadcast intent that api sync is complete.
   */
  private void broadcastIntentComplete() {
    closeNotification();
    Intent localReceiver = new Intent();
    localReceiver.setAction(SYNC_API_COMPLETE);
    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localReceiver);
  }

  /**
   * Load Api Products from API.
   *
   * @param products - A list to store Product objects.
   *
   * @return boolean
   */
  @WorkerThread
  private boolean loadApiProducts(List<Product> products) {

    // Only the first page is requested. The offset is ASSET_LIMIT * 0 = 0 and the size is
    // ASSET_LIMIT.
    int currentPage = 0;
    String url = LannelorAPIUtils.getProductsEndpoint(LannelorAPIUtils.ASSET_LIMIT * currentPage,
        LannelorAPIUtils.ASSET_LIMIT);
    JsonResponse response = LannelorAPIUtils.getJSON(url);
    // Returns false if the request fails or returns no products, because addAll is false for an
    // empty list.
    return response.getSuccess() && products.addAll(LannelorAPIUtils.buildProductListFromResponse(response));
  }

  /**
   * Load all Api Products for all user entitlements.
   *
   * @return boolean
   */
  @WorkerThread
  private boolean loadApiEntitlements(List<Product> products) {

    // Stays true when the user has no local entitlements, since no request is made then.
    boolean result = true;

    int currentPage = 0;
    int userId = AccountUtils.getAuthCredentials().getUserId();
    ContentResolver cr = LannelorApplication.instance().getContentResolver();
    Cursor cursor = cr.query(LannelorContract.Entitlements.buildEntitlementsUri(),
        new String[]{"PRODUCT_NAME"},
        "USER_ID = ?",
        new String[]{String.valueOf(userId)},
        null);

    // load full product data for all of the user's entitlements.
    if (cursor.getCount() > 0) {
      // Moving to position -1 makes the first moveToNext land on row 0. Each row's position is
      // then used as its array index.
      cursor.moveToPosition(-1);
      String[] entitlementString = new String[cursor.getCount()];

      while (cursor.moveToNext()) {
        entitlementString[cursor.getPosition()] = cursor.getString(cursor.getColumnIndex("PRODUCT_NAME"));
      }

      HashMap<String, String> params = new HashMap<>();
      // All entitlement names go in one comma-joined namefilters value in a single POST, and only
      // the first page is fetched.
      params.put("namefilters", TextUtils.join(",", entitlementString));
      String url = LannelorAPIUtils.getProductsEndpoint(LannelorAPIUtils.ASSET_LIMIT * currentPage, LannelorAPIUtils.ASSET_LIMIT);
      JsonResponse response = LannelorAPIUtils.postJSON(url, params);

      result = response.getSuccess();
      if (result) {
        products.addAll(LannelorAPIUtils.buildProductListFromResponse(response));
      }
    }

    cursor.close();

    return result;
  }

  /**
   * Sync entitlements from API to database.
   *
   * @return - boolean
   */
  @WorkerThread
  private boolean executeSyncApiEntitlements() {

    JsonResponse entitlementResponse = LannelorAPIUtils.getJSON(LannelorAPIUtils.getEntitlementEndpoint());
    boolean success = entitlementResponse.getSuccess();
    if (success) LannelorAPIUtils.syncJsonEntitlements(entitlementResponse);

    return success;
  }


  /**
   * Get all library items by user_id and status
   *
   * @param userId - user_id
   * @param status - An enum of LibraryItem.STATUS
   *
   * @return - A list of LibraryItem objects matching user_id and status.
   */
  @NonNull
  private List<LibraryItem> getLibraryItemsByUserIdAndStatus(int userId, LibraryItem.STATUS status) {
    List<LibraryItem> items = new ArrayList<>();

    Cursor cursor = getApplicationContext().getContentResolver().query(
        LannelorContract.UserLibrary.buildUserLibraryItemsUri(),
        null,
        "USER_ID = ? AND STATUS = ?",
        new String[]{String.valueOf(userId), status.toString()},
        null);

    if (cursor.getCount() > 0) {
      cursor.moveToPosition(-1);
      while (cursor.moveToNext()) {
        items.add(LannelorContract.UserLibrary.toLibraryItem(cursor));
      }
    }

    cursor.close();

    return items;
  }

  /**
   * Match all library items against the Android downloads database. The Android
   * downloads database is a single source of truth for downloads and should match
   * the library status. If there is no match, clean up/update the current library item.
   */
  @WorkerThread
  private void executeSyncLibraryDownloads() {

    int userId = AccountUtils.getAuthCredentials().getUserId();
    Context context = getApplicationContext();
    ContentResolver cr = context.getContentResolver();

    List<LibraryItem> libraryItems = new ArrayList<>();
    // Only items marked running or successful are checked against the Android downloads database.
    // Items in other states are never touched here.
    libraryItems.addAll(getLibraryItemsByUserIdAndStatus(userId, LibraryItem.STATUS.DOWNLOAD_RUNNING));
    libraryItems.addAll(getLibraryItemsByUserIdAndStatus(userId, LibraryItem.STATUS.DOWNLOAD_SUCCESSFUL));

    Log.d(TAG, "Found library orphan(s) " + libraryItems.size());

    // batch operations to bring the library in line with android downloads.
    ArrayList<ContentProviderOperation> ops = new ArrayList<>();

    // track downloads that have succeeded to process library file.
    ArrayList<LibraryItem> successfulDownloads = new ArrayList<>();

    for (LibraryItem libraryItem : libraryItems) {

      Cursor cursor = DownloadUtils.getDownloadById(libraryItem.getDownloadId());

      if (cursor.getCount() > 0 && cursor.moveToFirst()) {

        // The cursor is closed right after reading the status. Both branches close it, because it
        // is not reused.
        int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
        cursor.close();
        Log.v(TAG, "Found library not synced to download [downloadId=" + libraryItem.getDownloadId() + ", status=" + downloadStatus + "]");

        // Running and pending downloads fall through to the default case and leave the library row
        // unchanged.
        switch (downloadStatus) {

          case DownloadManager.STATUS_PAUSED:
            libraryItem.setStatus(LibraryItem.STATUS.DOWNLOAD_PAUSED);
            ops.add(ContentProviderOperation.newUpdate(
                LannelorContract.UserLibrary.buildUserLibraryItemUri(libraryItem.getId()))
                .withValues(LannelorContract.UserLibrary.toValues(libraryItem))
                .build());
            break;

          case DownloadManager.STATUS_FAILED:
            libraryItem.setStatus(LibraryItem.STATUS.DOWNLOAD_FAILED);
            ops.add(ContentProviderOperation.newUpdate(
                LannelorContract.UserLibrary.buildUserLibraryItemUri(libraryItem.getId()))
                .withValues(LannelorContract.UserLibrary.toValues(libraryItem))
                .build());
            break;

          case DownloadManager.STATUS_SUCCESSFUL:
            // Successful items are collected here so their files are processed only after the
            // batch has been applied.
            successfulDownloads.add(libraryItem);
            libraryItem.setStatus(LibraryItem.STATUS.DOWNLOAD_SUCCESSFUL);
            ops.add(ContentProviderOperation.newUpdate(
              LannelorContract.UserLibrary.buildUserLibraryItemUri(libraryItem.getId()))
                .withValues(LannelorContract.UserLibrary.toValues(libraryItem))
                .build());
            break;

          default:
            break;
        }

      } else {
        cursor.close();
        Log.v(TAG, "Found library orphan [downloadId=" + libraryItem.getDownloadId() + "]");
        ops.add(ContentProviderOperation.newDelete(
            LannelorContract.UserLibrary.buildUserLibraryItemUri(libraryItem.getId()))
            .build());

      }
    }

    try {
      if (ops.size() > 0) {
        // All updates and deletes are applied in one batch. The authority string must match the
        // provider registered for these URIs.
        cr.applyBatch(LannelorContract.AUTHORITY, ops);

        // start service to process library files after library is synced to downloads.
        for (LibraryItem successfulDownload : successfulDownloads) {
          Intent processIntent = new Intent(context, UserLibraryFileService.class);
          processIntent.putExtra(UserLibraryFileService.FLAG_ACTION, UserLibraryFileService.ACTION_PROCESS);
          processIntent.putExtra(UserLibraryFileService.FLAG_PRODUCT_ID, successfulDownload.getProductId());
          context.startService(processIntent);
        }
        successfulDownloads.clear();
      }
    } catch (RemoteException | OperationApplicationException e) {
      Log.e(TAG, "Error syncing downloads", e);
    }
  }

  /**
   * If a user has logged into the app before authentication, and we have data stored in the local
   * db with a user id field of 0. We sync this data with the
   * authenticated user.
   */
  @WorkerThread
  protected void executeSyncOrphanedUser() {

    int userId = AccountUtils.getAuthCredentials().getUserId();

    // User id 0 marks data stored before authentication. Rewriting 0 to 0 would do nothing, so
    // this step is skipped.
    if (userId != 0) {
      LannelorDatabase helper = new LannelorDatabase(
          LannelorApplication.instance().getApplicationContext());
      // These updates write straight to the database instead of going through the content
      // resolver.
      SQLiteDatabase db = helper.getWritableDatabase();

      // Reassign orphaned rows to the authenticated user.
      db.execSQL(" UPDATE entitlements"
              + " SET USER_ID = ? "
              + " WHERE USER_ID = ?",
          new String[]{String.valueOf(userId), String.valueOf(0)});


      db.execSQL(" UPDATE user_library"
              + " SET USER_ID = ? "
              + " WHERE USER_ID = ?",
          new String[]{String.valueOf(userId), String.valueOf(0)});

      db.close();
      helper.close();
    }

  }
}
