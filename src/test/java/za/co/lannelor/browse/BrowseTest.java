package za.co.lannelor.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.R;
import za.co.lannelor.domain.LibraryItem;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.services.LannelorApiSyncService;
import za.co.lannelor.stubs.api.StandInApi;
import za.co.lannelor.stubs.device.Phone;
import za.co.lannelor.ui.BrowseActivity;
import za.co.lannelor.ui.DownloadsActivity;
import za.co.lannelor.ui.ProductDetailActivity;
import za.co.lannelor.ui.ProductListFragment;
import za.co.lannelor.ui.RedeemVoucherActivity;
import za.co.lannelor.ui.SettingsActivity;
import za.co.lannelor.ui.SplashActivity;

/**
 * Browsing (issue 3, jobs 3 to 6): the library and reading list tabs, the product detail and the
 * drawer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Phone phone = new Phone();
    private StandInApi api;

    @Before
    public void start() {
        api = StandInApi.start();
        phone.launch();
        phone.runUntilIdle();
        phone.pressBack(); // the drawer the first load opens
    }

    @After
    public void stop() {
        api.stop();
    }

    private RecyclerView list() {
        return phone.current().findViewById(R.id.list_view);
    }

    /** The texts of each row of the current list, in order. */
    private List<List<String>> rows() {
        RecyclerView list = list();
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            phone.runUntilIdle();
            rows.add(Phone.texts(list.findViewHolderForAdapterPosition(i).itemView));
        }
        return rows;
    }

    private View row(String title) {
        RecyclerView list = list();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            phone.runUntilIdle();
            View item = list.findViewHolderForAdapterPosition(i).itemView;
            if (Phone.texts(item).contains(title)) {
                return item;
            }
        }
        throw new AssertionError(title + " not listed");
    }

    private Activity tap(View view) {
        view.performClick();
        phone.runUntilIdle();
        return phone.current();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int centre(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void libraryListsNewestFirstWithAuthorsPriceAndCover() throws Exception {
        List<List<String>> rows = rows();
        assertEquals(6, rows.size());
        assertEquals(Arrays.asList("Heart Sounds", "A. Mokoena", "Free"), rows.get(0));
        assertEquals(Arrays.asList("Clinical Pharmacology Notes", "S. Dlamini, R. Patel", "4.99"), rows.get(1));
        List<String> titles = new ArrayList<>();
        for (List<String> row : rows) {
            titles.add(row.get(0));
        }
        assertEquals(Arrays.asList("Heart Sounds", "Clinical Pharmacology Notes", "Ward Rounds Handbook",
                "Reading the ECG", "Bedside Basics", "Dose Calculator"), titles);

        ImageView cover = row("Heart Sounds").findViewById(R.id.product_list_item_image);
        Bitmap shown = ((BitmapDrawable) cover.getDrawable()).getBitmap();
        byte[] png = Files.readAllBytes(Paths.get("stubs/api/data/files/cover-heart-sounds.png"));
        assertEquals(centre(BitmapFactory.decodeByteArray(png, 0, png.length)), centre(shown));
    }

    private static void assertFab(Activity detail, int icon) {
        FloatingActionButton fab = detail.findViewById(R.id.fab);
        Drawable shown = fab.getDrawable();
        assertEquals(View.VISIBLE, fab.getVisibility());
        assertSame(detail.getResources().getDrawable(icon).getConstantState(), shown.getConstantState());
    }

    @Test
    public void detailShowsTheProductWithTheButtonAndFabOfItsState() {
        Activity detail = tap(row("Clinical Pharmacology Notes"));
        assertTrue("on " + detail, detail instanceof ProductDetailActivity);
        assertEquals(Arrays.asList("Clinical Pharmacology Notes", "Lannelor Sample Press", "4.99",
                "Download (" + Formatter.formatShortFileSize(app,
                        new File("stubs/api/data/files/clinical-pharmacology.epub").length()) + ")", "Buy",
                "Absorption and elimination. Paid: bought in the app or granted by a voucher."), Phone.texts(detail));
        assertFab(detail, R.drawable.ic_action_cart_light);
        phone.pressBack();

        detail = tap(row("Reading the ECG"));
        assertEquals("Free", text(detail, R.id.price));
        assertEquals("Add to library", text(detail, R.id.action_button));
        assertFab(detail, R.drawable.ic_action_download_light);
        tap(detail.findViewById(R.id.fab));
        phone.pressBack();

        detail = tap(row("Reading the ECG"));
        assertEquals("Open", text(detail, R.id.action_button));
        assertFab(detail, R.drawable.ic_action_open_doc);
    }

    @Test
    public void detailFallsBackToTheDescriptionString() {
        ContentValues noDescription = new ContentValues();
        noDescription.putNull(LannelorContract.Products.PRODUCT_DESC);
        app.getContentResolver().update(LannelorContract.Products.buildProductUri(106), noDescription, null, null);
        Activity detail = tap(row("Dose Calculator"));
        assertEquals(app.getString(R.string.DESCRIPTION), text(detail, R.id.summary));
    }

    private void drawer(int item) {
        NavigationView drawer = phone.current().findViewById(R.id.drawer_navigation);
        drawer.getMenu().performIdentifierAction(item, 0);
        phone.runUntilIdle();
    }

    @Test
    public void readingListHoldsOnlyCompleteAndProcessingItems() {
        tap(row("Reading the ECG")).findViewById(R.id.action_button).performClick();
        phone.runUntilIdle();
        phone.pressBack();
        phone.failDownloads(true);
        tap(row("Heart Sounds")).findViewById(R.id.action_button).performClick();
        phone.runUntilIdle();
        phone.pressBack();

        // The failed one is left out
        drawer(R.id.drawer_reading_item);
        assertEquals(Arrays.asList(Arrays.asList("Reading the ECG", "P. Naidoo", "Free")), rows());

        // While it is being processed it is listed
        ContentValues processing = new ContentValues();
        processing.put(LannelorContract.UserLibrary.STATUS_2, LibraryItem.STATUS.PROCESSING.toString());
        app.getContentResolver().update(LannelorContract.UserLibrary.buildUserLibraryItemsUri(), processing,
                "PRODUCT_ID = ?", new String[]{"105"});
        drawer(R.id.drawer_library_item);
        drawer(R.id.drawer_reading_item);
        List<List<String>> rows = rows();
        assertEquals(2, rows.size());
        assertEquals("Heart Sounds", rows.get(0).get(0));
        assertTrue(rows.get(0).contains(app.getString(R.string.download_item_processing)));
    }

    @Test
    public void drawerSwitchesTabsAndOpensItsScreens() {
        Menu menu = ((NavigationView) phone.current().findViewById(R.id.drawer_navigation)).getMenu();
        assertTrue(menu.findItem(R.id.drawer_sign_in_item).isVisible());
        assertFalse(menu.findItem(R.id.drawer_voucher_item).isVisible());
        assertEquals(app.getString(R.string.drawer_signed_out_name), text(phone.current(), R.id.profile_name_text));

        drawer(R.id.drawer_reading_item);
        assertEquals(app.getString(R.string.drawer_reading_list), phone.current().getTitle());
        drawer(R.id.drawer_library_item);
        assertEquals(app.getString(R.string.drawer_library), phone.current().getTitle());
        drawer(R.id.drawer_download_items);
        assertEquals(DownloadsActivity.class, phone.current().getClass());
        phone.pressBack();
        drawer(R.id.drawer_settings_item);
        assertEquals(SettingsActivity.class, phone.current().getClass());
        phone.pressBack();
        assertEquals(SplashActivity.class, tap(phone.current().findViewById(R.id.chosen_account_view)).getClass());
        phone.pressBack();
        drawer(R.id.drawer_sign_in_item);
        assertEquals(SplashActivity.class, phone.current().getClass());

        // Signed in through the sign-in screen, the drawer offers the voucher and names the account
        tap(phone.current().findViewById(R.id.splash_sign_in_button));
        Activity signIn = phone.current();
        ((EditText) signIn.findViewById(R.id.signInUsernameText)).setText("reader");
        ((EditText) signIn.findViewById(R.id.signInPasswordText)).setText("secret1");
        Activity browse = tap(signIn.findViewById(R.id.signInBtn));
        assertTrue("on " + browse, browse instanceof BrowseActivity);
        menu = ((NavigationView) browse.findViewById(R.id.drawer_navigation)).getMenu();
        assertFalse(menu.findItem(R.id.drawer_sign_in_item).isVisible());
        assertEquals("reader", text(browse, R.id.profile_name_text));
        assertEquals("reader@example.com", text(browse, R.id.profile_email_text));
        assertSame(browse, tap(browse.findViewById(R.id.chosen_account_view)));
        drawer(R.id.drawer_voucher_item);
        assertEquals(RedeemVoucherActivity.class, phone.current().getClass());
    }

    @Test
    public void pullToRefreshSyncsOnlyAfterTheIntervalAndStopsOnTheSyncBroadcast() {
        BrowseActivity browse = (BrowseActivity) phone.current();
        ProductListFragment tab = (ProductListFragment) browse.getSupportFragmentManager().findFragmentById(R.id.browse_content);
        SwipeRefreshLayout spinner = browse.findViewById(R.id.swipe_refresh_layout);
        int synced = phone.servicesRun().size();

        spinner.setRefreshing(true);
        tab.onRefresh();
        phone.runUntilIdle();
        assertFalse(spinner.isRefreshing());
        assertEquals(synced, phone.servicesRun().size());

        // A minute and more later
        LannelorApplication.instance().getPreferences().edit()
                .putLong("last_time_full_data_sync", System.currentTimeMillis() - 61_000).commit();
        spinner.setRefreshing(true);
        tab.onRefresh();
        assertTrue(spinner.isRefreshing());
        phone.runUntilIdle();
        assertFalse(spinner.isRefreshing());
        assertEquals(synced + 1, phone.servicesRun().size());
        assertEquals(LannelorApiSyncService.class.getName(), phone.servicesRun().get(synced).getComponent().getClassName());
    }
}
