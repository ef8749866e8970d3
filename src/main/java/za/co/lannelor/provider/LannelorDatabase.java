/*
 * Builds the SQLite schema through SQLiteOpenHelper: onCreate creates seven tables when the
 * database is first opened, and onUpgrade drops them all and calls onCreate again when
 * DATABASE_VERSION rises. Every table starts with the shared ID_COLUMNS, and the table names in
 * Tables are the single place the SQL strings get them from. Column names come from the matching
 * classes of LannelorContract, so renaming a contract column changes the schema only for databases
 * created afterwards.
 */
package za.co.lannelor.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import za.co.lannelor.provider.LannelorContract.ApplicationCheckSums;
import za.co.lannelor.provider.LannelorContract.Entitlements;
import za.co.lannelor.provider.LannelorContract.GoogleProducts;
import za.co.lannelor.provider.LannelorContract.LicenceKeys;
import za.co.lannelor.provider.LannelorContract.Products;
import za.co.lannelor.provider.LannelorContract.UserLibrary;
import za.co.lannelor.provider.LannelorContract.Users;
import za.co.lannelor.util.LogUtils;

/**
 * Creates the app's database: one table per table class of {@link LannelorContract}. Product
 * dates are text in LocaleUtils.DATETIME_FORMAT_ISO8601; every other date column holds epoch
 * milliseconds.
 */
public class LannelorDatabase extends SQLiteOpenHelper {
    private static final String TAG = LogUtils.makeLogTag(LannelorDatabase.class);

    private static final String DATABASE_NAME = "lannelor.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which wipes
     * every table; lowering it falls through to SQLiteOpenHelper's default onDowngrade, which
     * throws.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Package-private, so only code in the provider package can name the tables.
     */
    interface Tables {
        String PRODUCTS = "products";
        String APPLICATION_CHECKSUM = "application_checksum";
        String ENTITLEMENTS = "entitlements";
        String USER_LIBRARY = "user_library";
        String USERS = "users";
        String LICENSE_KEYS = "license_keys";
        String GOOGLE_PRODUCTS = "google_products";
    }

    /**
     * Ends with a comma, so every CREATE TABLE must append at least one column after it. _updated
     * takes -1 when an insert leaves it out, so -1 shows a row whose stamp was never written.
     */
    private static final String ID_COLUMNS = BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "_updated INTEGER DEFAULT -1,";

