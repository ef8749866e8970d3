/*
 * Turns tracker start-up into a single debug log line saying tracking is off; the context argument
 * is never read and nothing else happens.
 */
package za.co.lannelor.util;

import android.content.Context;
import android.util.Log;

/**
 * Stands in for the analytics tracker: no analytics service is reachable here, so starting the
 * tracker only logs that there is none.
 */
public class AnalyticsManager {
    private static final String TAG = LogUtils.makeLogTag(AnalyticsManager.class);

    /**
     * Starts the analytics tracker for the application.
     */
    public static void initializeAnalyticsTracker(Context context) {
        Log.d(TAG, "No analytics service available; tracking is off.");
    }
}
