/*
 * Exercises LannelorProvider through a ContentResolver under Robolectric, so every call passes
 * through the provider's URI matching and selection handling. Tests insert rows with the values
 * helper, read one column back with column and compare comma-joined strings, which checks row
 * order and row count at once. The tests cover plain insert, query, update and delete on directory
 * and item URIs for each table, and the joined product URIs whose results depend on the current
 * user. They also cover the round trip of Product's boolean flags and the all-or-nothing behaviour
 * of applyBatch.
 */
package za.co.lannelor.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.domain.Product;
import za.co.lannelor.provider.LannelorContract.Entitlements;
import za.co.lannelor.provider.LannelorContract.GoogleProducts;
import za.co.lannelor.provider.LannelorContract.Products;

/**
 * Every URI of LannelorContract through LannelorProvider and SelectionBuilder.
 */
@RunWith(RobolectricTestRunner.class)
public class LannelorProviderTest {

    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Pairs alternate key and value, and every value is stored as its String form; an odd number
     * of arguments throws ArrayIndexOutOfBoundsException.
     */
    private static ContentValues values(Object... pairs) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return v;
    }

    /** One column of the rows the uri gives for the selection, joined with commas. */
    private String column(Uri uri, String column, String selection, String... args) {
        // No matching rows yields "", which tests use to assert that nothing matched.
        List<String> out = new ArrayList<>();
        try (Cursor c = cr.query(uri, null, selection, args, null)) {
            while (c.moveToNext()) {
                // getColumnIndexOrThrow fails if the URI's projection lacks the column.
                out.add(c.getString(c.getColumnIndexOrThrow(column)));
            }
        }
        return String.join(",", out);
    }

    @Test
    public void everyTableUriInsertsQueriesUpdatesAndDeletes() {
        // each table: its uri, a column to change, a row, and another row (other product or user)
        Object[][] tables = {
                {Products.buildProductsUri(), "title", values("product_id", 7, "title", "T"), values("product_id", 8, "title", "other")},
                {LannelorContract.ApplicationCheckSums.buildChecksumsUri(), "CHECK_1", values("USER_ID", 3, "CHECK_1", "c"), values("USER_ID", 8, "CHECK_1", "other")},
                {Entitlements.buildEntitlementsUri(), "PRODUCT_NAME", values("USER_ID", 3, "PRODUCT_NAME", "p7"), values("PRODUCT_NAME", "other")},
                {LannelorContract.UserLibrary.buildUserLibraryItemsUri(), "STATUS", values("USER_ID", 3, "STATUS", "COMPLETE"), values("STATUS", "other")},
                {LannelorContract.Users.buildUsersUri(), "USERNAME", values("USER_ID", 3, "USERNAME", "u"), values("USERNAME", "other")},
                {LannelorContract.LicenceKeys.buildLicenceKeysUri(), "LICENCE_KEY", values("USER_ID", 3, "LICENCE_KEY", "k"), values("LICENCE_KEY", "other")},
                {GoogleProducts.buildGoogleProductsUri(), "PRICE_TEXT", values("PRODUCT_NAME", "p7", "PRICE_TEXT", "R1"), values("PRICE_TEXT", "other")},
        };
        for (Object[] t : tables) {
            Uri dir = (Uri) t[0];
            String changed = (String) t[1];
            // The other row is inserted first, so the directory reads "other,new" in insertion
            // order after the update.
            cr.insert(dir, (ContentValues) t[3]);
            Uri item = cr.insert(dir, (ContentValues) t[2]);
            // The item URI restricts the update to its own row in addition to the caller's
            // selection: "other" also satisfies <> 'new', yet only one row changes.
            assertEquals(dir.toString(), 1, cr.update(item, values(changed, "new"), changed + " <> ?", new String[]{"new"}));
            assertEquals(dir.toString(), "new", column(item, changed, null));
            assertEquals(dir.toString(), "other,new", column(dir, changed, null));
            assertEquals(dir.toString(), 1, cr.delete(item, changed + " = ?", new String[]{"new"}));
            // After deleting through the item URI, only the other row remains in the directory.
            assertEquals(dir.toString(), "other", column(dir, changed, null));
        }
    }

    @Test
    public void joinsFollowTheCurrentUser() {
        // Products 1 to 3 are named p1 to p3, the names that the entitlement and price rows join
        // on.
        for (int id = 1; id <= 3; id++) {
            cr.insert(Products.buildProductsUri(), values("product_id", id, "product_name", "p" + id));
        }
        cr.insert(GoogleProducts.buildGoogleProductsUri(), values("PRODUCT_NAME", "p1", "PRICE_TEXT", "R9"));
        // User 0 is entitled to p1 and user 5 to p2; the library rows below are split between the
        // same two users.
        cr.insert(Entitlements.buildEntitlementsUri(), values("USER_ID", 0, "PRODUCT_NAME", "p1"));
        cr.insert(Entitlements.buildEntitlementsUri(), values("USER_ID", 5, "PRODUCT_NAME", "p2"));
        Uri library = LannelorContract.UserLibrary.buildUserLibraryItemsUri();
        cr.insert(library, values("USER_ID", 0, "PRODUCT_ID", 1, "STATUS", "COMPLETE"));
        cr.insert(library, values("USER_ID", 0, "PRODUCT_ID", 3, "STATUS", "DOWNLOAD_RUNNING"));
        cr.insert(library, values("USER_ID", 5, "PRODUCT_ID", 2, "STATUS", "PROCESSING"));

        // signed out: user 0
        assertEquals("COMPLETE,AVAILABLE,DOWNLOAD_RUNNING", column(Products.buildLibraryProductsUri(), "STATUS", null));
        // Only product 1 is entitled for user 0; products without a library row for the user show
        // STATUS AVAILABLE.
        assertEquals("1,0,0", column(Products.buildLibraryProductsUri(), "ENTITLED", null));
        // The price comes from the GoogleProducts row, matched by product name.
        assertEquals("R9", column(Products.buildLibraryProductUri(1), "PRICE_TEXT", null));
        // the join's user id is bound before the caller's product id
        assertEquals("DOWNLOAD_RUNNING", column(Products.buildLibraryProductsUri(), "STATUS", "products.product_id = ?", "3"));
        assertEquals("1", column(Products.buildReadingProductsUri(), "product_id", null));
        assertEquals("1", column(Products.buildEntitledProductsUri(), "product_id", null));
        // Empty because product 2's entitlement belongs to user 5, not the signed-out user 0.
        assertEquals("", column(Products.buildEntitledProductUri(2), "product_id", null));

        AuthCredentials user = new AuthCredentials();
        user.setUserId(5);
        user.setAuthenticated(true);
        // Starting a session for user 5 changes the user the joins bind; the rows are unchanged,
        // but every result below differs from the user 0 results.
        LannelorApplication.instance().startUserSession(user);
        assertEquals("AVAILABLE,PROCESSING,AVAILABLE", column(Products.buildLibraryProductsUri(), "STATUS", null));
        assertEquals("2", column(Products.buildReadingProductsUri(), "product_id", null));
        assertEquals("2", column(Products.buildReadingProductUri(2), "product_id", null));
        assertEquals("", column(Products.buildReadingProductUri(1), "product_id", null));
        assertEquals("2", column(Products.buildEntitledProductsUri(), "product_id", null));
        assertEquals("2", column(Products.buildEntitledProductUri(2), "product_id", null));
    }

    @Test
    public void aProductsFlagsReadBackAsSaved() {
        Product product = new Product();
        product.setProductId(7);
        product.setDocumentType(Product.DOCUMENT_TYPE.PDF);
        product.setDoublePageModeOnFirstPage(true);
        product.setPaidProduct(true);
        // toValues writes the flags and toProduct reads them back; both must come back true after
        // the provider round trip.
        cr.insert(Products.buildProductsUri(), Products.toValues(product));
        try (Cursor c = cr.query(Products.buildProductUri(7), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            Product read = Products.toProduct(c);
            assertTrue(read.isDoublePageModeOnFirstPage());
            assertTrue(read.isPaidProduct());
        }
    }

    @Test
    public void applyBatchRollsBackWhollyWhenOneOperationFails() {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(Entitlements.buildEntitlementsUri())
                .withValues(values("USER_ID", 1, "PRODUCT_NAME", "p7")).build());
        ops.add(ContentProviderOperation.newInsert(Products.buildProductsUri()).withValues(values("product_id", 7)).build());
        // product_id is unique
        ops.add(ContentProviderOperation.newInsert(Products.buildProductsUri()).withValues(values("product_id", 7)).build());

        // The third insert fails, and the test requires applyBatch to throw.
        assertThrows(Exception.class, () -> cr.applyBatch(LannelorContract.AUTHORITY, ops));
        // Neither the entitlement nor the first product survives, so the operations that succeeded
        // earlier in the batch were undone too.
        assertEquals("", column(Entitlements.buildEntitlementsUri(), "PRODUCT_NAME", null));
        assertEquals("", column(Products.buildProductsUri(), "product_id", null));
    }
}
