/*
 * Uses the package manager to check for and launch apps named by library items, and builds the
 * intent that passes a downloaded package file to the system installer.
 */
package za.co.lannelor.util;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.Nullable;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.LibraryItem;

/**
 * Installing and launching apps delivered as library items.
 */
public abstract class ApkUtils {

    private static final String MIME_TYPE_APK = "application/vnd.android.package-archive";

    /**
     * @return boolean true when the library item's app package is installed on the device
     */
    public static boolean isPackageInstalled(LibraryItem libraryItem) {
        try {
            // Flags 0 asks for no extra package details; only whether the lookup throws matters,
            // and NameNotFoundException means the package is absent.
            LannelorApplication.instance().getPackageManager().getPackageInfo(libraryItem.getPackageName(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * @return Intent the intent that starts the installed app, or null when it has no launcher
     * activity
     */
    @Nullable
    public static Intent getLaunchIntent(String packageName) {
        return LannelorApplication.instance().getPackageManager().getLaunchIntentForPackage(packageName);
    }

    /**
     * @return Intent the intent that hands the downloaded package file to the system installer
     */
    public static Intent getInstallIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Data and type are set in one call because setting either one alone on an Intent clears
        // the other.
        intent.setDataAndType(uri, MIME_TYPE_APK);
        return intent;
    }
}
