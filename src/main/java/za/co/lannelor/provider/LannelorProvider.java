/*
 * Serves the app's SQLite tables through Android content URIs, mapping each URI either to a single
 * table or to a product join with a filter. Every query, update and delete goes through
 * buildSimpleSelection, which turns the matched URI code into a SelectionBuilder; the caller's own
 * selection is then added and the builder runs against a database obtained from the helper created
 * in onCreate. The product join views bind the signed-in user's id, read from AccountUtils at call
 * time, so their rows depend on who is logged in. Writes notify observers of the written URI
 * unless the URI marks a sync-adapter caller, and applyBatch runs a list of operations inside one
 * transaction.
 */
package za.co.lannelor.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;

import za.co.lannelor.domain.LibraryItem;
import za.co.lannelor.util.AccountUtils;
import za.co.lannelor.util.LogUtils;
import za.co.lannelor.util.SelectionBuilder;

public class LannelorProvider extends ContentProvider {
    private static final String TAG = LogUtils.makeLogTag(LannelorProvider.class);

    /**
     * Created in onCreate and shared by every call; each query and write method asks it for a
     * readable or writable database.
     */
    private LannelorDatabase databaseHelper;

    /**
     * Match codes are grouped by hundreds per table: item URIs end in 3, and the product join
     * views take 104 to 109.
     */
    private static final int PRODUCTS = 100;
    private static final int PRODUCTS_ID = 103;
    private static final int PRODUCTS_JOIN_LIBRARY = 104;
    private static final int PRODUCTS_ID_JOIN_LIBRARY = 105;
    private static final int PRODUCTS_JOIN_READING = 106;
    private static final int PRODUCTS_JOIN_ENTITLEMENTS = 107;
    private static final int PRODUCTS_ID_JOIN_ENTITLEMENTS = 108;
    private static final int PRODUCTS_ID_JOIN_READING = 109;

    private static final int CHECKSUMS = 200;
    private static final int CHECKSUMS_ID = 203;

    private static final int ENTITLEMENTS = 300;
    private static final int ENTITLEMENTS_ID = 303;

    private static final int USER_LIBRARY = 400;
    private static final int USER_LIBRARY_ID = 403;

    private static final int USERS = 500;
    private static final int USERS_ID = 503;

    private static final int LICENCE_KEYS = 600;
    private static final int LICENCE_KEYS_ID = 603;

    private static final int GOOGLE_PRODUCTS = 700;
    private static final int GOOGLE_PRODUCTS_ID = 703;

    // Products with the user's library state, any entitlement of the user and Google prices;
    // takes the user id twice as table arguments.
    private static final String PRODUCTS_JOIN_USER_LIBRARY_JOIN_ENTITLEMENTS_JOIN_GOOGLE_PRODUCTS =
            "products LEFT JOIN user_library ON (user_library.PRODUCT_ID = products.product_id AND user_library.USER_ID = ?)  LEFT JOIN entitlements ON (entitlements.PRODUCT_NAME = products.product_name AND entitlements.USER_ID = ?)  LEFT JOIN google_products ON (products.product_name = google_products.PRODUCT_NAME) ";

    // Only entitled products; takes the user id once as table argument.
    private static final String PRODUCTS_JOIN_USER_LIBRARY_INNER_JOIN_ENTITLEMENTS_JOIN_GOOGLE_PRODUCTS =
            "products LEFT JOIN user_library ON (user_library.PRODUCT_ID = products.product_id AND user_library.USER_ID = ?)  INNER JOIN entitlements ON (entitlements.PRODUCT_NAME = products.product_name)  LEFT JOIN google_products ON (products.product_name = google_products.PRODUCT_NAME) ";

    /**
     * Built once when the class loads and shared by all instances, since buildUriMatcher uses no
     * instance state.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();

    /**
     * Literal segments such as "reading" are registered before the "*" wildcard under the same
     * parent, because UriMatcher tries children in insertion order. As a result, "product/reading"
     * maps to PRODUCTS_JOIN_READING rather than to PRODUCTS_ID with the id "reading".
     */
    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = LannelorContract.AUTHORITY;

