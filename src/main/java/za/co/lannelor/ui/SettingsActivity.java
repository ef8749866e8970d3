package za.co.lannelor.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;

import za.co.lannelor.R;
import za.co.lannelor.util.LogUtils;

/**
 * Hosts the {@link SettingsFragment}.
 */
public class SettingsActivity extends BaseActivity {
    private static final String TAG = LogUtils.makeLogTag(SettingsActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_pane);
        setTitle(R.string.drawer_settings);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // SettingsFragment is a platform PreferenceFragment. After a recreation the fragment
        // manager has restored it already.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, new SettingsFragment())
                    .commit();
        }
    }
}
