/*
 * Provides shared behaviour for the app's screens. Once a subclass calls setContentView, views are
 * bound and the toolbar becomes the action bar, and onPostCreate then wires the navigation drawer
 * and the account header. Drawer menu entries are shown or hidden depending on whether
 * AccountUtils reports an authenticated user. While the screen is resumed, local broadcasts about
 * failed downloads and library changes become toasts and a connectivity receiver is registered,
 * and onPause undoes each registration. Drawer choices go through goToNavDrawerItem, and two
 * static helpers convert between an Intent and fragment arguments, carrying the data URI under the
 * "_uri" key.
 */
package za.co.lannelor.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import za.co.lannelor.R;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.domain.LibraryItem;
import za.co.lannelor.receiver.DownloadReceiver;
import za.co.lannelor.receiver.NetworkChangeReceiver;
import za.co.lannelor.services.UserLibraryFileService;
import za.co.lannelor.util.AccountUtils;
import za.co.lannelor.util.AnalyticsManager;

/**
 * An abstract activity that holds common functionality across all activities.
 */
public abstract class BaseActivity extends AppCompatActivity  {

    /**
     * Each view field below is optional: ButterKnife leaves it null when the current layout has no
     * view with that id, which is why later code checks each one before use.
     */
    @Nullable
    @Bind(R.id.appbar_layout)
    public AppBarLayout mAppBarLayout;

    /**
     * Whether this is present decides if setupNavDrawer does any work at all.
     */
    @Nullable
    @Bind(R.id.drawer_layout)
    protected DrawerLayout mDrawerLayout; //Root layout for drawer

    @Nullable
    @Bind(R.id.drawer_navigation)
    protected NavigationView mNavigationView;

    @Nullable
    @Bind(R.id.app_bar)
    protected Toolbar mAppBar;

    /**
     * Tapping this view sends a user who is not signed in to SplashActivity; see setupAccountBox.
     */
    @Nullable
    @Bind(R.id.chosen_account_view)
    protected View chosenAccountView;  //The account group layout


    /**
     * Registered with the activity's own registerReceiver rather than LocalBroadcastManager,
     * because connectivity changes are system broadcasts and not local ones.
     */
    private BroadcastReceiver networkChangeReceiver = new NetworkChangeReceiver();

