/*
 * Stand-in for com.anjlab.android.iab.v3.BillingProcessor (anjlab Android In-App Billing v3
 * library), written from the app's calls. Google Play billing cannot run here: this reports itself
 * initialised after the constructor returns, lists no products for sale and none owned, and
 * answers every purchase as not paid. Only a test's call to setTestData changes that.
 */
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingProcessor {

    /**
     * The error code given for a purchase that is not paid: billing is unavailable.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * The callbacks of a billing processor, all made on the main thread.
     */
    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    private static List<SkuDetails> testSkuDetails = new ArrayList<>();
    private static List<String> testOwnedProducts = new ArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final IBillingHandler handler;
    private volatile boolean released = false;

    /**
     * The context and licenseKey are ignored here. Unlike the library, no billing service is
     * bound, and onBillingInitialized comes on the next main-looper turn unless release ran first.
     */
    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        this.handler = handler;
        // A bound billing service connects later; the handler hears of it on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!released) {
                    BillingProcessor.this.handler.onBillingInitialized();
                }
            }
        });
    }

    /**
     * Test hook: the products a test puts up for sale and the products it makes owned. A product
     * made owned is also answered as paid when bought. Null lists clear them.
     */
    public static synchronized void setTestData(List<SkuDetails> skuDetails, List<String> ownedProducts) {
        testSkuDetails = skuDetails == null ? new ArrayList<SkuDetails>() : new ArrayList<>(skuDetails);
        testOwnedProducts = ownedProducts == null ? new ArrayList<String>() : new ArrayList<>(ownedProducts);
    }

    /**
     * @return the listings of the given products that are for sale
     */
    public List<SkuDetails> getPurchaseListingDetails(ArrayList<String> productIdList) {
        List<SkuDetails> details = new ArrayList<>();
        synchronized (BillingProcessor.class) {
            for (SkuDetails skuDetails : testSkuDetails) {
                if (productIdList.contains(skuDetails.productId)) {
                    details.add(skuDetails);
                }
            }
        }
        return details;
    }

    /**
     * There is no store to load from; the owned products are those listOwnedProducts gives.
     */
    public boolean loadOwnedPurchasesFromGoogle() {
        // The library queries Google Play here, while this stub makes no query and reports success
        // until release is called.
        return !released;
    }

    public List<String> listOwnedProducts() {
        synchronized (BillingProcessor.class) {
            return new ArrayList<>(testOwnedProducts);
        }
    }

    /**
     * Starts no store screen: the handler hears on the main thread that the purchase was not
     * paid, unless a test made the product owned.
     *
     * @return false, since no purchase flow was started
     */
    public boolean purchase(Activity activity, final String productId) {
        final boolean owned;
        synchronized (BillingProcessor.class) {
            owned = testOwnedProducts.contains(productId);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                if (owned) {
                    handler.onProductPurchased(productId, new TransactionDetails(productId, "test-purchase-token"));
                } else {
                    handler.onBillingError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
                }
            }
        });
        return false;
    }

    /**
     * @return false: no store screen was started, so no result is this processor's
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void release() {
        // This only sets the flag, whereas the library also unbinds its billing service here.
        released = true;
    }
}
