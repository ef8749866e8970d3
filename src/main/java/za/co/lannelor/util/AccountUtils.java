/*
 * Reads and writes the users table through the content resolver, and reads the current session
 * from the application singleton. loadPersistedUser and saveUserWithCredentials are a pair keyed
 * on USER_ID. The save queries first to choose between insert and update, and the load falls back
 * to a new object that holds only the id. hasOrphanedData counts rows with user id 0 in the
 * entitlements and user library tables. Every query here closes its cursor before the method
 * returns.
 */
package za.co.lannelor.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.provider.LannelorContract;

/**
 * The signed-in account and the users stored on this device.
 */
public abstract class AccountUtils {
    /**
     * Returns the credentials of the application's current user session.
     *
     * @return AuthCredentials the current user, the signed-out user when nobody is signed in
     */
    @NonNull
    public static AuthCredentials getAuthCredentials() {
        // Delegates to the application singleton, so the answer follows the session held there and
        // nothing is cached in this class.
        return LannelorApplication.instance().getAuthCredentials();
    }

    /**
     * Loads a user saved by saveUserWithCredentials. A user that was never saved gives new
     * credentials carrying only the user id.
     *
     * @param context the context whose content resolver is used
     * @param userId  the user's id on the Lannelor API
     * @return AuthCredentials the stored user, never null
     */
    @NonNull
    public static AuthCredentials loadPersistedUser(Context context, int userId) {
        AuthCredentials authCredentials = null;
        Cursor cursor = context.getContentResolver().query(
                LannelorContract.Users.buildUsersUri(),
                null,
                "USER_ID = ?",
                new String[]{String.valueOf(userId)},
                null);

        // Only the first matching row is read; if several rows share the user id, the rest are
        // ignored.
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            authCredentials = LannelorContract.Users.toAuthCredentials(cursor);
        }
        cursor.close();

        // Reached when no row matched, so callers always get an object; every field other than the
        // user id keeps whatever a new AuthCredentials holds.
        if (authCredentials == null) {
            authCredentials = new AuthCredentials();
            authCredentials.setUserId(userId);
        }
        return authCredentials;
    }

    /**
     * Stores the user's details in the users table, replacing the details of an earlier save of
     * the same user id. The date the user was first stored is kept.
     *
     * @param context         the context whose content resolver is used
     * @param authCredentials the user to store
     */
    public static void saveUserWithCredentials(Context context, @NonNull AuthCredentials authCredentials) {
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = LannelorContract.Users.toValues(authCredentials);
        String[] selectionArgs = new String[]{String.valueOf(authCredentials.getUserId())};

        Cursor cursor = contentResolver.query(LannelorContract.Users.buildUsersUri(),
                new String[]{"USER_ID"}, "USER_ID = ?", selectionArgs, null);
        // Only the row count is needed, so the projection is just USER_ID and the cursor is closed
        // before the write.
        boolean exists = cursor.getCount() > 0;
        cursor.close();

        if (exists) {
            // Dropping DATE_CREATED on update is what keeps the date of the first save; on insert
            // the date from toValues is stored as it is.
            values.remove("DATE_CREATED");
            contentResolver.update(LannelorContract.Users.buildUsersUri(), values, "USER_ID = ?", selectionArgs);
        } else {
            contentResolver.insert(LannelorContract.Users.buildUsersUri(), values);
        }
    }

    /**
     * Tells whether entitlements or library items were stored while nobody was signed in, that
     * is with user id 0.
     *
     * @return boolean true when such rows exist
     */
    public static boolean hasOrphanedData() {
        ContentResolver contentResolver = LannelorApplication.instance().getContentResolver();
        String[] selectionArgs = new String[]{String.valueOf(0)};

        // The || short-circuits: when the entitlements table already has orphaned rows, the
        // library table is never queried.
        return hasRows(contentResolver.query(LannelorContract.Entitlements.buildEntitlementsUri(),
                new String[]{"USER_ID"}, "USER_ID = ?", selectionArgs, null))
                || hasRows(contentResolver.query(LannelorContract.UserLibrary.buildUserLibraryItemsUri(),
                new String[]{"USER_ID"}, "USER_ID = ?", selectionArgs, null));
    }

    private static boolean hasRows(Cursor cursor) {
        // Closes the cursor it is given after counting, so callers can pass a fresh query result
        // straight in.
        boolean hasRows = cursor.getCount() > 0;
        cursor.close();
        return hasRows;
    }
}