    private BroadcastReceiver downloadBroadcastReceiver = new BroadcastReceiver() {
        /**
         * This method is called when the BroadcastReceiver is receiving
         * an Intent broadcast.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // The status arrives as a serialized enum extra; only DOWNLOAD_FAILED produces a
            // toast, and any other status is ignored.
            LibraryItem.STATUS downloadStatus = (LibraryItem.STATUS) intent.getSerializableExtra(DownloadReceiver.EXTRA_DOWNLOAD_STATUS);
            switch (downloadStatus) {
                case DOWNLOAD_FAILED:
                    Toast.makeText(BaseActivity.this, BaseActivity.this.getString(R.string.notification_download_failed), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * One instance is registered three times in onResume, once for each action, so it picks its
     * message from the action string.
     */
    private BroadcastReceiver libraryBroadcastReceiver = new BroadcastReceiver() {
        /**
         * This method is called when the BroadcastReceiver is receiving
         * an Intent broadcast.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case UserLibraryFileService.COMPLETE:
                    Toast.makeText(BaseActivity.this, BaseActivity.this.getString(R.string.notification_new_item_in_library), Toast.LENGTH_SHORT).show();
                    break;
                case UserLibraryFileService.DELETED:
                    Toast.makeText(BaseActivity.this, BaseActivity.this.getString(R.string.notification_removed_item_from_library), Toast.LENGTH_SHORT).show();
                    break;
                // A library error reuses the same text as a failed download.
                case UserLibraryFileService.ERROR:
                    Toast.makeText(BaseActivity.this, BaseActivity.this.getString(R.string.notification_download_failed), Toast.LENGTH_SHORT).show();
                    break;

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Initialize Analytics veriables
        AnalyticsManager.initializeAnalyticsTracker(getApplicationContext());
    }


    /**
     * Set the content view as well as initialize {@link ButterKnife}
     *
     * @param layoutResID The resource id of the view.
     */
    @Override
    public void setContentView(int layoutResID) {
        // Binding has to come after super.setContentView, because the views exist only once the
        // layout has been inflated; a subclass that calls setContentView gets binding and action
        // bar setup without further code.
        super.setContentView(layoutResID);
        ButterKnife.bind(this);
        if (mAppBar != null) {
            setSupportActionBar(mAppBar);
        }
    }

    /**
     * This runs after the subclass's onCreate has set its content, so the bound views are
     * available for drawer and account setup.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setupNavDrawer();
        setupAccountBox();
    }

    private void setupAccountBox() {
        if (chosenAccountView != null) {
            final TextView nameTextView = ButterKnife.findById(this, R.id.profile_name_text);
            final TextView emailTextView = ButterKnife.findById(this, R.id.profile_email_text);
            // The name and email are filled in only for an authenticated user; otherwise the text
            // views keep whatever the layout gives them.
            if (AccountUtils.getAuthCredentials().isAuthenticated()) {
                AuthCredentials chosenAccount = AccountUtils.getAuthCredentials();
                //TODO get profile pic and use.
                nameTextView.setText(chosenAccount.getUsername());
                emailTextView.setText(chosenAccount.getEmail());
            }
            // The click does something only when the user is not signed in; for a signed-in user
            // it has no effect.
            chosenAccountView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!AccountUtils.getAuthCredentials().isAuthenticated()) {
                        //Go to sign in screen.
                        BaseActivity.this.startActivity(new Intent(BaseActivity.this, SplashActivity.class));
                    }
                }
            });
        }
    }

    private void setupNavDrawer() {
        //if no drawer, we have no drawer work to do
        if (mDrawerLayout != null) {
            if (mNavigationView != null) {
                // Picking the item that belongs to the current screen only closes the drawer; the
                // default getSelfNavDrawerItem value of -1 matches no item, so on such screens
                // every pick navigates.
                mNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        int itemId = menuItem.getItemId();
                        if (itemId != BaseActivity.this.getSelfNavDrawerItem()) {
                            BaseActivity.this.goToNavDrawerItem(itemId);
                        }
                        BaseActivity.this.mDrawerLayout.closeDrawer(Gravity.START);
                        return true;
                    }
                });
                // The sign-in and voucher items exclude each other: exactly one is visible and
                // enabled, based on the auth state checked once here in onPostCreate.
                if (AccountUtils.getAuthCredentials().isAuthenticated()) {
                    mNavigationView.getMenu().findItem(R.id.drawer_sign_in_item).setEnabled(false).setVisible(false);
                    mNavigationView.getMenu().findItem(R.id.drawer_voucher_item).setEnabled(true).setVisible(true);
                } else {
                    mNavigationView.getMenu().findItem(R.id.drawer_voucher_item).setEnabled(false).setVisible(false);
                    mNavigationView.getMenu().findItem(R.id.drawer_sign_in_item).setEnabled(true).setVisible(true);
                }
            }
            // The toolbar's navigation icon opens the drawer, and it is set only when both the
            // drawer and the toolbar exist.
            if (mAppBar != null) {
                mAppBar.setNavigationIcon(R.drawable.ic_drawer);
                mAppBar.setNavigationOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        BaseActivity.this.mDrawerLayout.openDrawer(Gravity.START);
                    }
                });
            }
        }

    }

    protected boolean isNavDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START);
    }

    /**
     * Ids that match no case do nothing.
     */
    private void goToNavDrawerItem(int item) {
        Intent intent;

        switch (item) {
            case R.id.drawer_sign_in_item: // Sign In
                intent = new Intent(this, SplashActivity.class);
                startActivity(intent);
                break;
            case R.id.drawer_library_item: // Library
                // Inside BrowseActivity the tab switches in place; anywhere else BrowseActivity is
                // started with EXTRA_TAB and this screen finishes, so Back does not return to it.
                if (this instanceof BrowseActivity) {
                    ((BrowseActivity) this).setTab(BrowseActivity.TAB_LIBRARY);
                    if (mDrawerLayout != null) {
                        mDrawerLayout.closeDrawer(Gravity.START);
                    }
                } else {
                    intent = new Intent(this, BrowseActivity.class);
                    intent.putExtra(BrowseActivity.EXTRA_TAB, BrowseActivity.TAB_LIBRARY);
                    startActivity(intent);
                    finish();
                }
                break;

            case R.id.drawer_reading_item: // Reading List
                if (this instanceof BrowseActivity) {
                    ((BrowseActivity) this).setTab(BrowseActivity.TAB_READING);
                    if (mDrawerLayout != null) {
                        mDrawerLayout.closeDrawer(Gravity.START);
                    }
                } else {
                    intent = new Intent(this, BrowseActivity.class);
                    intent.putExtra(BrowseActivity.EXTRA_TAB, BrowseActivity.TAB_READING);
                    startActivity(intent);
                    finish();
                }
                break;
            // Downloads, voucher and settings screens open on top without finishing this one, so
            // Back returns here.
            case R.id.drawer_download_items: // Download Queue
                intent = new Intent(this, DownloadsActivity.class);
                startActivity(intent);
                break;
            case R.id.drawer_voucher_item: // Voucher
                intent = new Intent(this, RedeemVoucherActivity.class);
                startActivity(intent);

                break;
            case R.id.drawer_settings_item: // Settings
                intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the screen only when the drawer is already
        // closed.
        if (isNavDrawerOpen() && mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Subclasses return the menu id of their own drawer entry so that selecting it does not
     * relaunch the screen.
     */
    protected int getSelfNavDrawerItem() {
        return -1; // default: none
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(BaseActivity.this);
        // Local broadcasts reach only this process, and because registration spans onResume to
        // onPause, toasts appear only while a screen is in the foreground.
        manager.registerReceiver(downloadBroadcastReceiver, new IntentFilter(DownloadReceiver.DOWNLOAD_FAILED));
        //ADD COMPLETE, ERROR, & DELETE from LibService Actions
        manager.registerReceiver(libraryBroadcastReceiver, new IntentFilter(UserLibraryFileService.DELETED));
        manager.registerReceiver(libraryBroadcastReceiver, new IntentFilter(UserLibraryFileService.ERROR));
        manager.registerReceiver(libraryBroadcastReceiver, new IntentFilter(UserLibraryFileService.COMPLETE));
        // This registration must stay paired with unregisterReceiver in onPause, or the receiver
        // stays attached to the context after the activity is paused.
        registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.unregisterReceiver(downloadBroadcastReceiver);
        // A single unregister call removes libraryBroadcastReceiver from all three filters it was
        // registered with.
        manager.unregisterReceiver(libraryBroadcastReceiver);
        unregisterReceiver(networkChangeReceiver);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up arrow is treated as Back, so it also closes an open drawer
            // first.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * Create a bundle for instantiating a fragment based a {@link Intent}.
     *
     * @param intent The inbound intent to process.
     * @return An {@link Bundle} that can be passed to {@link Fragment#setArguments(Bundle)}.
     */
    public static Bundle intentToFragmentArguments(Intent intent) {
        // The result is never null; a null intent yields an empty bundle.
        Bundle arguments = new Bundle();
        if (intent == null) {
            return arguments;
        }

        final Uri data = intent.getData();
        if (data != null) {
            // The data URI is stored under "_uri" so that fragmentArgumentsToIntent can turn it
            // back into intent data; an intent with a data URI and one extra "id" gives a bundle
            // with two keys.
            arguments.putParcelable("_uri", data);
        }

        final Bundle extras = intent.getExtras();
        if (extras != null) {
            // Extras are copied after the URI, so an extra that is itself named "_uri" replaces
            // the data entry.
            arguments.putAll(intent.getExtras());
        }

        return arguments;
    }

    /**
     * Create a intent for starting activities based a Bundle.
     *
     * @param arguments The arguments from the fragment.
     * @return An {@link Intent}.
     */
    public static Intent fragmentArgumentsToIntent(Bundle arguments) {
        Intent intent = new Intent();
        if (arguments == null) {
            return intent;
        }

        final Uri data = arguments.getParcelable("_uri");
        if (data != null) {
            intent.setData(data);
        }

        // All arguments are copied first, and "_uri" is then removed, so the URI ends up only as
        // the intent's data; a bundle from intentToFragmentArguments round-trips to the same data
        // and extras.
        intent.putExtras(arguments);
        intent.removeExtra("_uri");
        return intent;
    }

}
