/*
 * Runs the first-launch data load behind a splash screen as a chain of steps. The chain starts
 * with an optional renewal of a login token kept in the old preferences, then runs a product sync
 * service, a price sync service and, while the upgrade setting is set, an upgrade service. Each
 * service reports back by a local broadcast, and the matching receiver starts the next step, so
 * the order lives in the receivers rather than in one method. The flags dataLoading and
 * dataComplete keep the load from starting twice and decide what the single button does. When the
 * last step ends, settings are stored, the ready screen shows, and a delayed task opens the browse
 * screen unless the button is pressed first.
 */
package za.co.lannelor.ui;

import android.arch.lifecycle.Lifecycle;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.squareup.picasso.Picasso;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.receiver.NetworkChangeReceiver;
import za.co.lannelor.services.PurchaseSyncService;
import za.co.lannelor.services.LannelorApiSyncService;
import za.co.lannelor.services.UpgradeService;
import za.co.lannelor.util.AccountUtils;
import za.co.lannelor.util.JsonResponse;
import za.co.lannelor.util.LogUtils;
import za.co.lannelor.util.LannelorAPIUtils;

public class StartupLoadActivity extends AppCompatActivity {

    public static final String TAG = LogUtils.makeLogTag(StartupLoadActivity.class);

    @Bind(android.R.id.text1) TextView text1;
    @Bind(android.R.id.text2) TextView text2;
    @Bind(android.R.id.button1) Button button1;
    @Bind(android.R.id.progress) ProgressBar progressBar;
    @Bind(R.id.splash_logo) ImageView splashLogo;

