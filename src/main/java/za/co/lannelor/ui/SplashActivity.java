package za.co.lannelor.ui;

import android.content.Intent;
import android.os.Bundle;

import butterknife.OnClick;

import za.co.lannelor.R;
import za.co.lannelor.util.LogUtils;

/**
 * The sign-in landing: goes on to sign in or to register.
 */
public class SplashActivity extends BaseActivity {
    private static final String TAG = LogUtils.makeLogTag(SplashActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }

    @OnClick(R.id.splash_sign_in_button)
    void onSignIn() {
        startActivity(new Intent(this, SignInActivity.class));
    }

    @OnClick(R.id.splash_register_button)
    void onRegister() {
        startActivity(new Intent(this, RegisterActivity.class));
    }
}
