/*
 * Builds the settings screen from preference XML resources and wires its clickable entries. The
 * account section is added only for an authenticated user, so the sign-out and restore-purchases
 * entries may be absent, and their lookups are null-checked. Restoring purchases is a chain of
 * three steps. A click disables the entry and starts PurchaseSyncService. Its completion broadcast
 * makes purchaseSyncServiceReceiver start LannelorApiSyncService, and that service's completion
 * broadcast makes dataSyncServiceReceiver re-enable the entry. Both receivers listen only between
 * onResume and onPause.
 */
package za.co.lannelor.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorMainActivity;
import za.co.lannelor.services.PurchaseSyncService;
import za.co.lannelor.services.LannelorApiSyncService;
import za.co.lannelor.util.AccountUtils;

public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences defined only in account_settings are missing for a signed-out user, so
        // findPreference can return null for them below.
        if (AccountUtils.getAuthCredentials().isAuthenticated()) {
            addPreferencesFromResource(R.xml.account_settings);
        }

        // Resources are appended in call order, which sets the order of sections on screen:
        // account, store, then general.
        addPreferencesFromResource(R.xml.store_settings);
        addPreferencesFromResource(R.xml.general_settings);

        Preference prefMngAccount = findPreference(getString(R.string.pref_account_manage_key));
        // The manage-account entry stays visible but is disabled whenever the
        // ACCOUNT_MANAGEMENT_URL string resource is empty.
        if (prefMngAccount != null && TextUtils.isEmpty(getString(R.string.ACCOUNT_MANAGEMENT_URL))) {
            prefMngAccount.setEnabled(false);
        }

        Preference prefSignOut = findPreference(getString(R.string.pref_sign_out_key));
        if (prefSignOut != null) {
            prefSignOut.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // The dialog belongs to the hosting activity, which the sign-out button below
                    // also finishes.
                    Dialog alert = new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.sign_out_dialog_title))
                            .setMessage(getString(R.string.sign_out_dialog_confirm))
                            .setNegativeButton(R.string.sign_out_dialog_btn_cancel, new DialogInterface.OnClickListener() {
                                // Cancelling only closes the dialog and leaves the session open.
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    //do nothing
                                }
                            })
                            .setNeutralButton(R.string.sign_out_dialog_btn_sign_out, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    // log the user out.
                                    LannelorApplication.instance().closeUserSession();

                                    // Take the user back to the main activity
                                    Intent intent = new Intent(getActivity(), LannelorMainActivity.class);
                                    // The main activity is told to show its startup load again
                                    // once the session is closed.
                                    intent.putExtra(LannelorMainActivity.FLAG_SHOW_STARTUP_LOAD, true);
                                    // NEW_TASK with CLEAR_TASK drops every activity in the task,
                                    // so Back cannot return to the settings of the signed-out
                                    // user.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    getActivity().startActivity(intent);
                                    getActivity().finish();
                                }
                            })
                            .create();
                    alert.show();

                    // Returning false reports the click as unhandled, so the preference's default
                    // click handling still runs after the dialog is shown.
                    return false;
                }
            });
        }

        final Preference prefSyncPurchases = findPreference(getString(R.string.pref_restore_purchases_key));
        if (prefSyncPurchases != null) {
            prefSyncPurchases.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // The entry stays disabled until dataSyncServiceReceiver re-enables it at the
                    // end of the chain, so a second restore cannot start while one is running.
                    prefSyncPurchases.setEnabled(false);

                    Toast toast = Toast.makeText(getActivity(), getString(R.string.pref_restoring_purchases), Toast.LENGTH_LONG);
                    toast.show();

                    Intent syncIntent = new Intent(getActivity(), PurchaseSyncService.class);
                    // The restore flag makes PurchaseSyncService restore purchases; its
                    // RESTORE_PURCHASES_COMPLETE broadcast continues the chain.
                    syncIntent.putExtra(PurchaseSyncService.FLAG_RESTORE_PURCHASES, true);
                    getActivity().startService(syncIntent);

                    return false;
                }
            });
        }

        final Preference prefAppVersion = findPreference(getString(R.string.pref_app_version_key));
        // The app version becomes the entry's summary text.
        prefAppVersion.setSummary(LannelorApplication.instance().getApplicationVersion());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each registration here is paired with an unregistration in onPause. Broadcasts sent
        // while the fragment is paused do not reach it.
        LocalBroadcastManager.getInstance(this.getActivity())
                .registerReceiver(purchaseSyncServiceReceiver, new IntentFilter(PurchaseSyncService.RESTORE_PURCHASES_COMPLETE));

        LocalBroadcastManager.getInstance(this.getActivity())
                .registerReceiver(dataSyncServiceReceiver, new IntentFilter(LannelorApiSyncService.SYNC_API_COMPLETE));
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(purchaseSyncServiceReceiver);
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(dataSyncServiceReceiver);
    }


    /**
     * This is the second step of the restore chain: restored purchases are pushed to the API by
     * LannelorApiSyncService.
     */
    private BroadcastReceiver purchaseSyncServiceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Restore any purchases to the store on the API.
            Intent syncIntent = new Intent(getActivity(), LannelorApiSyncService.class);
            // With these three flags, LannelorApiSyncService syncs entitlements and the orphaned
            // user, and shows a notification.
            syncIntent.putExtra(LannelorApiSyncService.FLAG_SYNC_ENTITLEMENTS, true);
            syncIntent.putExtra(LannelorApiSyncService.FLAG_SYNC_ORPHANED_USER, true);
            syncIntent.putExtra(LannelorApiSyncService.FLAG_SHOW_NOTIFICATION, true);
            getActivity().startService(syncIntent);
        }
    };

    /**
     * This is the last step of the restore chain, run on SYNC_API_COMPLETE: the entry becomes
     * clickable again and a short toast says the restore is done.
     */
    private BroadcastReceiver dataSyncServiceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The entry is looked up again here rather than captured, because this receiver is a
            // field and exists before onCreate has found it.
            Preference prefSyncPurchases = findPreference(getString(R.string.pref_restore_purchases_key));
            if (prefSyncPurchases != null) prefSyncPurchases.setEnabled(true);

            Toast toast = Toast.makeText(getActivity(), getString(R.string.pref_restore_purchases_done), Toast.LENGTH_SHORT);
            toast.show();
        }
    };
}