        matcher.addURI(authority, "product/reading", PRODUCTS_JOIN_READING);
        matcher.addURI(authority, "product/library", PRODUCTS_JOIN_LIBRARY);
        matcher.addURI(authority, "product/entitled", PRODUCTS_JOIN_ENTITLEMENTS);
        // Lives under the product path but resolves to the plain user_library table, not to a
        // product join.
        matcher.addURI(authority, "product/userlibrary", USER_LIBRARY);
        matcher.addURI(authority, "product/*/library", PRODUCTS_ID_JOIN_LIBRARY);
        matcher.addURI(authority, "product/*/entitled", PRODUCTS_ID_JOIN_ENTITLEMENTS);
        matcher.addURI(authority, "product/*/reading", PRODUCTS_ID_JOIN_READING);
        matcher.addURI(authority, "product/*/userlibrary", USER_LIBRARY_ID);
        matcher.addURI(authority, "product/*", PRODUCTS_ID);
        matcher.addURI(authority, "product", PRODUCTS);

        matcher.addURI(authority, "googleproduct/*", GOOGLE_PRODUCTS_ID);
        matcher.addURI(authority, "googleproduct", GOOGLE_PRODUCTS);

        matcher.addURI(authority, "checksums/*", CHECKSUMS_ID);
        matcher.addURI(authority, "checksums", CHECKSUMS);

        matcher.addURI(authority, "entitlements/*", ENTITLEMENTS_ID);
        matcher.addURI(authority, "entitlements", ENTITLEMENTS);

        matcher.addURI(authority, "user/*", USERS_ID);
        matcher.addURI(authority, "user", USERS);

        matcher.addURI(authority, "licencekey/*", LICENCE_KEYS_ID);
        matcher.addURI(authority, "licencekey", LICENCE_KEYS);