    /**
     * Set by tryExecuteDataLoad once the network check passes and cleared in onLastTaskComplete;
     * retry and the network receiver start nothing while it is true.
     */
    private boolean dataLoading = false;
    /**
     * True once the last step has ended; it turns the button from retry into continue and stops
     * the network receiver from starting the load again.
     */
    private boolean dataComplete = false;
    /**
     * Both stay null until onLastTaskComplete; onResume, onPause and onBrowse treat a non-null
     * handler as the sign that the auto-continue is armed.
     */
    @Nullable private Handler handler;
    @Nullable private Runnable runnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_first_time_load);
        // Binding has to come before Picasso and tryExecuteDataLoad, because both use the bound
        // views.
        ButterKnife.bind(this);

        Picasso.with(this).load(R.drawable.splash_logo).into(splashLogo);

        // These receivers drive the chain of steps. They stay registered until onDestroy, so a step
        // that ends while this screen is in the background still moves the chain on.
        LocalBroadcastManager.getInstance(this).registerReceiver(priceSyncServiceReceiver, new IntentFilter(PurchaseSyncService.SYNC_PRICES_COMPLETE));
        LocalBroadcastManager.getInstance(this).registerReceiver(dataSyncServiceReceiver, new IntentFilter(LannelorApiSyncService.SYNC_API_COMPLETE));
        LocalBroadcastManager.getInstance(this).registerReceiver(dataUpgradeServiceReceiver, new IntentFilter(UpgradeService.SYNC_UPGRADE_COMPLETE));

        // Sync data (try login with old credentials, then sync application products)
        tryExecuteDataLoad();
    }

    @UiThread
    private void tryExecuteDataLoad() {
        // With no network the error screen shows and dataLoading stays false, so the retry button
        // or a later connectivity broadcast can still start the load.
        if (!LannelorApplication.instance().isNetworkAvailable()) {
            showNetworkErrorUi();
        } else {
            // start execution
            dataLoading = true;
            showInProgressUi();
            startDataSync();
        }
    }

    @UiThread
    protected void retry() {
        if (!dataLoading) {
            tryExecuteDataLoad();
        }
    }

    @UiThread
    private void onLastTaskComplete() {
        dataComplete = true;
        dataLoading = false;

        // no need to run this again
        SharedPreferences settings = LannelorApplication.instance().getSettings();
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(LannelorApplication.SETTING_KEY_RUN_STARTUP_LOAD, false);
        editor.putBoolean(LannelorApplication.SETTING_KEY_REQUIRES_UPGRADE_FROM_OLD_APP, false);
        editor.apply();

        showReadyUi();

        handler = new Handler();
        runnable = new Runnable() {
            public void run() {
                completeLoadUp();
            }
        };
        // Continues on its own after 2500 ms unless the button is pressed first. In the background
        // it waits: onResume posts it then.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            handler.postDelayed(runnable, 2500);
        }
    }

    @UiThread
    protected void startDataSync() {
        LannelorApplication application = LannelorApplication.instance();

        // A missing key reads as true, so a first start with no stored setting takes the upgrade
        // path and looks for the old preferences.
        if (application.getSettings().getBoolean(LannelorApplication.SETTING_KEY_REQUIRES_UPGRADE_FROM_OLD_APP, true)) {

            // get old settings
            SharedPreferences oldSettings = application.getSharedPreferences("lannelor_prefs", Context.MODE_PRIVATE);

            // Only a stored installation id counts as the old preferences being present; without
            // it no token is read and the chain goes straight to product sync.
            if (oldSettings.contains("application_uuid")) {
                String oldAuthToken = oldSettings.getString("auth_token", "");
                String oldUUID = oldSettings.getString("application_uuid", "");

                // Empty values are skipped, so only a non-empty old installation id is handed to
                // the application.
                if (!TextUtils.isEmpty(oldUUID)) {
                    application.setApplicationInstallationUUID(oldUUID);
                }

                if (!TextUtils.isEmpty(oldAuthToken)) {

                    // Both the result and the cancel callbacks go on to product sync, so a refused
                    // or failed renewal does not stop the chain; the returned credentials are not
                    // checked here.
                    RenewAuthTokenTask renewAuthTokenTask = new RenewAuthTokenTask(oldAuthToken) {
                        @Override
                        protected void onPostExecute(AuthCredentials user) {
                            startProductDataSync();
                        }

                        @Override
                        protected void onCancelled() {
                            startProductDataSync();
                        }
                    };

                    // execute runs doInBackground off the main thread, and the callbacks come back
                    // on the main thread, which matches the @UiThread on startProductDataSync.
                    renewAuthTokenTask.execute();

                } else {
                    startProductDataSync();
                }
            } else {
                startProductDataSync();
            }
        } else {
            startProductDataSync();
        }
    }

    @UiThread
    protected void startProductDataSync() {
        // Products, entitlements and downloads sync in one service call with no notification; the
        // service's completion broadcast reaches dataSyncServiceReceiver, which starts the price
        // sync.
        Intent syncIntent = new Intent(this, LannelorApiSyncService.class);
        syncIntent.putExtra(LannelorApiSyncService.FLAG_SYNC_PRODUCTS, true);
        syncIntent.putExtra(LannelorApiSyncService.FLAG_SYNC_ENTITLEMENTS, true);
        syncIntent.putExtra(LannelorApiSyncService.FLAG_SYNC_DOWNLOADS, true);
        syncIntent.putExtra(LannelorApiSyncService.FLAG_SHOW_NOTIFICATION, false);
        startService(syncIntent);
    }

    @UiThread
    protected void startPriceDataSync() {
        Intent syncIntent = new Intent(this, PurchaseSyncService.class);
        syncIntent.putExtra(PurchaseSyncService.FLAG_SYNC_PRICES, true);
        startService(syncIntent);
    }

    @UiThread
    protected void startUpgradeDataSync() {
        Intent syncIntent = new Intent(this, UpgradeService.class);
        startService(syncIntent);
    }

    /**
     * Registered only between onResume and onPause. On a connectivity change it starts the load if
     * none is running or done; tryExecuteDataLoad still checks the network, so a change that
     * leaves it down shows the network error again.
     */
    private BroadcastReceiver networkChangeReceiver = new NetworkChangeReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
            // try execute if not already running or done
            if (!dataLoading && !dataComplete) {
                showInProgressUi();
                tryExecuteDataLoad();
            }
        }
    };

    private BroadcastReceiver dataSyncServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startPriceDataSync();
        }
    };

    private BroadcastReceiver priceSyncServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // check if we need to also upgrade data after app update...
            if (LannelorApplication.instance().getSettings().getBoolean(LannelorApplication.SETTING_KEY_REQUIRES_UPGRADE_FROM_OLD_APP, true)) {
                // run the upgrade service
                showUpgradeProgressUi();
                startUpgradeDataSync();
            } else {
                onLastTaskComplete();
            }
        }
    };

    private BroadcastReceiver dataUpgradeServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onLastTaskComplete();
        }
    };


    @Override
    protected void onResume() {
        super.onResume();

        // Unlike the local sync receivers, this one is tied to the visible period, so connectivity
        // changes are only acted on while the screen is shown.
        registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // The auto-continue that onPause held back starts again.
        if (handler != null) {
            // handler is non-null only after the last step has ended, so nothing is posted before
            // that. Example: the load finishes while the screen is paused, onLastTaskComplete
            // skips posting, and this resume posts the 2500 ms continue.
            handler.postDelayed(runnable, 2500);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver(networkChangeReceiver);

        // Leaving the screen holds back the auto-continue, so the library does not open behind
        // whatever the user went to.
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // After this a sync service's completion broadcast reaches no receiver of this screen, so
        // the chain does not go on for a destroyed screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(priceSyncServiceReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dataSyncServiceReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dataUpgradeServiceReceiver);
    }


    @OnClick(android.R.id.button1)
    public void onBrowse(Button btn) {
        // continue if loading is complete, otherwise retry
        if (dataComplete) {
            // The pending auto-continue is removed first so the handler does not call
            // completeLoadUp a second time and start the browse screen twice.
            if (handler != null) {
                handler.removeCallbacks(runnable);
            }
            completeLoadUp();
        } else {
            retry();
        }
    }

    private void completeLoadUp() {
        // start activity to show drawers / books
        Intent loadUpActivity = new Intent(this, BrowseActivity.class);
        // Passes FLAG_SHOW_DRAWER_LOAD as true to the browse screen; finish removes this screen so
        // Back does not return to it.
        loadUpActivity.putExtra(BrowseActivity.FLAG_SHOW_DRAWER_LOAD, true);
        startActivity(loadUpActivity);
        finish();
    }

    @UiThread
    private void showLoadErrorUi() {
        text1.setText(R.string.first_time_load_error);
        text2.setText(R.string.first_time_load_error_summary);
        progressBar.setVisibility(View.GONE);
        button1.setText(R.string.retry);
        button1.setVisibility(View.VISIBLE);
    }

    @UiThread
    private void showNetworkErrorUi() {
        text1.setText(R.string.first_time_no_network_error);
        text2.setText(R.string.first_time_load_error_summary);
        progressBar.setVisibility(View.GONE);
        button1.setText(R.string.retry);
        button1.setVisibility(View.VISIBLE);
    }

    @UiThread
    private void showInProgressUi() {
        // Both progress screens share this heading with the app title filled into the string; only
        // the second line differs between load and upgrade.
        text1.setText(getString(R.string.welcome_to_reader, getString(R.string.APP_TITLE)));
        text2.setText(R.string.please_wait_for_load);
        progressBar.setVisibility(View.VISIBLE);
        button1.setVisibility(View.GONE);
    }

    @UiThread
    private void showUpgradeProgressUi() {
        text1.setText(getString(R.string.welcome_to_reader, getString(R.string.APP_TITLE)));
        text2.setText(R.string.please_wait_for_upgrade);
        progressBar.setVisibility(View.VISIBLE);
        button1.setVisibility(View.GONE);
    }

    @UiThread
    private void showReadyUi() {
        text1.setText(R.string.first_time_load_success_thanks_summary);
        text2.setText(R.string.first_time_load_success_summary);
        progressBar.setVisibility(View.GONE);
        button1.setText(R.string.first_time_load_get_started);
        button1.setVisibility(View.VISIBLE);
    }

    /**
     * Abstract so each caller supplies onPostExecute and onCancelled and decides how the chain
     * goes on; the token comes from the constructor, and the execute arguments are not read.
     */
    abstract class RenewAuthTokenTask extends AsyncTask<String, Void, AuthCredentials> {

        private final String authToken;

        public RenewAuthTokenTask(String authToken) {
            this.authToken = authToken;
        }
        /* (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected AuthCredentials doInBackground(String... urls) {

            LannelorApplication application = LannelorApplication.instance();

            /*
            /   Default to not authenticated
             */
            AuthCredentials authCredentials = new AuthCredentials();
            // Starts as an unauthenticated user with id 0; getUserFromAuthResponse updates this
            // object from the response, and the authenticated flag it leaves decides between
            // saving the user and closing the session.
            authCredentials.setAuthenticated(false);
            authCredentials.setUserId(0);

            // The request goes to the RenewAuthToken path of the authentication endpoint with the
            // app id, installation id and old token as query parameters, each encoded by
            // appendQueryParameter.
            Uri.Builder builtUri = Uri.parse(LannelorAPIUtils.getAuthenticationApiEndpoint())
                    .buildUpon()
                    .appendPath("RenewAuthToken")
                    .appendQueryParameter("appId", application.getApplicationId())
                    .appendQueryParameter("uuid", application.getApplicationInstallationUUID())
                    .appendQueryParameter("authToken", authToken);
            JsonResponse json = LannelorAPIUtils.getJSON(builtUri.toString());

            LannelorAPIUtils.getUserFromAuthResponse(authCredentials, json);

            if (authCredentials.isAuthenticated()) {
                // Saving the credentials and starting the session both happen here on the
                // background thread, before onPostExecute runs on the main thread.
                AccountUtils.saveUserWithCredentials(getApplicationContext(), authCredentials);
                application.startUserSession(authCredentials);
            } else {
                application.closeUserSession();
            }

            return authCredentials;
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected abstract void onPostExecute(AuthCredentials user);


        /* (non-Javadoc)
         * @see android.os.AsyncTask#onCancelled()
         */
        @Override
        protected abstract void onCancelled();
    }
}
