/*
 * Picks the first real screen at launch: onCreate reads the launch intent extra and a stored
 * setting, chooses one of three activities in a fixed priority order, starts it and finishes
 * itself. Nothing is kept between launches here; each decision uses only the current intent, the
 * application's settings, the forcedSignIn flag and the current credentials.
 */
package za.co.lannelor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import za.co.lannelor.ui.BrowseActivity;
import za.co.lannelor.ui.SplashActivity;
import za.co.lannelor.ui.StartupLoadActivity;
import za.co.lannelor.util.AccountUtils;
import za.co.lannelor.util.LogUtils;

/**
 * The launcher. It shows nothing itself: it routes to the sign-in landing when sign-in is forced
 * and nobody is signed in, to the startup load when asked for or still due, and otherwise to
 * browsing, then finishes.
 */
public class LannelorMainActivity extends Activity {
    private static final String TAG = LogUtils.makeLogTag(LannelorMainActivity.class);

    /**
     * Extra set after sign-in, register and sign-out: run the startup load again.
     */
    public static final String FLAG_SHOW_STARTUP_LOAD = "flag_show_startup_load";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LannelorApplication application = LannelorApplication.instance();
        // The extra can only switch the startup load on, never off. The setting defaults to true,
        // so when it has never been stored (for example on a fresh install) the startup load is
        // chosen even without the extra.
        boolean showStartupLoad = getIntent().getBooleanExtra(FLAG_SHOW_STARTUP_LOAD, false)
                || application.getSettings().getBoolean(LannelorApplication.SETTING_KEY_RUN_STARTUP_LOAD, true);

        Intent intent;
        // The sign-in test comes first, so an unauthenticated user under forced sign-in reaches
        // the splash even when the startup load is due.
        if (application.forcedSignIn && !AccountUtils.getAuthCredentials().isAuthenticated()) {
            intent = new Intent(this, SplashActivity.class);
        } else if (showStartupLoad) {
            intent = new Intent(this, StartupLoadActivity.class);
        } else {
            intent = new Intent(this, BrowseActivity.class);
        }
        startActivity(intent);
        // Finishing right after starting the target keeps this activity off the back stack, so
        // Back never lands on an empty router.
        finish();
    }
}
