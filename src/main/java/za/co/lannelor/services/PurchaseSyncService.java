/*
 * Records in-app purchases as user entitlements, restores owned purchases and refreshes store
 * prices, all inside a local content provider. onHandleIntent passes each intent to executeSync,
 * which reads three boolean flags. Outside store mode, each requested flag only gets its
 * completion broadcast. In store mode, purchase processing runs directly, while restore and price
 * sync each build a BillingProcessor whose handler does the work in onBillingInitialized. That
 * handler then sends the local broadcast and releases the processor held in the shared field.
 */
package za.co.lannelor.services;

import android.app.IntentService;
import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Entitlement;
import za.co.lannelor.domain.Product;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.util.AccountUtils;
import za.co.lannelor.util.BillingUtils;
import za.co.lannelor.util.LogUtils;
import za.co.lannelor.util.SerializedTransactionDetails;

/**
 * Service that process blocking activities related to purchases
 */
public class PurchaseSyncService extends IntentService {
    /**
     * Used both as the log tag and, through super(TAG), as the name of the IntentService worker
     * thread.
     */
    private static final String TAG = LogUtils.makeLogTag(PurchaseSyncService.class);

    /**
     * Local broadcast action for the end of a restore, sent either at once outside store mode or
     * at the end of RestorePurchaseBillingHandler.onBillingInitialized.
     */
    public static final String RESTORE_PURCHASES_COMPLETE = "za.co.lannelor.clinicalteacher.purchase.sync.complete";

    /**
     * Local broadcast action for a processed purchase; in store mode it is sent only when both the
     * product and the transaction details were found.
     */
    public static final String PURCHASE_PROCESS_COMPLETE  = "za.co.lannelor.clinicalteacher.purchase.process.complete";

    /**
     * Local broadcast action for the end of a price sync, sent even when fetching prices failed.
     */
    public static final String SYNC_PRICES_COMPLETE  = "za.co.lannelor.clinicalteacher.prices.sync.complete";

    /**
     * Int extra holding the local product id; a missing value reads as 0, and only positive ids
     * are looked up.
     */
    public static final String FLAG_PRODUCT_ID       = "product_id";

    /**
     * Boolean extra; the flags are independent, so one intent may ask for any mix of the three
     * tasks.
     */
    public static final String FLAG_RESTORE_PURCHASES = "flag_restore_purchases";

    /**
     * Serializable extra cast to SerializedTransactionDetails; when it is absent, the purchase is
     * only logged and nothing is written or broadcast.
     */
    public static final String FLAG_TRANSACTION         = "transaction";

    public static final String FLAG_PROCESS_PURCHASE    = "flag_process_purchase";

    public static final String FLAG_SYNC_PRICES   = "flag_sync_prices";

    /**
     * Holds the restore processor so its handler can reach it in the callback; it is assigned in
     * executeRestorePurchases and released when the callback ends.
     */
    public BillingProcessor restorePurchaseBillingProcessor;

    /**
     * Holds the price processor for the same reason; SyncPricesBillingHandler reads it to fetch
     * details and to release it.
     */
    public BillingProcessor syncPricesBillingProcessor;

    /**
     * Runs on the IntentService worker thread while holding the service's own monitor for the
     * whole dispatch.
     */
    protected void onHandleIntent(final Intent intent) {
        synchronized (this) {
            executeSync(intent);
        }
    }

    public PurchaseSyncService() {
        super(TAG);
    }

    /**
     * Executes the operations requested by the intent flags.
     * @param intent Intent
     */
    @WorkerThread
    protected void executeSync(final Intent intent) {
        // Missing extras read as false, so an intent with no flags does nothing.
        final boolean processPurchase  = intent.getBooleanExtra(FLAG_PROCESS_PURCHASE, false);
        final boolean restorePurchases = intent.getBooleanExtra(FLAG_RESTORE_PURCHASES, false);
        final boolean syncPrices       = intent.getBooleanExtra(FLAG_SYNC_PRICES, false);
        final boolean isStoreMode      = LannelorApplication.isStoreMode();

        // The else binds to the inner if, so the immediate completion broadcast happens only when
        // the flag is set and store mode is off. In store mode, the task itself is responsible for
        // broadcasting.
        if (processPurchase) if (isStoreMode) executeProcessPurchase(intent);
        else {
            Intent localReceiver = new Intent();
            localReceiver.setAction(PURCHASE_PROCESS_COMPLETE);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localReceiver);
        }

