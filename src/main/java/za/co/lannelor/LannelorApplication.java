/*
 * Holds process-wide state: a static singleton set in onCreate, a reader mode and type parsed from
 * build flavour strings, one application-wide settings file, and the current user's credentials
 * with a preferences file per user. onCreate seeds default values, opens the settings file, then
 * restores the remembered session. Every session change goes through startUserSession or
 * closeUserSession, which write the user id and token to settings and then call updateUserState.
 * The getters return fields that are only filled once onCreate has run.
 */
package za.co.lannelor;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.File;
import java.util.UUID;

import za.co.lannelor.domain.ApplicationChecksum;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.util.AccountUtils;
import za.co.lannelor.util.LicenceKeyUtil;

public class LannelorApplication extends Application {
    public static final String SETTINGS_KEY_USER = "za.co.lannelor.clinicalteacher.preferences.%1$d";
    public static final String SETTINGS_KEY_APPLICATION = "za.co.lannelor.clinicalteacher.settings.application";
    public static final String SETTING_KEY_APP_VERSION = "app_version";
    public static final String SETTING_KEY_USER_ID = "user_id";
    public static final String SETTING_KEY_AUTH_TOKEN = "auth_token";
    public static final String SETTING_KEY_APPLICATION_UUID = "application_uuid";
    public static final String SETTING_KEY_REQUIRES_UPGRADE_FROM_OLD_APP = "requires_upgraded_from_old_app";
    public static final String SETTING_KEY_RUN_STARTUP_LOAD = "run_startup_load";

    public static final String EXTERNAL_FILE_TYPE_DOWNLOADS = Environment.DIRECTORY_DOWNLOADS;

    public static final String PREF_KEY_LAST_TIME_FULL_DATA_SYNC = "last_time_full_data_sync";

    public static final String PREF_KEY_SHOW_AVAILABLE_DOWNLOADS = "show_available_downloads";

    /**
     * Assigned in onCreate, so instance() returns null until the Application has been created.
     */
    private static LannelorApplication sInstance;
    private SharedPreferences settings;
    private SharedPreferences preferences;
    private String applicationVersion;
    private String applicationId;
    private READER_MODE readerMode;
    private READER_TYPE readerType;
    /**
     * Starts true and changes only through setNetworkEnabled; isNetworkAvailable reports this
     * flag, not a live connectivity check.
     */
    private boolean networkEnabled = true;
    /**
     * Replaced during onCreate by startRememberedUserSession, so it is never left as this initial
     * empty object after startup.
     */
    @NonNull
    private AuthCredentials authCredentials = new AuthCredentials();
    private ApplicationChecksum applicationChecksum;

    public boolean forcedSignIn = false;


    public static LannelorApplication instance() {
        return sInstance;
    }

    public enum READER_MODE {READER, STORE}

    public enum READER_TYPE {NEWSTAND, BOOK, APP}

    @Override
    public void onCreate() {
        super.onCreate();

        sInstance = this;

        applicationVersion = BuildConfig.VERSION_NAME;
        applicationId = getString(R.string.APP_ID);

        forcedSignIn = getResources().getBoolean(R.bool.FORCED_SIGN_IN);
        // valueOf needs an exact constant name, so "store" becomes "STORE" and maps to
        // READER_MODE.STORE; "newstand" maps to NEWSTAND the same way. Any other string throws
        // IllegalArgumentException at startup.
        readerMode = READER_MODE.valueOf(BuildConfig.FLAVOR_storetype.toUpperCase());
        readerType = READER_TYPE.valueOf(BuildConfig.FLAVOR_resources.toUpperCase());

        // Both XML resources load into the same settings file. With readAgain set to true they are
        // re-read on every launch, but values already stored are kept. This must run before
        // settings is read.
        PreferenceManager.setDefaultValues(this, SETTINGS_KEY_APPLICATION, Context.MODE_PRIVATE, R.xml.general_settings, true);
        PreferenceManager.setDefaultValues(this, SETTINGS_KEY_APPLICATION, Context.MODE_PRIVATE, R.xml.account_settings, true);

        settings = getSharedPreferences(SETTINGS_KEY_APPLICATION, Context.MODE_PRIVATE);

        // Must come after settings is assigned, because restoring the session reads from it and
        // writes back to it.
        startRememberedUserSession();
    }