        return matcher;
    }

    /**
     * Only constructs the helper and reports success; no query or write runs here.
     */
    @Override
    public boolean onCreate() {
        databaseHelper = new LannelorDatabase(getContext());
        return true;
    }

    /**
     * Collection URIs yield a CONTENT_TYPE and single-row URIs a CONTENT_ITEM_TYPE. Every product
     * join view reports the product types, while "product/userlibrary" reports the user-library
     * types. Unmatched URIs throw instead of returning null.
     */
    @Override
    public String getType(Uri uri) {
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case PRODUCTS_JOIN_LIBRARY:
            case PRODUCTS_JOIN_READING:
            case PRODUCTS_JOIN_ENTITLEMENTS:
            case PRODUCTS:
                return LannelorContract.Products.CONTENT_TYPE;

            case PRODUCTS_ID_JOIN_LIBRARY:
            case PRODUCTS_ID_JOIN_READING:
            case PRODUCTS_ID_JOIN_ENTITLEMENTS:
            case PRODUCTS_ID:
                return LannelorContract.Products.CONTENT_ITEM_TYPE;

            case CHECKSUMS:
                return LannelorContract.ApplicationCheckSums.CONTENT_TYPE;

            case CHECKSUMS_ID:
                return LannelorContract.ApplicationCheckSums.CONTENT_ITEM_TYPE;

            case ENTITLEMENTS:
                return LannelorContract.Entitlements.CONTENT_TYPE;

            case ENTITLEMENTS_ID:
                return LannelorContract.Entitlements.CONTENT_ITEM_TYPE;

            case USER_LIBRARY:
                return LannelorContract.UserLibrary.CONTENT_TYPE;

            case USER_LIBRARY_ID:
                return LannelorContract.UserLibrary.CONTENT_ITEM_TYPE;

            case USERS:
                return LannelorContract.Users.CONTENT_TYPE;

            case USERS_ID:
                return LannelorContract.Users.CONTENT_ITEM_TYPE;

            case LICENCE_KEYS:
                return LannelorContract.LicenceKeys.CONTENT_TYPE;

            case LICENCE_KEYS_ID:
                return LannelorContract.LicenceKeys.CONTENT_ITEM_TYPE;

            case GOOGLE_PRODUCTS:
                return LannelorContract.GoogleProducts.CONTENT_TYPE;

            case GOOGLE_PRODUCTS_ID:
                return LannelorContract.GoogleProducts.CONTENT_ITEM_TYPE;

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Turns a URI into a table plus fixed WHERE terms; query, update and delete add the caller's
     * selection afterwards. Join cases bind the current user id as table arguments, once for each
     * "?" in the join string: twice for the LEFT JOIN view and once for the INNER JOIN view.
     */
    private SelectionBuilder buildSimpleSelection(Uri uri) {
        final SelectionBuilder builder = new SelectionBuilder();
        final int match = sUriMatcher.match(uri);
        String productId;
        String userId;
        switch (match) {
            case PRODUCTS:
                return builder.table("products");

            case PRODUCTS_ID:
                // The id from the URI path is compared with products.product_id rather than _id,
                // so "product/42" selects the product whose product_id is 42.
                productId = LannelorContract.Products.getProductId(uri);
                return builder.table("products")
                        .where("products.product_id= ?", productId);

            case PRODUCTS_ID_JOIN_READING:
                // The where is set before the table here because this case continues into
                // PRODUCTS_JOIN_READING, which sets the table and adds the status filter; both
                // conditions then apply.
                builder.where("products.product_id= ?", LannelorContract.Products.getProductId(uri));
                // falls through: the reading list narrowed to this product
            case PRODUCTS_JOIN_READING: {
                // Read on every call, so logging in as another user changes which library and
                // entitlement rows join in.
                int uid = AccountUtils.getAuthCredentials().getUserId();
                // Keeps only rows whose STATUS is COMPLETE or PROCESSING, bound as arguments from
                // the enum's string form.
                return builder.table(PRODUCTS_JOIN_USER_LIBRARY_JOIN_ENTITLEMENTS_JOIN_GOOGLE_PRODUCTS, String.valueOf(uid), String.valueOf(uid))
                        .where("STATUS = ? OR STATUS = ?", LibraryItem.STATUS.COMPLETE.toString(), LibraryItem.STATUS.PROCESSING.toString());
            }
            case PRODUCTS_JOIN_LIBRARY: {
                int uid = AccountUtils.getAuthCredentials().getUserId();
                return builder.table(PRODUCTS_JOIN_USER_LIBRARY_JOIN_ENTITLEMENTS_JOIN_GOOGLE_PRODUCTS, String.valueOf(uid), String.valueOf(uid));
            }
            case PRODUCTS_ID_JOIN_LIBRARY: {
                int uid = AccountUtils.getAuthCredentials().getUserId();
                productId = LannelorContract.Products.getLibraryProductId(uri);
                return builder.table(PRODUCTS_JOIN_USER_LIBRARY_JOIN_ENTITLEMENTS_JOIN_GOOGLE_PRODUCTS, String.valueOf(uid), String.valueOf(uid))
                        .where("products.product_id= ? ", productId);
            }
            case PRODUCTS_JOIN_ENTITLEMENTS: {
                int uid = AccountUtils.getAuthCredentials().getUserId();
                // The INNER JOIN matches entitlements by product name only, and this WHERE term
                // narrows them to the current user. A product with no entitlement row for the user
                // drops out, and a product with two such rows appears twice.
                return builder.table(PRODUCTS_JOIN_USER_LIBRARY_INNER_JOIN_ENTITLEMENTS_JOIN_GOOGLE_PRODUCTS, String.valueOf(uid))
                        .where("entitlements.USER_ID = ? ", String.valueOf(uid));
            }
            case PRODUCTS_ID_JOIN_ENTITLEMENTS: {
                productId = LannelorContract.Products.getEntitledProductId(uri);
                int uid = AccountUtils.getAuthCredentials().getUserId();
                // The user id is bound once as a table argument and once in the WHERE, followed by
                // the product id, so the argument order lines up with the "?" marks in that order.
                return builder.table(PRODUCTS_JOIN_USER_LIBRARY_INNER_JOIN_ENTITLEMENTS_JOIN_GOOGLE_PRODUCTS, String.valueOf(uid))
                        .where("entitlements.USER_ID = ? "
                                + "AND products.product_id= ? ", String.valueOf(uid), productId);
            }
            case CHECKSUMS: {
                return builder.table("application_checksum");
            }
            case CHECKSUMS_ID: {
                // Checksum rows are selected by USER_ID rather than _id, matching insert, which
                // builds its result URI from USER_ID.
                userId = LannelorContract.ApplicationCheckSums.getUserId(uri);
                return builder
                        .table("application_checksum")
                        .where("USER_ID= ?", userId);

            }
            case ENTITLEMENTS: {
                return builder.table("entitlements");
            }
            case ENTITLEMENTS_ID: {
                // Entitlement, library item, user, licence-key and Google-product item URIs all
                // filter on the row's _id.
                String entitlementId = LannelorContract.Entitlements.getEntitlementId(uri);
                return builder
                        .table("entitlements")
                        .where("_id= ?", entitlementId);
            }
            case USER_LIBRARY: {
                return builder.table("user_library");
            }
            case USER_LIBRARY_ID: {
                String userLibraryItemId = LannelorContract.UserLibrary.getUserLibraryItemId(uri);
                return builder
                        .table("user_library")
                        .where("_id= ?", userLibraryItemId);
            }
            case USERS: {
                return builder.table("users");
            }
            case USERS_ID: {
                String usersId = LannelorContract.Users.getUserId(uri);
                return builder
                        .table("users")
                        .where("_id= ?", usersId);
            }
            case LICENCE_KEYS: {
                // "licencekey" URIs map to the table named "license_keys".
                return builder.table("license_keys");
            }
            case LICENCE_KEYS_ID: {
                String licenceKeysId = LannelorContract.LicenceKeys.getLicenceKeyId(uri);
                return builder
                        .table("license_keys")
                        .where("_id = ?", licenceKeysId);
            }
            case GOOGLE_PRODUCTS: {
                return builder.table("google_products");
            }
            case GOOGLE_PRODUCTS_ID: {
                String googleProductsId = LannelorContract.GoogleProducts.getGoogleProductId(uri);
                return builder
                        .table("google_products")
                        .where("_id = ?", googleProductsId);
            }
            // Throws for any code without a case here; query, update and delete all reach this
            // point for an unknown URI.
            default: {
                throw new UnsupportedOperationException("Unknown uri for " + match + ": " + uri);
            }
        }
    }

    private SelectionBuilder buildExpandedSelection(Uri uri, int match) {
        throw new UnsupportedOperationException("Unknown [uri=" + uri + ", match=" + match + "]");
    }

    /**
     * Fills in a default projection for the product join views, builds the selection from the URI,
     * adds the caller's selection and arguments, and runs the query with the caller's sort order.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        Log.v(TAG, "query(uri=" + uri + ", proj=" + Arrays.toString(projection) + ")");
        final SQLiteDatabase db = databaseHelper.getReadableDatabase();
        final int match = sUriMatcher.match(uri);

        switch (match) {
            case PRODUCTS_JOIN_LIBRARY:
            case PRODUCTS_ID_JOIN_LIBRARY:
            case PRODUCTS_JOIN_READING:
            case PRODUCTS_ID_JOIN_READING:
            case PRODUCTS_JOIN_ENTITLEMENTS:
            case PRODUCTS_ID_JOIN_ENTITLEMENTS:
                // Only a null or empty projection is replaced; a caller who passes their own
                // projection on a join view gets none of the derived columns.
                if (projection == null || projection.length <= 0) {
                    // A product with no user_library row for this user gets STATUS AVAILABLE
                    // instead of NULL, and its three download columns come back NULL.
                    String statusProjection = "IFNULL(user_library.STATUS,'" + LibraryItem.STATUS.AVAILABLE.toString() + "') AS STATUS";
                    // ENTITLED is 1 when the join found an entitlement row with a non-null _id and
                    // 0 otherwise, so callers get a flag instead of raw entitlement columns.
                    projection = new String[]{"products.*"
                            , statusProjection
                            , "user_library.DOWNLOAD_ID"
                            , "user_library.DOWNLOAD_BYTES"
                            , "user_library.DOWNLOAD_TOTAL_BYTES"
                            , "CASE WHEN entitlements._id IS NOT NULL THEN 1 ELSE 0 END AS ENTITLED"
                            , "google_products.PRICE_VALUE"
                            , "google_products.PRICE_TEXT"
                            , "google_products.CURRENCY"};
                }
                break;

            default:
                break;
        }

        // Built after the projection step; an unmatched URI throws here before any SQL runs.
        SelectionBuilder builder = buildSimpleSelection(uri);
        Cursor cursor = builder
                .where(selection, selectionArgs)
                .query(db, projection, sortOrder);
        Log.v(TAG, "setNotificationUri=" + uri);
        // Ties the cursor to the requested URI, so a notifyChange on that URI from insert, update
        // or delete tells observers to requery.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Accepts only collection URIs. Each branch uses insertOrThrow, which throws SQLException on a
     * failed insert instead of returning -1, so no observer is notified for a row that was not
     * written.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Log.v(TAG, "insert(uri=" + uri + ", values=" + values.toString() + ")");
        final int match = sUriMatcher.match(uri);
        Uri result;
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        switch (match) {
            case PRODUCTS: {
                db.insertOrThrow("products", null, values);
                notifyChange(uri);
                // The result URI is built from the product_id in values, not from the SQLite row
                // id, so values must carry product_id.
                result = LannelorContract.Products.buildProductUri(values.getAsInteger("product_id"));
                break;
            }
            case CHECKSUMS: {
                db.insertOrThrow("application_checksum", null, values);
                notifyChange(uri);
                // Likewise, the checksum URI uses USER_ID from values, matching how CHECKSUMS_ID
                // selects by user.
                result = LannelorContract.ApplicationCheckSums.buildChecksumUri(values.getAsInteger("USER_ID"));
                break;
            }
            case ENTITLEMENTS: {
                long recordId = db.insertOrThrow("entitlements", null, values);
                notifyChange(uri);
                // Here and in the later branches, the row id returned by the insert goes into the
                // URI, matching the _id filter those item URIs apply.
                result = LannelorContract.Entitlements.buildEntitlementUri(recordId);
                break;
            }
            case USER_LIBRARY: {
                long recordId = db.insertOrThrow("user_library", null, values);
                notifyChange(uri);
                result = LannelorContract.UserLibrary.buildUserLibraryItemUri(recordId);
                break;
            }
            case USERS: {
                long recordId = db.insertOrThrow("users", null, values);
                notifyChange(uri);
                result = LannelorContract.Users.buildUserUri(recordId);
                break;
            }
            case LICENCE_KEYS: {
                long recordId = db.insertOrThrow("license_keys", null, values);
                notifyChange(uri);
                result = LannelorContract.LicenceKeys.buildLicenceKeysItemUri(recordId);
                break;
            }
            case GOOGLE_PRODUCTS: {
                long recordId = db.insertOrThrow("google_products", null, values);
                notifyChange(uri);
                result = LannelorContract.GoogleProducts.buildGoogleProductsItemUri(recordId);
                break;
            }
            default: {
                throw new UnsupportedOperationException("Unknown insert uri: " + uri);
            }
        }
        return result;
    }

    /**
     * Accepts any URI that buildSimpleSelection knows. It returns the affected-row count and
     * notifies observers even when that count is zero.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Log.v(TAG, "update(uri=" + uri + ", values=" + values.toString() + ")");
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        final SelectionBuilder builder = buildSimpleSelection(uri);
        int ret = builder.where(selection, selectionArgs).update(db, values);
        notifyChange(uri);
        return ret;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Log.v(TAG, "delete(uri=" + uri + ")");
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        final SelectionBuilder builder = buildSimpleSelection(uri);
        int ret = builder.where(selection, selectionArgs).delete(db);
        notifyChange(uri);
        return ret;
    }

    /**
     * Runs every operation inside one transaction. Each operation calls back into this provider's
     * insert, update or delete, which ask the same helper for the writable database. Passing the
     * results array and the index lets later operations use back-references to the results of
     * earlier ones.
     */
    @Override
    public ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                results[i] = operations.get(i).apply(this, results, i);
            }
            // Reached only when every operation has returned. If any operation throws,
            // endTransaction runs without this mark and SQLite rolls back the whole batch.
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * When LannelorContract.hasCallerIsSyncAdapterParameter returns true for the URI, no observer
     * is told of the change.
     */
    private void notifyChange(Uri uri) {
        if (!LannelorContract.hasCallerIsSyncAdapterParameter(uri)) {
            Context context = getContext();
            context.getContentResolver().notifyChange(uri, null);
        }
    }

    /**
     * Throws for every URI, so this provider serves no files.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }
}
