/*
 * Runs the store flows as a user would under Robolectric: price sync, buying, purchase processing
 * and restoring purchases. Each test launches the app on a Phone, usually signs in through the
 * drawer and opens the paid product from the library list. BillingProcessor.setTestData sets what
 * billing lists and which products it reports as bought, so it is called before launch and reset
 * after each test, alongside stopping the API. Assertions read the detail's action text and the
 * toasts, and count GoogleProducts and Entitlements rows to check that syncs and purchases store
 * each row only once.
 */
package za.co.lannelor.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import za.co.lannelor.R;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.services.PurchaseSyncService;
import za.co.lannelor.stubs.api.StandInApi;
import za.co.lannelor.stubs.device.Phone;
import za.co.lannelor.util.AccountUtils;
import za.co.lannelor.util.SerializedTransactionDetails;

/**
 * The store: price sync, buying, processing a purchase and restoring purchases, started
 * as the user starts them, against the stand-in API and the stand-in billing. The catalogue's one
 * paid product is "Clinical Pharmacology Notes" (id 104, iap id clinical_pharmacology_notes, 4.99).
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    /**
     * Title, product name and billing id of the same paid product; PAID_NAME is what the
     * PRODUCT_NAME columns hold, and PAID_IAP is what billing is given.
     */
    private static final String PAID = "Clinical Pharmacology Notes";
    private static final String PAID_NAME = "clinical-pharmacology-notes";
    private static final String PAID_IAP = "clinical_pharmacology_notes";

    private final Context app = RuntimeEnvironment.getApplication();
    private StandInApi api;
    private Phone phone;

    @Before
    public void startApi() {
        api = StandInApi.start();
        // The phone is not launched here, so a test can set billing data before its own launch.
        phone = new Phone();
    }

    @After
    public void stopApi() {
        // setTestData is a static setting, so it is cleared here to stop one test's billing
        // answers leaking into the next.
        BillingProcessor.setTestData(null, null);
        api.stop();
    }

    @Test
    public void priceSyncWithNothingListedShowsTheCataloguePrice() {
        phone.launch();
        phone.runUntilIdle(); // the start syncs prices: billing lists none

        // Billing listed nothing, so no price rows are stored and both the library row and the
        // detail show the catalogue price.
        assertEquals(0, count(LannelorContract.GoogleProducts.buildGoogleProductsUri(), null));
        assertTrue(openFromLibrary(PAID).contains("4.99"));
        assertTrue(Phone.texts(phone.current()).contains("4.99"));
    }

    @Test
    public void priceSyncStoresTheListedPriceOnceAndTheDetailShowsIt() {
        // One listing for PAID_IAP, with price text R59.99; the null second argument means nothing
        // is reported as bought.
        BillingProcessor.setTestData(Collections.singletonList(
                new SkuDetails(PAID_IAP, 59.99, "R59.99", "ZAR")), null);
        phone.launch();
        phone.runUntilIdle();
        signIn(); // the start after sign-in syncs prices again

        // Prices are synced both at launch and after sign-in, yet only one row exists, so a
        // repeated sync replaces the row rather than adding another.
        assertEquals(1, count(LannelorContract.GoogleProducts.buildGoogleProductsUri(), PAID_NAME));
        // Six items in the list shows that joining the price row did not duplicate any product.
        assertEquals(6, library().getAdapter().getItemCount()); // the catalogue's six, each once
        assertTrue(openFromLibrary(PAID).contains("R59.99"));
        assertTrue(Phone.texts(phone.current()).contains("R59.99"));
    }

    @Test
    public void buyingUnpaidLeavesTheProductUnentitled() {
        signedInDetail();
        // No purchase data is set, so billing reports the purchase as not completed and no
        // entitlement is written.
        click(R.id.action_button);

        assertEquals(app.getString(R.string.purchase_not_completed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count(LannelorContract.Entitlements.buildEntitlementsUri(), PAID_NAME));
        assertEquals(app.getString(R.string.purchase_buy_library), actionText());
    }

    @Test
    public void processedPurchaseEntitlesOnceAndOffersAddToLibrary() {
        // The test's own call: billing answers this product's purchase as paid
        BillingProcessor.setTestData(null, Collections.singletonList(PAID_IAP));
        signedInDetail();
        // Registered before the click so that the completion broadcast is caught.
        List<Intent> done = listen(PurchaseSyncService.PURCHASE_PROCESS_COMPLETE);
        click(R.id.action_button);

        assertEquals(1, done.size());
        assertEquals(1, count(LannelorContract.Entitlements.buildEntitlementsUri(), PAID_NAME));
        assertEquals(app.getString(R.string.purchase_add_library), actionText());

        // The same purchase processed again adds nothing
        app.startService(new Intent(app, PurchaseSyncService.class)
                .putExtra(PurchaseSyncService.FLAG_PROCESS_PURCHASE, true)
                .putExtra(PurchaseSyncService.FLAG_PRODUCT_ID, 104)
                .putExtra(PurchaseSyncService.FLAG_TRANSACTION, new SerializedTransactionDetails(PAID_IAP, "t")));
        phone.runUntilIdle();
        assertEquals(2, done.size());
        assertEquals(1, count(LannelorContract.Entitlements.buildEntitlementsUri(), PAID_NAME));
    }

    @Test
    public void restorePurchasesSyncsEntitlementsFromTheApi() throws Exception {
        phone.launch();
        phone.runUntilIdle();
        signIn();
        // The API learns of a purchase the app has not seen (a voucher redeemed elsewhere)
        HttpURLConnection redeem = (HttpURLConnection) new URL(StandInApi.BASE_URL + "/content/voucher/redeem/FREEBOOK?authToken="
                + AccountUtils.getAuthCredentials().getAuthToken()).openConnection();
        assertEquals(200, redeem.getResponseCode());
        drawer(R.id.drawer_settings_item);
        // Before restoring, the app still holds no entitlement for the product.
        assertEquals(0, count(LannelorContract.Entitlements.buildEntitlementsUri(), PAID_NAME));

        for (int i = 0; i < 2; i++) {
            // Looked up again each round from the settings fragment now on screen.
            Preference restore = restorePreference();
            assertTrue(restore.isEnabled());
            clickPreference(restore);
            // clickPreference does not run the looper, so the disabled state and the restoring
            // toast can be seen before the restore work runs.
            assertFalse(restore.isEnabled());
            assertEquals(app.getString(R.string.pref_restoring_purchases), ShadowToast.getTextOfLatestToast());

            // Running until idle finishes the restore, which re-enables the preference and shows
            // the done toast.
            phone.runUntilIdle();
            assertTrue(restore.isEnabled());
            assertEquals(app.getString(R.string.pref_restore_purchases_done), ShadowToast.getTextOfLatestToast());
            // Restoring again keeps the entitlement once
            assertEquals("round " + i, 1, count(LannelorContract.Entitlements.buildEntitlementsUri(), PAID_NAME));
        }
    }

    private void signedInDetail() {
        phone.launch();
        phone.runUntilIdle();
        // signIn must come first, or the detail would not offer the buy action this precondition
        // checks.
        signIn();
        openFromLibrary(PAID);
        assertEquals(app.getString(R.string.purchase_buy_library), actionText());
    }

    private void signIn() {
        drawer(R.id.drawer_sign_in_item);
        click(R.id.splash_sign_in_button);
        Activity signIn = phone.current();
        ((EditText) signIn.findViewById(R.id.signInUsernameText)).setText("reader");
        ((EditText) signIn.findViewById(R.id.signInPasswordText)).setText("secret1");
        // The credentials typed above must be accepted by the API, or this assertion fails.
        click(R.id.signInBtn);
        assertTrue(AccountUtils.getAuthCredentials().isAuthenticated());
    }

    private void drawer(int item) {
        NavigationView nav = phone.current().findViewById(R.id.drawer_navigation);
        nav.getMenu().performIdentifierAction(item, 0);
        phone.runUntilIdle();
    }

    private void click(int id) {
        // Unlike the library test's click, this does not check visibility first.
        phone.current().findViewById(id).performClick();
        phone.runUntilIdle();
    }

    private String actionText() {
        return ((TextView) phone.current().findViewById(R.id.action_button)).getText().toString();
    }

    private RecyclerView library() {
        return phone.current().findViewById(R.id.list_view);
    }

    /** Taps the library item showing the title; the texts it showed. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private List<String> openFromLibrary(String title) {
        RecyclerView list = library();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            List<String> texts = Phone.texts(holder.itemView);
            if (texts.contains(title)) {
                // The click reaches whatever listener binding set on the item view.
                holder.itemView.performClick();
                phone.runUntilIdle();
                return texts;
            }
        }
        throw new AssertionError(title + " is not in the library");
    }

    private Preference restorePreference() {
        // A framework PreferenceFragment, found by the container it was placed in.
        PreferenceFragment settings = (PreferenceFragment) phone.current().getFragmentManager()
                .findFragmentById(R.id.content_frame);
        return settings.findPreference(app.getString(R.string.pref_restore_purchases_key));
    }

    /** Taps the preference's row in the settings list. */
    private void clickPreference(Preference preference) {
        // Matches the row by identity with the Preference and clicks it through the list, which is
        // the route a tap on a settings row takes.
        ListView list = phone.current().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row for " + preference.getKey());
    }

    private List<Intent> listen(String action) {
        final List<Intent> heard = new ArrayList<>();
        // Intents are collected in arrival order; callers register before acting so nothing is
        // missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter(action));
        return heard;
    }

    /** Rows of the table, or only those for the product name. */
    private int count(Uri uri, String productName) {
        // A null productName counts every row in the table.
        try (Cursor c = app.getContentResolver().query(uri, null, productName == null ? null : "PRODUCT_NAME = ?",
                productName == null ? null : new String[]{productName}, null)) {
            return c.getCount();
        }
    }
}
