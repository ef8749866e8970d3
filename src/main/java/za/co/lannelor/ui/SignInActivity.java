/*
 * Signs a user in with a username and password. A tap on the sign-in button checks that both
 * fields are filled, then runs SignInTask on the thread pool. The task shows a progress dialog
 * that cannot be dismissed, posts the credentials to the authentication endpoint and builds an
 * AuthCredentials from the reply. onPostExecute passes the result to onTaskCompleted. On success,
 * the user is saved, the session is started and the main activity is relaunched in a fresh task;
 * otherwise an error dialog is shown. The signIn field links the running task to onDestroy, which
 * cancels it together with the screen.
 */
package za.co.lannelor.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;

import butterknife.Bind;
import butterknife.OnClick;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorMainActivity;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.util.AccountUtils;
import za.co.lannelor.util.JsonResponse;
import za.co.lannelor.util.OnTaskCompleted;
import za.co.lannelor.util.LannelorAPIUtils;

public class SignInActivity extends BaseActivity implements OnTaskCompleted {

    @Bind(R.id.signInUsernameText)
    EditText usernameText;

    @Bind(R.id.signInPasswordText)
    EditText passwordText;

    /**
     * The sign-in request, once sent
     */
    private SignInTask signIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @OnClick(R.id.signInBtn)
    void onSignIn() {

        String username = usernameText.getText().toString();
        String password = passwordText.getText().toString();

        // hide the input method
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The keyboard is hidden before any branch runs, so it is closed whether a toast appears
        // or the progress dialog opens.
        imm.hideSoftInputFromWindow(usernameText.getWindowToken(), 0);

        // The username is checked first. With both fields empty, only the invalid-username toast
        // is shown and nothing is sent.
        if (TextUtils.isEmpty(username)) {
            Toast toast = Toast.makeText(this, R.string.sign_in_invalid_username, Toast.LENGTH_SHORT);
            toast.show();
        } else if (TextUtils.isEmpty(password)) {
            Toast toast = Toast.makeText(this, R.string.sign_in_invalid_password, Toast.LENGTH_SHORT);
            toast.show();
        } else {
            // Only the latest task is kept in signIn, and that is the task onDestroy cancels.
            signIn = new SignInTask(username, password);
            // THREAD_POOL_EXECUTOR runs the request alongside other AsyncTasks instead of queueing
            // it behind them on the default serial executor.
            signIn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void onDestroy() {
        // A request still under way goes with this screen: it is cancelled and its dialog closed.
        if (signIn != null) {
            // cancel(true) may interrupt the background thread. onCancelled then runs instead of
            // onPostExecute, and it skips the dialog because the activity is destroyed.
            signIn.cancel(true);
            // progress exists at this point: onPreExecute runs synchronously inside
            // executeOnExecutor, before signIn could be read here.
            signIn.progress.dismiss();
        }
        super.onDestroy();
    }

    @OnClick(R.id.signInForgotPasswordBtn)
    void onForgotPassword() {

        Intent intent = new Intent(this, ForgotPasswordActivity.class);
        startActivity(intent);
    }

    ///// OnTaskCompleted interface ////////////////////////////////////////////////////////////
    @Override
    public void onTaskCompleted(Object object) {

        // In the code shown, the only caller is SignInTask.onPostExecute, so the object is always
        // an AuthCredentials.
        AuthCredentials authCredentials = (AuthCredentials) object;

        // Any result not marked authenticated, including the false default set in doInBackground,
        // leads to the unsuccessful-sign-in dialog.
        if (authCredentials.isAuthenticated()) {

            // Save the user details to storage
            AccountUtils.saveUserWithCredentials(this, authCredentials);

            // start the user session.
            LannelorApplication.instance().startUserSession(authCredentials);

            // Take the user back to the main activity
            Intent intent = new Intent(this, LannelorMainActivity.class);
            intent.putExtra(LannelorMainActivity.FLAG_SHOW_STARTUP_LOAD, true);
            // Clearing the task removes this sign-in screen, so Back from the main activity cannot
            // reopen it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();

        } else {
            Dialog alert = new AlertDialog.Builder(this)
                    .setTitle(R.string.user_signing_in_error_title)
                    .setMessage(R.string.alert_dialog_sign_in_unsuccessful)
                    .setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            //do nothing
                        }
                    })
                    .create();
            alert.show();
        }
    }

    @Override
    public void onTaskCancelled() {

        // This runs when the request was cancelled while the screen is still alive, so no answer
        // was received.
        Dialog alert = new AlertDialog.Builder(this)
                .setTitle(R.string.user_signing_in_error_title)
                .setMessage(R.string.alert_dialog_cannot_signin)
                .setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //do nothing
                    }
                })
                .create();
        alert.show();
    }

    ///// asynch tasks //////////////////////////////////////////////////////////

    private class SignInTask extends AsyncTask<String, Void, AuthCredentials> {

        private final String username;
        private final String password;
        /**
         * Created on the UI thread in onPreExecute and closed in onPostExecute, onCancelled or the
         * activity's onDestroy.
         */
        private ProgressDialog progress;

        public SignInTask(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progress = new ProgressDialog(SignInActivity.this);
            progress.setOwnerActivity(SignInActivity.this);
            // The dialog cannot be cancelled, so the user cannot tap sign-in again while a request
            // is running.
            progress.setCancelable(false);
            progress.setMessage(getString(R.string.user_signing_in_message));
            progress.show();
        }

        @Override
        protected AuthCredentials doInBackground(String... urls) {

            // The result starts as unauthenticated with user id 0; the response is applied to it
            // afterwards.
            AuthCredentials authCredentials = new AuthCredentials();
            authCredentials.setAuthenticated(false);
            authCredentials.setUserId(0);

            // The URL becomes the endpoint with an AuthenticateUser path segment, plus appId, uuid
            // and userId query parameters. Uri.Builder encodes the username.
            Uri.Builder builtUri = Uri.parse(LannelorAPIUtils.getAuthenticationApiEndpoint())
                    .buildUpon()
                    .appendPath("AuthenticateUser")
                    .appendQueryParameter("appId", LannelorApplication.instance().getApplicationId())
                    .appendQueryParameter("uuid", LannelorApplication.instance().getApplicationInstallationUUID())
                    .appendQueryParameter("userId", username);
            // The password goes in the body, so no URL log records it.
            HashMap<String, String> body = new HashMap<>();
            body.put("password", password);

            JsonResponse jsonResponse = LannelorAPIUtils.postJSON(builtUri.toString(), body);

            // getUserFromAuthResponse writes into the credentials passed to it, so the same object
            // is returned.
            LannelorAPIUtils.getUserFromAuthResponse(authCredentials, jsonResponse);

            return authCredentials;
        }

        @Override
        protected void onPostExecute(AuthCredentials authCredentials) {
            super.onPostExecute(authCredentials);

            progress.dismiss();
            // onPostExecute runs on the UI thread, so onTaskCompleted can safely start activities
            // and show dialogs.
            onTaskCompleted(authCredentials);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            // The dialog is closed here as well as in onDestroy, which covers a cancel made while
            // the activity still lives.
            progress.dismiss();
            // A task cancelled with its screen has no screen left to tell.
            if (!isDestroyed()) {
                onTaskCancelled();
            }
        }

    }


}
