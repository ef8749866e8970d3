package za.co.lannelor.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.TextView;

import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.R;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.receiver.NetworkChangeReceiver;
import za.co.lannelor.services.LannelorApiSyncService;
import za.co.lannelor.services.PurchaseSyncService;
import za.co.lannelor.services.UpgradeService;
import za.co.lannelor.stubs.api.StandInApi;
import za.co.lannelor.stubs.device.Phone;
import za.co.lannelor.ui.BrowseActivity;
import za.co.lannelor.ui.StartupLoadActivity;
import za.co.lannelor.util.AccountUtils;

/**
 * The first-time load (issue 3, jobs 1, 2 and 11): the sync chain, its ready screen and the
 * library it opens; the offline load screen; an old sign-in renewed on the way.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstLoadTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Activity> created = new ArrayList<>();
    private final Phone phone = new Phone();
    private StandInApi api;

    @Before
    public void start() {
        api = StandInApi.start();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { created.add(a); }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
    }

    @After
    public void stop() {
        api.stop();
    }

    private List<String> servicesRun() {
        List<String> names = new ArrayList<>();
        for (Intent intent : phone.servicesRun()) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    private static final List<String> CHAIN = Arrays.asList(LannelorApiSyncService.class.getName(),
            PurchaseSyncService.class.getName(), UpgradeService.class.getName());

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void connectivity(boolean connected) {
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected);
        new NetworkChangeReceiver().onReceive(app, change);
    }

    private static String get(String path) throws Exception {
        try (InputStreamReader in = new InputStreamReader(new URL(StandInApi.BASE_URL + path).openStream())) {
            return JsonParser.parseReader(in).getAsJsonObject().toString();
        }
    }

    @Test
    public void firstLaunchRunsTheChainShowsReadyAndOpensTheLibraryNextLaunchGoesStraightThere() {
        phone.launch();
        phone.runUntilIdle();

        assertEquals(CHAIN, servicesRun());
        Activity load = created.get(1);
        assertTrue(load instanceof StartupLoadActivity);
        assertEquals(app.getString(R.string.first_time_load_success_thanks_summary), text(load, android.R.id.text1));
        assertEquals(app.getString(R.string.first_time_load_get_started), text(load, android.R.id.button1));
        Activity browse = phone.current();
        assertTrue("on " + browse, browse instanceof BrowseActivity);
        assertTrue(((DrawerLayout) browse.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        assertFalse(LannelorApplication.instance().getSettings().getBoolean("run_startup_load", true));

        created.clear();
        phone.launch();
        phone.runUntilIdle();
        assertEquals(2, created.size());
        assertTrue(created.get(1) instanceof BrowseActivity);
        assertFalse(((DrawerLayout) phone.current().findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        assertEquals(CHAIN, servicesRun());
    }

    @Test
    public void offlineLoadScreenOffersRetryAndLoadsOnceTheNetworkIsBack() {
        // An earlier screen's network receiver heard the phone go offline
        connectivity(false);
        phone.launch();
        phone.runUntilIdle();
        Activity load = phone.current();
        assertTrue("on " + load, load instanceof StartupLoadActivity);
        assertEquals(app.getString(R.string.first_time_no_network_error), text(load, android.R.id.text1));
        assertEquals(app.getString(R.string.retry), text(load, android.R.id.button1));

        // Retry while still offline, and a broadcast saying so: the screen stays
        load.findViewById(android.R.id.button1).performClick();
        phone.runUntilIdle();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        phone.runUntilIdle();
        assertEquals(app.getString(R.string.first_time_no_network_error), text(load, android.R.id.text1));
        assertTrue(servicesRun().isEmpty());

        // The network comes back: the load screen's own receiver starts the load
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        phone.runUntilIdle();
        assertEquals(CHAIN, servicesRun());
        assertTrue(phone.current() instanceof BrowseActivity);
    }

    @Test
    public void retryStartsTheLoadWhenTheNetworkIsBack() {
        connectivity(false);
        phone.launch();
        phone.runUntilIdle();
        connectivity(true);
        phone.current().findViewById(android.R.id.button1).performClick();
        phone.runUntilIdle();
        assertEquals(CHAIN, servicesRun());
        assertTrue(phone.current() instanceof BrowseActivity);
    }

    @Test
    public void oldSignInIsRenewedBeforeTheProductSync() throws Exception {
        // The old app signed the reader in and redeemed a voucher under that token
        String token = JsonParser.parseString(get("/auth/AuthenticateUser?userId=reader&password=secret1"))
                .getAsJsonObject().get("authToken").getAsString();
        get("/content/voucher/redeem/FREEBOOK?authToken=" + token);
        app.getSharedPreferences("lannelor_prefs", 0).edit()
                .putString("application_uuid", "old-install").putString("auth_token", token).commit();

        phone.launch();
        phone.runUntilIdle();

        AuthCredentials user = AccountUtils.getAuthCredentials();
        assertTrue(user.isAuthenticated());
        assertEquals("reader", user.getUsername());
        assertNotEquals(token, user.getAuthToken());
        assertEquals("old-install", LannelorApplication.instance().getApplicationInstallationUUID());
        // The entitlement sync ran with the renewed token
        try (Cursor c = app.getContentResolver().query(LannelorContract.Entitlements.buildEntitlementsUri(),
                new String[]{"PRODUCT_NAME"}, "USER_ID = ?", new String[]{String.valueOf(user.getUserId())}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("clinical-pharmacology-notes", c.getString(0));
        }
        assertTrue(phone.current() instanceof BrowseActivity);
    }

    @Test
    public void refusedOldTokenSignsOutAndTheLoadGoesOn() {
        app.getSharedPreferences("lannelor_prefs", 0).edit()
                .putString("application_uuid", "old-install").putString("auth_token", "expired").commit();

        phone.launch();
        phone.runUntilIdle();

        assertFalse(AccountUtils.getAuthCredentials().isAuthenticated());
        assertFalse(LannelorApplication.instance().getSettings().contains("user_id"));
        assertEquals(CHAIN, servicesRun());
        assertTrue(phone.current() instanceof BrowseActivity);
    }
}
