package za.co.lannelor.services;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Entitlement;
import za.co.lannelor.domain.LibraryItem;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.util.AccountUtils;
import za.co.lannelor.util.DbUtils;
import za.co.lannelor.util.LogUtils;
import za.co.lannelor.util.StorageUtils;

/**
 * Moves downloads from the old 5n@ppl1fy database layout into the new file layout and provider
 * tables, then deletes the old data directories. The old downloads directory stays when a file in it
 * could not be moved.
 */
public class UpgradeService extends IntentService {

  public static final String SYNC_UPGRADE_COMPLETE = "za.co.lannelor.clinicalteacher.intent.action.UPGRADE_COMPLETE";
  private static final String TAG = LogUtils.makeLogTag(UpgradeService.class);

  /**
   * Primary constructor.
   */
  public UpgradeService() {
    super(TAG);
  }

  /**
   * Handle the intent
   */
  @Override
  protected void onHandleIntent(Intent intent) {

    synchronized (this) {
      executeSync();
    }
  }


  /**
   * Logic to upgrade user's product data.
   */
  @WorkerThread
  protected void executeSync() {
    // The order matters. upgradeDownloads moves files out of Downloads/PDFs, and
    // cleanUpOldDataFiles then deletes that directory, only when nothing was left unmoved.
    boolean downloadsMoved = upgradeDownloads();
    cleanUpOldDataFiles(downloadsMoved);
    broadcastIntentComplete();
  }

