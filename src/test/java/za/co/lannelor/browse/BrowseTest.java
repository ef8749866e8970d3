/*
 * Exercises the launch-time load and the library screens against a StandInApi that is created with
 * each test instance and stopped after it. Progress of the load is judged by which services the
 * Phone recorded as started, named by simple class name and compared with CHAIN. Network state
 * reaches the app either directly through a NetworkChangeReceiver or as connectivity broadcasts.
 * The screen helpers scroll the library's RecyclerView to bind each row, open products by title
 * and fire drawer items, and they always wait until idle, so the current activity is the one the
 * last action led to. Native graphics mode lets cover bitmaps be decoded and compared pixel by
 * pixel.
 */
package za.co.lannelor.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.R;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.receiver.NetworkChangeReceiver;
import za.co.lannelor.stubs.api.StandInApi;
import za.co.lannelor.stubs.device.Phone;
import za.co.lannelor.ui.BrowseActivity;
import za.co.lannelor.ui.ProductListFragment;
import za.co.lannelor.ui.SplashActivity;
import za.co.lannelor.util.AccountUtils;
import za.co.lannelor.util.LannelorAPIUtils;

/** The first-time load, the offline screen, an old sign-in; the library, reading list, detail and drawer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseTest {

    /**
     * Simple names of the services in the order one full load starts them. Tests compare whole
     * lists, so any extra service started by a second run shows up as a longer list.
     */
    private static final List<String> CHAIN = Arrays.asList("LannelorApiSyncService", "PurchaseSyncService", "UpgradeService");
    private final Application app = RuntimeEnvironment.getApplication();
    private final Phone phone = new Phone();
    /**
     * Started in a field initializer, so each test gets its own server for the life of the test
     * instance; stop() ends it.
     */
    private final StandInApi api = StandInApi.start();

    @After
    public void stop() {
        api.stop();
    }

    private void launch() {
        phone.launch();
        phone.runUntilIdle();
    }

    /** Launches the app and lands on the library, its drawer closed */
    private void library() {
        launch();
        // A first launch opens the drawer, so back closes it to show the library itself.
        phone.pressBack();
    }

    private List<String> servicesRun() {
        // Strips the package from each started service's component class name, leaving the simple
        // name that is compared with CHAIN.
        return phone.servicesRun().stream().map(run -> run.getComponent().getClassName().replaceAll(".*\\.", ""))
                .collect(Collectors.toList());
    }

    private static boolean drawerOpen(Activity activity) {
        return ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START);
    }

    /**
     * EXTRA_NO_CONNECTIVITY carries the opposite of connected, as the framework's connectivity
     * broadcast does.
     */
    private static Intent connectivity(boolean connected) {
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected);
    }

    /** What an earlier screen's network receiver heard */
    private void networkWas(boolean connected) {
        // Delivered straight to a new receiver rather than broadcast, so no receiver registered by
        // an open screen reacts to it.
        new NetworkChangeReceiver().onReceive(app, connectivity(connected));
    }

    private void launchAfterOldApp(String token) {
        // Writes an install id and an auth token into the lannelor_prefs file before the launch,
        // so the launch finds them already stored.
        app.getSharedPreferences("lannelor_prefs", 0).edit()
                .putString("application_uuid", "old-install").putString("auth_token", token).commit();
        launch();
    }

    private static JsonObject get(String path) throws Exception {
        // Calls the API over HTTP as an outside client and parses the response body as a JSON
        // object.
        return JsonParser.parseString(new String(new URL(StandInApi.BASE_URL + path).openStream().readAllBytes())).getAsJsonObject();
    }

    /** The rows of the current list, in order */
    private List<View> rows() {
        RecyclerView list = phone.current().findViewById(R.id.list_view);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each position is scrolled to and laid out before its holder is requested, because
            // findViewHolderForAdapterPosition returns null for a row that is not bound on screen.
            list.scrollToPosition(i);
            phone.runUntilIdle();
            rows.add(list.findViewHolderForAdapterPosition(i).itemView);
        }
        return rows;
    }

    private List<String> titles() {
        // The first text in a row is taken as its title.
        return rows().stream().map(row -> Phone.texts(row).get(0)).collect(Collectors.toList());
    }

    private Activity open(String title) {
        // indexOf returns -1 for a title that is not there, which makes get throw instead of
        // tapping the wrong row.
        return tap(rows().get(titles().indexOf(title)));
    }

    private Activity tap(View view) {
        view.performClick();
        phone.runUntilIdle();
        return phone.current();
    }

    private void drawer(int item) {
        ((NavigationView) phone.current().findViewById(R.id.drawer_navigation)).getMenu().performIdentifierAction(item, 0);
        phone.runUntilIdle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertButtonAndFab(Activity detail, String button, int icon) {
        assertEquals(button, text(detail, R.id.action_button));
        FloatingActionButton fab = detail.findViewById(R.id.fab);
        assertEquals(View.VISIBLE, fab.getVisibility());
        // Comparing constant states checks that the fab shows the same drawable resource as icon,
        // because separate getDrawable calls return different objects.
        assertSame(detail.getResources().getDrawable(icon).getConstantState(), fab.getDrawable().getConstantState());
    }

    @Test
    public void firstLaunchLoadsShowsReadyOpensTheLibraryAndIsNotRepeated() {
        // Activities are recorded as they are created, so a screen the app has already left can
        // still be read.
        List<Activity> created = new ArrayList<>();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { created.add(a); }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
        launch();

        assertEquals(CHAIN, servicesRun());
        // The load screen, left behind, says the library is ready
        assertEquals(Arrays.asList("Thank you for waiting", "Your library is ready.", "Get started"), Phone.texts(created.get(1)));
        assertTrue(phone.current() instanceof BrowseActivity);
        assertTrue(drawerOpen(phone.current()));
        // The flag defaults to true when it is missing, so this assertion fails unless the load
        // wrote false.
        assertFalse(LannelorApplication.instance().getSettings().getBoolean("run_startup_load", true));

        // A second launch adds no services to the record and does not open the drawer.
        launch();
        assertEquals(CHAIN, servicesRun());
        assertFalse(drawerOpen(phone.current()));
    }

    @Test
    public void offlineScreenStaysWhileOfflineAndAConnectivityBroadcastStartsTheLoad() {
        networkWas(false);
        launch();
        Activity load = phone.current();
        List<String> offline = Phone.texts(load);
        // Text positions 0 and 2 are the heading and the retry label; position 1 is not checked.
        assertEquals(Arrays.asList("No network connection", "Retry"), Arrays.asList(offline.get(0), offline.get(2)));

        // Retrying while still offline and then broadcasting that the phone is offline both leave
        // the screen unchanged and start no service.
        tap(load.findViewById(android.R.id.button1));
        app.sendBroadcast(connectivity(false));
        phone.runUntilIdle();
        assertEquals(offline, Phone.texts(load));
        assertTrue(servicesRun().isEmpty());

        app.sendBroadcast(connectivity(true));
        phone.runUntilIdle();
        assertEquals(CHAIN, servicesRun());
        assertTrue(phone.current() instanceof BrowseActivity);
    }

    @Test
    public void aLoadThatEndsInTheBackgroundWaitsForTheUserToComeBack() {
        networkWas(false);
        launch();
        Activity load = phone.current();
        networkWas(true);
        // Retry is clicked without waiting, and the app goes home before the queued work runs, so
        // the load finishes while its screen is in the background.
        load.findViewById(android.R.id.button1).performClick();
        phone.home();
        phone.runUntilIdle();
        assertEquals(CHAIN, servicesRun());
        // The load screen stays current and shows its ready message instead of moving on to the
        // library.
        assertSame(load, phone.current());
        assertEquals(Arrays.asList("Thank you for waiting", "Your library is ready.", "Get started"), Phone.texts(load));

        // back in the app, a connectivity change does not load again
        phone.returnToApp();
        app.sendBroadcast(connectivity(true));
        phone.runUntilIdle();
        assertEquals(CHAIN, servicesRun());
        assertTrue(phone.current() instanceof BrowseActivity);
    }

    @Test
    public void categorizedProductsUrlSeparatesItsRelationFilters() {
        // Both parameters carry comma-separated lists that are compared as sets, so their order
        // does not matter but each entry must appear on its own.
        Uri url = Uri.parse(LannelorAPIUtils.getProductsCategorizedEndpoint(0, 10, 7));
        assertEquals(Set.of("asset:application", "REVERSE_asset:assetgroup"),
                Set.of(url.getQueryParameter("relationtypes").split(",")));
        assertEquals(Set.of("asset:clinicalteacher", "REVERSE_asset:7"),
                Set.of(url.getQueryParameter("relationfilters").split(",")));
    }

    @Test
    public void retryStartsTheLoadOnceTheNetworkIsBack() {
        networkWas(false);
        launch();
        networkWas(true);
        // Once the network is back, retry starts the full load and moves on to the library.
        tap(phone.current().findViewById(android.R.id.button1));
        assertEquals(CHAIN, servicesRun());
        assertTrue(phone.current() instanceof BrowseActivity);
    }

    @Test
    public void oldSignInIsRenewedBeforeTheProductSync() throws Exception {
        // The old app signed the reader in and redeemed a voucher with that token
        String token = get("/auth/AuthenticateUser?userId=reader&password=secret1").get("authToken").getAsString();
        get("/content/voucher/redeem/FREEBOOK?authToken=" + token);
        // The token and install id are stored before the launch. The launch must then renew the
        // token and sync the voucher's entitlement for user 1.
        launchAfterOldApp(token);

        AuthCredentials user = AccountUtils.getAuthCredentials();
        assertTrue(user.isAuthenticated());
        // A renewed token differs from the one that was stored.
        assertNotEquals(token, user.getAuthToken());
        try (Cursor c = app.getContentResolver().query(LannelorContract.Entitlements.buildEntitlementsUri(),
                new String[]{"PRODUCT_NAME"}, "USER_ID = 1", null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("clinical-pharmacology-notes", c.getString(0));
        }
        // Signed in, the drawer's account box leads nowhere
        Activity browse = phone.current();
        // The tap leaves the same activity current.
        assertSame(browse, tap(browse.findViewById(R.id.chosen_account_view)));
    }

    @Test
    public void refusedOldTokenSignsOutAndTheLoadGoesOn() {
        // A token the API refuses leaves the user signed out with no user id, but the launch still
        // reaches the library.
        launchAfterOldApp("expired");
        assertFalse(AccountUtils.getAuthCredentials().isAuthenticated());
        assertFalse(LannelorApplication.instance().getSettings().contains("user_id"));
        assertTrue(phone.current() instanceof BrowseActivity);
    }

    @Test
    public void libraryListsNewestFirstWithAuthorsPriceAndCover() throws Exception {
        library();
        // The whole order is asserted, so a change in the sort or in the catalogue's data fails
        // this test.
        assertEquals(Arrays.asList("Heart Sounds", "Clinical Pharmacology Notes", "Ward Rounds Handbook",
                "Reading the ECG", "Bedside Basics", "Dose Calculator"), titles());
        View first = rows().get(0);
        assertEquals(Arrays.asList("Heart Sounds", "A. Mokoena", "Free"), Phone.texts(first));
        assertEquals(Arrays.asList("Clinical Pharmacology Notes", "S. Dlamini, R. Patel", "4.99"), Phone.texts(rows().get(1)));

        // The cover is compared by its top-left pixel with the same PNG decoded directly, which
        // works because of native graphics mode.
        byte[] png = Files.readAllBytes(new File("stubs/api/data/files/cover-heart-sounds.png").toPath());
        ImageView cover = first.findViewById(R.id.product_list_item_image);
        assertEquals(BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(0, 0),
                ((BitmapDrawable) cover.getDrawable()).getBitmap().getPixel(0, 0));
    }

    @Test
    public void pullToRefreshSyncsOnlyAfterTheIntervalAndStopsOnTheSyncBroadcast() {
        library();
        BrowseActivity browse = (BrowseActivity) phone.current();
        ProductListFragment tab = (ProductListFragment) browse.getSupportFragmentManager().findFragmentById(R.id.browse_content);
        SwipeRefreshLayout spinner = browse.findViewById(R.id.swipe_refresh_layout);
        // The spinner is switched on by hand because onRefresh is called directly. A refresh
        // within the interval since the last sync turns it off and starts nothing, so the service
        // record is still the first load's CHAIN.
        spinner.setRefreshing(true);
        tab.onRefresh();
        phone.runUntilIdle();
        assertFalse(spinner.isRefreshing());
        assertEquals(CHAIN, servicesRun());

        // A minute and more later
        LannelorApplication.instance().getPreferences().edit()
                .putLong("last_time_full_data_sync", System.currentTimeMillis() - 61_000).commit();
        // With the last sync set 61 seconds back, past the one-minute interval, the spinner stays
        // on until the sync finishes, and the sync service is recorded as the fourth start, at
        // index 3.
        spinner.setRefreshing(true);
        tab.onRefresh();
        assertTrue(spinner.isRefreshing());
        phone.runUntilIdle();
        assertFalse(spinner.isRefreshing());
        assertEquals("LannelorApiSyncService", servicesRun().get(3));
    }

    @Test
    public void readingListLeavesOutItemsNotDownloaded() {
        library();
        tap(open("Reading the ECG").findViewById(R.id.action_button));
        phone.pressBack();
        // Downloads are made to fail before Heart Sounds is added, so only the first product is
        // downloaded and the reading list shows it alone.
        phone.failDownloads(true);
        tap(open("Heart Sounds").findViewById(R.id.action_button));
        phone.pressBack();
        drawer(R.id.drawer_reading_item);
        assertEquals(Arrays.asList("Reading the ECG"), titles());
    }

    @Test
    public void detailShowsTheProductWithTheButtonAndFabOfItsState() {
        library();
        Activity detail = open("Clinical Pharmacology Notes");
        // The size on the download button is the length of the local EPUB file, formatted with the
        // same Formatter call as the screen uses.
        long size = new File("stubs/api/data/files/clinical-pharmacology.epub").length();
        assertEquals(Arrays.asList("Clinical Pharmacology Notes", "Lannelor Sample Press", "4.99",
                "Download (" + Formatter.formatShortFileSize(app, size) + ")", "Buy",
                "Absorption and elimination. Paid: bought in the app or granted by a voucher."), Phone.texts(detail));
        assertButtonAndFab(detail, "Buy", R.drawable.ic_action_cart_light);
        phone.pressBack();

        detail = open("Reading the ECG");
        assertEquals("Free", text(detail, R.id.price));
        assertButtonAndFab(detail, "Add to library", R.drawable.ic_action_download_light);
        // On a free product, tapping the fab adds it, after which both the button and the fab
        // change to Open.
        assertButtonAndFab(tap(detail.findViewById(R.id.fab)), "Open", R.drawable.ic_action_open_doc);
        phone.pressBack();

        // A product the API describes not at all
        ContentValues none = new ContentValues();
        // With the stored description set to null, the detail's summary falls back to the
        // DESCRIPTION string resource.
        none.putNull(LannelorContract.Products.PRODUCT_DESC);
        app.getContentResolver().update(LannelorContract.Products.buildProductUri(106), none, null, null);
        assertEquals(app.getString(R.string.DESCRIPTION), text(open("Dose Calculator"), R.id.summary));
    }


    @Test
    public void drawerSwitchesTabsAndOpensItsScreens() {
        library();
        Menu menu = ((NavigationView) phone.current().findViewById(R.id.drawer_navigation)).getMenu();
        // While signed out, the drawer shows sign in, hides the voucher item, and the profile name
        // reads Not signed in.
        assertTrue(menu.findItem(R.id.drawer_sign_in_item).isVisible() && !menu.findItem(R.id.drawer_voucher_item).isVisible());
        assertEquals("Not signed in", text(phone.current(), R.id.profile_name_text));
        drawer(R.id.drawer_reading_item);
        // Each tab sets the activity title, which is how the current tab is checked.
        assertEquals("Reading list", phone.current().getTitle());
        drawer(R.id.drawer_library_item);
        assertEquals("Library", phone.current().getTitle());
        // While signed out, the account box leads to the splash screen, and so does the sign-in
        // item.
        assertSame(SplashActivity.class, tap(phone.current().findViewById(R.id.chosen_account_view)).getClass());
        phone.pressBack();
        drawer(R.id.drawer_sign_in_item);
        assertSame(SplashActivity.class, phone.current().getClass());
    }
}
