/*
 * Connects Google in-app product ids with the products table. One method lists the distinct
 * non-empty iap_id values stored. The other strips the application's package prefix from an in-app
 * id so it can be compared with product names and iap ids.
 */
package za.co.lannelor.util;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;

import java.util.ArrayList;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.provider.LannelorContract;

/**
 * Google in-app product ids of the catalogue. A product's iap id is its Google in-app product id;
 * an id of the form package name, dot, product name (for example
 * za.co.lannelor.clinicalteacher.book1) names the product by its name.
 */
public abstract class BillingUtils {

    /**
     * Returns the part of a Google in-app product id that identifies the product: the id without
     * the application's package prefix, to be matched against product names and iap ids.
     *
     * @param context the context whose package name may prefix the in-app id
     * @param iapId   the Google in-app product id
     * @return String the id without the package prefix
     */
    @NonNull
    public static String getIdFragmentFromAssetIAP(Context context, String iapId) {
        // The dot is part of the prefix. With package za.co.lannelor.clinicalteacher, the id
        // za.co.lannelor.clinicalteacher.book1 gives book1, while an id without that exact prefix
        // comes back unchanged.
        String prefix = context.getPackageName() + ".";
        return iapId.startsWith(prefix) ? iapId.substring(prefix.length()) : iapId;
    }

    /**
     * Lists the Google in-app product ids of the stored products that have one.
     *
     * @return ArrayList the in-app ids, each once; empty when no product has one
     */
    @NonNull
    public static ArrayList<String> getProductGoogleIAPList() {
        ArrayList<String> iapList = new ArrayList<>();
        Cursor cursor = LannelorApplication.instance().getContentResolver().query(
                LannelorContract.Products.buildProductsUri(),
                new String[]{"iap_id"},
                "iap_id IS NOT NULL AND iap_id != ''",
                null,
                null);

        while (cursor.moveToNext()) {
            String iapId = cursor.getString(0);
            // Duplicates are skipped with a list scan, keeping each id at its first position in
            // the provider's order.
            if (!iapList.contains(iapId)) {
                iapList.add(iapId);
            }
        }
        cursor.close();
        return iapList;
    }
}