    /**
     * Nothing is opened here; SQLiteOpenHelper creates or upgrades the file on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public LannelorDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file has no schema yet; SQLiteOpenHelper wraps it in a
     * transaction, so a failing statement leaves no partly built schema.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // UNIQUE on product id uses SQLite's default ABORT, so a duplicate id must go through an
        // update or an explicit conflict algorithm.
        db.execSQL("CREATE TABLE " + Tables.PRODUCTS + " (" + ID_COLUMNS
                + Products.PRODUCT_ID + " INTEGER,"
                + Products.PRODUCT_NAME + " TEXT,"
                + Products.PRODUCT_TITLE + " TEXT,"
                + Products.PRODUCT_REFERENCE_CODE + " TEXT,"
                + Products.PRODUCT_DESC + " TEXT,"
                + Products.PRODUCT_HASH + " TEXT,"
                + Products.PRODUCT_DOWNLOAD_SIZE + " INTEGER,"
                + Products.PRODUCT_IMAGE_URL + " TEXT,"
                + Products.PRODUCT_DOWNLOAD_URL + " TEXT,"
                + Products.DOCUMENT_TYPE + " TEXT,"
                + Products.MAGAZINE_TYPE + " TEXT,"
                + Products.PAID_PRODUCT + " INTEGER,"
                + Products.PRICE + " REAL,"
                + Products.DOUBLE_PAGE_MODE_ON_FIRST_PAGE + " INTEGER,"
                + Products.PRODUCT_COPYRIGHT + " TEXT,"
                + Products.PRODUCT_DOWNLOAD_STATUS + " INTEGER,"
                + Products.AUTHORS + " TEXT,"
                + Products.PUBLISHER + " TEXT,"
                + Products.LANGUAGE + " TEXT,"
                + Products.EDITION + " TEXT,"
                + Products.PRINT_LENGTH + " TEXT,"
                + Products.CATEGORY + " TEXT,"
                + Products.PUBLICATION_DATE + " TEXT,"
                + Products.LAST_MODIFIED + " TEXT,"
                + Products.IAP_ID + " TEXT,"
                + "UNIQUE (" + Products.PRODUCT_ID + "))");

        // No unique constraint, so one user can have several checksum rows.
        db.execSQL("CREATE TABLE " + Tables.APPLICATION_CHECKSUM + " (" + ID_COLUMNS
                + ApplicationCheckSums.USER_ID + " INTEGER,"
                + ApplicationCheckSums.CHECK_1 + " TEXT,"
                + ApplicationCheckSums.CHECK_2 + " TEXT,"
                + ApplicationCheckSums.CHECK_3 + " TEXT,"
                + ApplicationCheckSums.CHECK_4 + " TEXT,"
                + ApplicationCheckSums.CHECK_5 + " TEXT,"
                + ApplicationCheckSums.CHECK_6 + " TEXT,"
                + ApplicationCheckSums.CHECK_7 + " TEXT,"
                + ApplicationCheckSums.CHECK_8 + " TEXT,"
                + ApplicationCheckSums.CHECK_9 + " TEXT,"
                + ApplicationCheckSums.CHECK_10 + " TEXT,"
                + ApplicationCheckSums.CHECK_11 + " TEXT,"
                + ApplicationCheckSums.CHECK_12 + " TEXT,"
                + ApplicationCheckSums.CHECK_13 + " TEXT,"
                + ApplicationCheckSums.CHECK_14 + " TEXT,"
                + ApplicationCheckSums.CHECK_15 + " TEXT)");

        // ON CONFLICT IGNORE keeps the first row for a user and product name, including its _id
        // and date; a later insert of the same pair changes nothing and reports no error.
        db.execSQL("CREATE TABLE " + Tables.ENTITLEMENTS + " (" + ID_COLUMNS
                + Entitlements.USER_ID + " INTEGER,"
                + Entitlements.PRODUCT_NAME + " TEXT,"
                + Entitlements.DATE_CREATED + " INTEGER,"
                + "UNIQUE (" + Entitlements.USER_ID + ", " + Entitlements.PRODUCT_NAME + ") ON CONFLICT IGNORE)");

        // No unique constraint, so the same product can appear more than once for a user; status
        // is TEXT and dates are INTEGER.
        db.execSQL("CREATE TABLE " + Tables.USER_LIBRARY + " (" + ID_COLUMNS
                + UserLibrary.USER_ID + " INTEGER,"
                + UserLibrary.LABEL + " TEXT,"
                + UserLibrary.FILE_PATH + " TEXT,"
                + UserLibrary.IMAGE_URL + " TEXT,"
                + UserLibrary.DOWNLOAD_URL + " TEXT,"
                + UserLibrary.DOWNLOAD_SIZE + " INTEGER,"
                + UserLibrary.DOWNLOAD_ID + " INTEGER,"
                + UserLibrary.ENTITLEMENT_ID + " INTEGER,"
                + UserLibrary.PRODUCT_ID + " INTEGER,"
                + UserLibrary.STATUS + " TEXT,"
                + UserLibrary.DATE_CREATED + " INTEGER,"
                + UserLibrary.ENCRYPTED + " INTEGER,"
                + UserLibrary.PACKAGE_NAME + " TEXT,"
                + UserLibrary.PACKAGE_VERSION_CODE + " INTEGER,"
                + UserLibrary.PACKAGE_VERSION_NAME + " TEXT,"
                + UserLibrary.DOWNLOAD_BYTES + " INTEGER,"
                + UserLibrary.DOWNLOAD_TOTAL_BYTES + " INTEGER)");

        // No unique constraint on user id, so repeated inserts for one user add rows.
        db.execSQL("CREATE TABLE " + Tables.USERS + " (" + ID_COLUMNS
                + Users.USER_ID + " INTEGER,"
                + Users.USERNAME + " TEXT,"
                + Users.EMAIL + " TEXT,"
                + Users.FIRST_NAME + " TEXT,"
                + Users.LAST_NAME + " TEXT,"
                + Users.DATE_CREATED + " INTEGER)");

        // The expiry is INTEGER, in epoch milliseconds like the other non-product dates.
        db.execSQL("CREATE TABLE " + Tables.LICENSE_KEYS + " (" + ID_COLUMNS
                + LicenceKeys.USER_ID + " INTEGER,"
                + LicenceKeys.PRODUCT_ID + " INTEGER,"
                + LicenceKeys.LICENCE_KEY + " TEXT,"
                + LicenceKeys.EXPIRES + " INTEGER)");

        // ON CONFLICT REPLACE deletes the existing row with the same product name before
        // inserting, so the newest data wins and the row gets a new, larger _id under
        // AUTOINCREMENT.
        db.execSQL("CREATE TABLE " + Tables.GOOGLE_PRODUCTS + " (" + ID_COLUMNS
                + GoogleProducts.IAP_ID + " TEXT,"
                + GoogleProducts.PRICE_VALUE + " REAL,"
                + GoogleProducts.PRICE_TEXT + " TEXT,"
                + GoogleProducts.CURRENCY + " TEXT,"
                + GoogleProducts.PRODUCT_NAME + " TEXT,"
                + "UNIQUE (" + GoogleProducts.PRODUCT_NAME + ") ON CONFLICT REPLACE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Everything here is synced again from the API, so an older schema is dropped and rebuilt.
        Log.w(TAG, "Upgrading database from " + oldVersion + " to " + newVersion);
        // Every table from onCreate must be dropped here: a table left out would make the
        // following onCreate fail with "table already exists". There are no foreign keys, so the
        // drop order does not matter.
        db.execSQL("DROP TABLE IF EXISTS " + Tables.PRODUCTS);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.APPLICATION_CHECKSUM);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.ENTITLEMENTS);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.USER_LIBRARY);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.USERS);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.LICENSE_KEYS);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.GOOGLE_PRODUCTS);
        onCreate(db);
    }
}