        // Same pattern as above: outside store mode the restore is skipped and its completion is
        // reported at once.
        if (restorePurchases) if (isStoreMode) executeRestorePurchases();
        else {
            Intent localReceiver = new Intent();
            localReceiver.setAction(RESTORE_PURCHASES_COMPLETE);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localReceiver);
        }

        // Same pattern again for prices, handled last after purchase and restore.
        if (syncPrices) if (isStoreMode) executeSyncPrices();
        else {
            Intent localReceiver = new Intent();
            localReceiver.setAction(SYNC_PRICES_COMPLETE);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localReceiver);
        }
    }

    @WorkerThread
    private void executeSyncPrices() {
        Context context = LannelorApplication.instance().getApplicationContext();

        Service localService = this;
        // Building the BillingProcessor starts billing setup; fetching prices continues in
        // SyncPricesBillingHandler.onBillingInitialized, so this method returns before any price
        // is known.
        BillingSyncHandler mBillingSyncHandler = new SyncPricesBillingHandler(localService);
        syncPricesBillingProcessor = new BillingProcessor(context,
                context.getString(R.string.IN_APP_BILLING_PUBLIC_KEY), mBillingSyncHandler);
    }

    @WorkerThread
    private void executeRestorePurchases() {
        Context context = LannelorApplication.instance().getApplicationContext();

        Service localService = this;
        // As with price sync, this method only starts billing; the owned purchases are read later
        // in RestorePurchaseBillingHandler.onBillingInitialized.
        BillingSyncHandler mBillingSyncHandler = new RestorePurchaseBillingHandler(localService);
        restorePurchaseBillingProcessor = new BillingProcessor(context,
                context.getString(R.string.IN_APP_BILLING_PUBLIC_KEY), mBillingSyncHandler);
    }

    @WorkerThread
    private void executeProcessPurchase(Intent intent) {
        Context context = LannelorApplication.instance().getApplicationContext();

        // A null product means the id extra was missing or not positive, or the library query
        // returned no row.
        Product product = getProductFromIntent(intent);

        if (product==null) {
            Log.e(TAG, "Product not found.");
        } else {
            SerializedTransactionDetails transactionDetails = (SerializedTransactionDetails) intent.getExtras().getSerializable(FLAG_TRANSACTION);
            if (transactionDetails != null) {
                Log.v(TAG, "PurchaseSyncService::executeSync " + product.getLabel() + " " + transactionDetails.productId + " " + transactionDetails.purchaseToken);

                // The entitlement is tied to the currently signed-in user id from the stored
                // credentials.
                int userId = AccountUtils.getAuthCredentials().getUserId();

                // Looking up the entitlement first keeps one row per user and product name, so a
                // repeated purchase intent inserts nothing new.
                Entitlement entitlement = getEntitlementByProductName(userId, product.getName());
                if (entitlement == null) {
                    entitlement = new Entitlement();
                    entitlement.setDateCreated(new Date());
                    entitlement.setProductName(product.getName());
                    entitlement.setUserId(userId);
                    context.getContentResolver().insert(LannelorContract.Entitlements.buildEntitlementsUri(), LannelorContract.Entitlements.toValues(entitlement));
                }

                // The broadcast is sent whether the entitlement was just created or already
                // existed.
                Intent localReceiver = new Intent();
                localReceiver.setAction(PURCHASE_PROCESS_COMPLETE);
                LocalBroadcastManager.getInstance(context).sendBroadcast(localReceiver);

                // Make sure to notify so that update library view
                context.getContentResolver().notifyChange(LannelorContract.Products.buildLibraryProductUri(product.getProductId()),  // URI where data was modified
                        null);                          // No local observer
            } else {
                Log.e(TAG, "Transaction details could not be retrieved!");
            }
        }
    }

    @Nullable
    private Product getProductFromIntent(final Intent intent) {
        int productId = intent.getIntExtra(FLAG_PRODUCT_ID, 0);
        Product product = null;
        if (productId > 0) {
            Cursor cursor = getContentResolver().query(LannelorContract.Products.buildLibraryProductUri(productId), null, null, null, null);
            // The count check together with moveToFirst keeps an empty result as null; only the
            // first row is converted.
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                product = LannelorContract.Products.toProduct(cursor);
            }
            cursor.close();
        }
        return product;
    }

    @Nullable
    private Entitlement getEntitlementByProductName(int userId, String productName) {
        Entitlement entitlement = null;
        // Both the product name and the user id are bound as strings, and a match needs both to
        // agree.
        Cursor user = getContentResolver().query(LannelorContract.Entitlements.buildEntitlementsUri(), null, "PRODUCT_NAME = ? AND USER_ID = ?",
                new String[]{String.valueOf(productName), String.valueOf(userId)}, null);
        if (user.getCount() > 0 && user.moveToFirst()) {
            entitlement = LannelorContract.Entitlements.toEntitlement(user);
        }
        user.close();

        return entitlement;
    }

    /**
     * Returns rows whose product_name or iap_id equals the fragment. The caller owns the cursor
     * and must close it.
     */
    private Cursor getProductsByIapFragment(String iapIdFragment) {
        Context context = LannelorApplication.instance().getApplicationContext();
        return context.getContentResolver().query(LannelorContract.Products.buildProductsUri(),
                null,
                "products.product_name = ? OR products.iap_id = ?",
                new String[] {iapIdFragment, iapIdFragment},
                null);
    }

    private class SyncPricesBillingHandler extends BillingSyncHandler {
        public Service service;
        SyncPricesBillingHandler(Service localService) {
            service = localService;
        }

        @Override
        public void onBillingInitialized() {
            Log.v(TAG, "SyncPricesBillingHandler::onBillingInitialized");
            Context context = LannelorApplication.instance().getApplicationContext();
            ArrayList<String> iapList = BillingUtils.getProductGoogleIAPList();
            List<SkuDetails> purchaseListingDetails = new ArrayList<>();
            try {
                // Ids are requested in chunks of 20; for example, 45 ids give requests of 20, 20
                // and 5. An exception stops the remaining chunks, but details already collected
                // are still written below.
                List<List<String>> iapPartitions = Lists.partition(iapList, 20);
                for (List<String> iapPartition : iapPartitions) {
                    List<SkuDetails> products = syncPricesBillingProcessor.getPurchaseListingDetails(new ArrayList<>(iapPartition));
                    if (products != null) {
                        purchaseListingDetails.addAll(products);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error retrieving products from billing process.", e);
            }
            ArrayList<ContentProviderOperation> insertProductOperations = new ArrayList<>();
            for (SkuDetails skuDetails : purchaseListingDetails) {
                ContentValues values = new ContentValues();

                // The store id is reduced to a fragment. If a local product matches it, that
                // product's name is stored; otherwise the fragment itself becomes PRODUCT_NAME.
                String productName = BillingUtils.getIdFragmentFromAssetIAP(context, skuDetails.productId);
                Cursor product = getProductsByIapFragment(productName);
                if (product.getCount() > 0) {
                    product.moveToFirst();
                    productName = LannelorContract.Products.toProduct(product).getName();
                }
                product.close();

                values.put("PRODUCT_NAME", productName);
                // _updated records the insert time in epoch milliseconds.
                values.put("_updated", new Date().getTime());
                values.put("IAP_ID",            skuDetails.productId);
                values.put("CURRENCY",          skuDetails.currency);
                values.put("PRICE_TEXT",        skuDetails.priceText);
                values.put("PRICE_VALUE",       skuDetails.priceValue);

                // One insert per store listing is queued so that all rows go to the provider in a
                // single applyBatch call.
                insertProductOperations.add(ContentProviderOperation
                        .newInsert(LannelorContract.GoogleProducts.buildGoogleProductsUri())
                                .withValues(values)
                                .build());
            }
            try {
                // An empty list skips both the batch and the library change notification.
                if (insertProductOperations.size() > 0) {
                    ContentResolver contentResolver = LannelorApplication.instance().getContentResolver();
                    contentResolver.applyBatch(LannelorContract.AUTHORITY, insertProductOperations);
                    contentResolver.notifyChange(
                            LannelorContract.Products.buildLibraryProductsUri(),  // URI where data was modified
                            null);               // No local observer

                }
            } catch (RemoteException | OperationApplicationException e) {
                // Batch failures are only printed; the completion broadcast below still goes out.
                e.printStackTrace();
            }
            // The broadcast and the release of the processor always run at the end of this
            // callback, including after a failed fetch.
            Intent localReceiver = new Intent();
            localReceiver.setAction(SYNC_PRICES_COMPLETE);
            LocalBroadcastManager.getInstance(context).sendBroadcast(localReceiver);
            syncPricesBillingProcessor.release();
        }
    }

    private class RestorePurchaseBillingHandler extends BillingSyncHandler {
        public Service service;
        RestorePurchaseBillingHandler(Service localService) {
            service = localService;
        }

        @Override
        public void onPurchaseHistoryRestored() {
            Log.v(TAG, "onPurchaseHistoryRestored");
        }

        @Override
        public void onBillingInitialized() {
            Log.v(TAG, "RestorePurchaseBillingHandler:onBillingInitialized");
            // Owned purchases are reloaded from the store first, so that listOwnedProducts
            // reflects the account rather than only the local cache.
            restorePurchaseBillingProcessor.loadOwnedPurchasesFromGoogle();
            Context context = LannelorApplication.instance().getApplicationContext();
            List<String> names = restorePurchaseBillingProcessor.listOwnedProducts();
            for (String productIAP : names) {
                Log.v(TAG, "Found billing product: " + productIAP);
                // Empty ids are skipped, and ids with no matching local product are ignored
                // without any log.
                if (!TextUtils.isEmpty(productIAP)) {
                    String productName = BillingUtils.getIdFragmentFromAssetIAP(context, productIAP);
                    Cursor product = getProductsByIapFragment(productName);
                    // Only the first matching product row is used, even if the fragment matches
                    // several products.
                    if (product.getCount() > 0 && product.moveToFirst()) {
                        Product productRecord = LannelorContract.Products.toProduct(product);
                        int userId = AccountUtils.getAuthCredentials().getUserId();

                        Entitlement entitlement = getEntitlementByProductName(userId, productRecord.getName());
                        // As in executeProcessPurchase, an entitlement is inserted only when none
                        // exists for this user and product name.
                        if (entitlement == null) {
                            Log.v(TAG, "Adding entitlement product: " + productRecord.getProductId());
                            entitlement = new Entitlement();
                            entitlement.setDateCreated(new Date());
                            entitlement.setProductName(productRecord.getName());
                            entitlement.setUserId(userId);
                            context.getContentResolver().insert(LannelorContract.Entitlements.buildEntitlementsUri(), LannelorContract.Entitlements.toValues(entitlement));
                        }
                    }
                    product.close();
                }
            }
            // Completion is broadcast once, after every owned id has been handled, and the
            // processor is then released.
            Intent localReceiver = new Intent();
            localReceiver.setAction(RESTORE_PURCHASES_COMPLETE);
            LocalBroadcastManager.getInstance(context).sendBroadcast(localReceiver);
            restorePurchaseBillingProcessor.release();
        }
    }

    /**
     * Shared base for both handlers: billing errors and purchase events are only logged and send
     * no completion broadcast, and subclasses supply onBillingInitialized.
     */
    private abstract class BillingSyncHandler implements BillingProcessor.IBillingHandler {
        @Override
        public void onPurchaseHistoryRestored() {
            Log.v(TAG, "onPurchaseHistoryRestored");
        }

        @Override
        public void onBillingError(int errorCode, Throwable error) {
            Log.e(TAG, "Billing Error :" + errorCode, error);
        }

        @Override
        public void onProductPurchased(String productId, TransactionDetails details) {
            Log.v(TAG, "onProductPurchased :" + productId);
        }
    }



}