    private void startRememberedUserSession() {
        // A user id of 0 means no remembered user. It is also the value written back when nobody
        // is signed in.
        int userId = settings.getInt(SETTING_KEY_USER_ID, 0);
        String authToken = settings.getString(SETTING_KEY_AUTH_TOKEN, "");
        if(userId != 0) {
            authCredentials = AccountUtils.loadPersistedUser(getApplicationContext(), userId);
            authCredentials.setAuthToken(authToken);
            // The session counts as authenticated only when a non-empty token was stored. A user
            // id with no token restores the user as signed out.
            authCredentials.setAuthenticated(!TextUtils.isEmpty(authToken));
        } else {
            authCredentials = new AuthCredentials();
            authCredentials.setAuthToken(authToken);
            // Keeps user id 0, so updateUserState still opens a preferences file, the one ending
            // in ".0", and loads a checksum for id 0.
            authCredentials.setUserId(userId);
            authCredentials.setAuthenticated(false);
        }
        // Writes the id and token back unchanged and sets preferences and applicationChecksum,
        // which have no value before this call.
        startUserSession(authCredentials);
    }

    public void startUserSession(@NonNull AuthCredentials authCredentials) {
        this.authCredentials = authCredentials;

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(SETTING_KEY_USER_ID, authCredentials.getUserId());
        editor.putString(SETTING_KEY_AUTH_TOKEN, authCredentials.getAuthToken());
        editor.apply();

        updateUserState();
    }

    public void closeUserSession() {
        // updateUserState below uses this fresh object's user id, so preferences switch away from
        // the previous user's file.
        authCredentials = new AuthCredentials();

        SharedPreferences.Editor editor = settings.edit();
        // With both keys removed, the next launch reads the defaults 0 and "" and starts signed
        // out.
        editor.remove(SETTING_KEY_USER_ID);
        editor.remove(SETTING_KEY_AUTH_TOKEN);
        editor.apply();

        updateUserState();
    }

    protected void updateUserState() {
        // Each user id gets its own preferences file, so user 42 reads
        // "za.co.lannelor.clinicalteacher.preferences.42". Every session change must pass through
        // here so that getPreferences and getApplicationChecksum follow the current user.
        preferences = getSharedPreferences(String.format(SETTINGS_KEY_USER, authCredentials.getUserId()), Context.MODE_PRIVATE);
        applicationChecksum = LicenceKeyUtil.getApplicationChecksum(this, authCredentials.getUserId());
    }

    public String getApplicationInstallationUUID() {
        String applicationInstallationUUID = getSettings().getString(SETTING_KEY_APPLICATION_UUID, null);
        // The id is created on the first call and saved, so later calls and later launches return
        // the same value until the settings file is cleared.
        if(applicationInstallationUUID == null) {
            applicationInstallationUUID = UUID.randomUUID().toString();
            setApplicationInstallationUUID(applicationInstallationUUID);
        }
        return applicationInstallationUUID;
    }

    public void setApplicationInstallationUUID(String applicationInstallationUUID) {
        SharedPreferences.Editor editor = getSettings().edit();
        editor.putString(SETTING_KEY_APPLICATION_UUID, applicationInstallationUUID);
        editor.apply();
    }

    @NonNull
    public AuthCredentials getAuthCredentials() {
        return authCredentials;
    }

    @Nullable
    public File getFilesDir(String EXTERNAL_FILE_TYPE) {
        return getExternalFilesDir(EXTERNAL_FILE_TYPE);
    }

    @NonNull
    public READER_MODE getReaderMode() {
        return readerMode;
    }

    @NonNull
    public READER_TYPE getReaderType() {
        return readerType;
    }

    @NonNull
    public SharedPreferences getSettings() {
        return settings;
    }

    @NonNull
    public SharedPreferences getPreferences() {
        return preferences;
    }

    @NonNull
    public String getApplicationVersion() {
        return applicationVersion;
    }

    @NonNull
    public String getApplicationId() {
        return applicationId;
    }

    public boolean isNetworkAvailable() {
        return networkEnabled;
    }

    public void setNetworkEnabled(boolean isEnabled) {
        networkEnabled = isEnabled;
    }

    @NonNull
    public ApplicationChecksum getApplicationChecksum() {
        return applicationChecksum;
    }

    /**
     * Goes through instance(), so it only works after onCreate has set the singleton.
     */
    public static boolean isStoreMode() {
        return instance().getReaderMode().equals(READER_MODE.STORE);
    }
}