  /**
   * Broadcast intent that upgrade is complete.
   */
  private void broadcastIntentComplete() {
    Intent localReceiver = new Intent();
    localReceiver.setAction(UpgradeService.SYNC_UPGRADE_COMPLETE);
    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localReceiver);
  }

  /**
   * Remove old Data files - The user won't need these anymore.
   */
  private void cleanUpOldDataFiles(boolean downloadsMoved) {
    LannelorApplication app = LannelorApplication.instance();
    File oldImagesDir = new File(app.getApplicationContext().getFilesDir() + "/Downloads/Images");
    File oldJsonDir = new File(app.getApplicationContext().getFilesDir() + "/Downloads/Json");
    File oldAssetDir = new File(app.getApplicationContext().getFilesDir() + "/Downloads/PDFs");

    StorageUtils.deleteRecursive(oldImagesDir);
    StorageUtils.deleteRecursive(oldJsonDir);
    if (downloadsMoved) {
      StorageUtils.deleteRecursive(oldAssetDir);
    }
  }


  /**
   * move downloads from previous installation to new file system.
   *
   * @return false when the old database could not be read or a file failed to move
   */
  private boolean upgradeDownloads() {

    String[] oldProductIds = getOldProductIds();
    // The result is null when the old database cannot be read and empty when it holds no products.
    // In both cases there is nothing to move, but only an empty database counts as moved.
    if (oldProductIds == null || oldProductIds.length <= 0) return oldProductIds != null;

    LannelorApplication app = LannelorApplication.instance();
    File srcDirectory = new File(app.getApplicationContext().getFilesDir() + "/Downloads/PDFs");
    File destDirectory = app.getFilesDir(LannelorApplication.EXTERNAL_FILE_TYPE_DOWNLOADS);

    int userId = AccountUtils.getAuthCredentials().getUserId();
    boolean moved = true;

    ContentResolver cr = app.getContentResolver();
    Cursor cursor = cr.query(LannelorContract.Products.buildProductsUri(),
        null,
        "products.product_id" +
            " IN (" + DbUtils.makePlaceHolders(oldProductIds.length) + ")",
        oldProductIds,
        null);

    if (cursor.getCount() > 0 && cursor.moveToFirst()) {
      while (!cursor.isAfterLast()) {
        String downloadUrl = cursor.getString(cursor.getColumnIndex(LannelorContract.Products.PRODUCT_DOWNLOAD_URL));
        String productLabel = cursor.getString(cursor.getColumnIndex(LannelorContract.Products.PRODUCT_TITLE));
        int productId = cursor.getInt(cursor.getColumnIndex(LannelorContract.Products.PRODUCT_ID));
        // The extension runs from the last dot and includes it. For example, a title "A/B" with a
        // URL ending "book.PDF" gives the old name "Afs_B.pdf".
        String ext = downloadUrl.substring(downloadUrl.lastIndexOf("."));
        String filename = productLabel.replaceAll("/", "fs_") + ext.toLowerCase();

        File oldFile = new File(srcDirectory, filename);
        // New files are named userId_productId with no extension, for example "7_123".
        String newFilename = userId + "_" + productId;
        File newFile = new File(destDirectory, newFilename);

        if (oldFile.exists()) {
          try {

            Files.move(oldFile, newFile);
            // The move is checked by confirming the new file exists. A missing file is treated
            // like a failed move.
            if (!newFile.exists()) {
              throw new IOException("New file not found.");
            }

            // The library item and entitlement are inserted only after a successful move. A failed
            // move is logged, and the loop goes on to the next product.
            LibraryItem libraryItem = new LibraryItem();
            libraryItem.setUserId(userId);
            libraryItem.setLabel(cursor.getString(cursor.getColumnIndex(LannelorContract.Products.PRODUCT_TITLE)));
            libraryItem.setDownloadUrl(cursor.getString(cursor.getColumnIndex(LannelorContract.Products.PRODUCT_DOWNLOAD_URL)));
            libraryItem.setDownloadSize(cursor.getInt(cursor.getColumnIndex(LannelorContract.Products.PRODUCT_DOWNLOAD_SIZE)));
            libraryItem.setImageUrl(cursor.getString(cursor.getColumnIndex(LannelorContract.Products.PRODUCT_IMAGE_URL)));
            libraryItem.setProductId(cursor.getInt(cursor.getColumnIndex(LannelorContract.Products.PRODUCT_ID)));
            libraryItem.setStatus(LibraryItem.STATUS.COMPLETE);
            libraryItem.setUpdated(new Date().getTime());
            libraryItem.setFilePath(newFile);

            cr.insert(
                LannelorContract.UserLibrary.buildUserLibraryItemsUri(),
                LannelorContract.UserLibrary.toValues(libraryItem));

            // create a matching entitlement for the moved product.
            Entitlement entitlement = new Entitlement();
            entitlement.setDateCreated(new Date());
            entitlement.setProductName(cursor.getString(cursor.getColumnIndex(LannelorContract.Products.PRODUCT_NAME)));
            entitlement.setUserId(userId);
            cr.insert(LannelorContract.Entitlements.buildEntitlementsUri(),
                LannelorContract.Entitlements.toValues(entitlement));

          } catch (IOException e) {
            Log.e(TAG, "Cannot copy file.", e);
            moved = false;
          }
        }
        // This advances outside the exists check, so products whose old file is missing are
        // skipped.
        cursor.moveToNext();
      }
    }
    cursor.close();
    return moved;
  }

  /**
   * Query the 5n@ppl1fy database to get the old product ids.
   */
  @Nullable
  private String[] getOldProductIds() {

    LannelorApplication app = LannelorApplication.instance();
    Cursor cursor = null;
    SQLiteDatabase db = null;
    OldDatabaseHelper dbHelper = null;
    String[] oldProductIds=null;

    // A SQLiteException is swallowed. The result stays null if it is thrown before the array is
    // allocated.
    try {

      dbHelper = new OldDatabaseHelper(app.getApplicationContext());
      db = dbHelper.getReadableDatabase();
      cursor = db.rawQuery("SELECT * FROM products", null);
      // The array is sized to the row count, and each row's position is its index.
      oldProductIds = new String[cursor.getCount()];

      if (cursor.getCount() > 0 && cursor.moveToFirst()) {
        while (!cursor.isAfterLast()) {
          oldProductIds[cursor.getPosition()] = String.valueOf(cursor.getInt(cursor.getColumnIndex("id")));
          cursor.moveToNext();
        }
      }
    } catch (SQLiteException e) {
      // ignore error
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      if (db != null) {
        db.close();
      }
      if (dbHelper != null) {
        dbHelper.close();
      }
    }

    return oldProductIds;
  }

  /**
   * Helper class to load 5n@ppl1fy dbname.
   */
  private class OldDatabaseHelper extends SQLiteOpenHelper {

    public static final String dbName = "5n@ppl1fy";

    /***
     * Constructs a DbHelper with the Application context.
     */
    public OldDatabaseHelper(Context context) {
      // onCreate and onUpgrade are empty, so opening never builds the schema. If the old database
      // is absent, the products query fails and the exception is caught.
      super(context, dbName, null, 11);
    }

    /***
     * Called when the db is created.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {}

    /***
     * Called on onUpgrade to the db.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
  }

}
