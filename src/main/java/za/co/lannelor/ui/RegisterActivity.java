/*
 * Collects name, email, username and password, checks them locally, then registers the account in
 * the background and signs the new user in. onCreateAccount checks the fields in a fixed order,
 * stops at the first failure with a toast, and starts RegisterTask only if all pass. The task
 * posts the details to the authentication endpoint and fills an AuthCredentials from the reply. On
 * success the credentials are saved, a user session starts and the main screen opens in a cleared
 * task; otherwise an error dialog appears.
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

import butterknife.Bind;
import butterknife.OnClick;

import java.util.HashMap;
import java.util.regex.Pattern;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorMainActivity;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.util.AccountUtils;
import za.co.lannelor.util.JsonResponse;
import za.co.lannelor.util.OnTaskCompleted;
import za.co.lannelor.util.LannelorAPIUtils;

public class RegisterActivity extends BaseActivity implements OnTaskCompleted {
    /**
     * Both patterns accept 5 to 25 letters, digits, underscores or hyphens, and matches() requires
     * the whole input to fit.
     */
    private static final Pattern PASSWORD_CHECK = Pattern.compile("([0-9A-Za-z_-]{5,25})");
    private static final Pattern USERNAME_CHECK = Pattern.compile("([0-9A-Za-z_-]{5,25})");

    @Bind(R.id.registerFirstNameText)
    EditText firstNameText;
    @Bind(R.id.registerLastNameText)
    EditText lastNameText;
    @Bind(R.id.registerEmailText)
    EditText emailText;
    @Bind(R.id.registerUsernameText)
    EditText usernameText;
    @Bind(R.id.registerPasswordText)
    EditText passwordText;

    /**
     * The register request, once sent
     */
    private RegisterTask registerTask;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);

        ActionBar supportActionBar = getSupportActionBar();
        if (null != supportActionBar)
            supportActionBar.setDisplayHomeAsUpEnabled(true);
    }

    @OnClick(R.id.registerCreateAccountButton)
    void onCreateAccount() {
        boolean hasErrors = false;

        final String firstNameString = firstNameText.getText().toString();
        final String lastNameString = lastNameText.getText().toString();
        final String emailString = emailText.getText().toString();
        final String usernameString = usernameText.getText().toString();
        final String passwordString = passwordText.getText().toString();

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Every field shares the window token, so hiding by the first name field's token closes
        // the keyboard whichever field had focus.
        imm.hideSoftInputFromWindow(firstNameText.getWindowToken(), 0);

        // Only the first failing check is reported. Names and email need only be non-empty, and no
        // email format is checked here. The password is checked before the username.
        if (TextUtils.isEmpty(firstNameString)) {
            Toast toast = Toast.makeText(this, "Invalid " + firstNameText.getHint() + "!", Toast.LENGTH_SHORT);
            toast.show();
            hasErrors = true;
        } else if (TextUtils.isEmpty(lastNameString)) {
            Toast toast = Toast.makeText(this, "Invalid " + lastNameText.getHint() + "!", Toast.LENGTH_SHORT);
            toast.show();
            hasErrors = true;
        } else if (TextUtils.isEmpty(emailString)) {
            Toast toast = Toast.makeText(this, "Invalid " + emailText.getHint() + "!", Toast.LENGTH_SHORT);
            toast.show();
            hasErrors = true;
        } else if (!PASSWORD_CHECK.matcher(passwordString).matches()) {
            hasErrors = true;

            String toastText;
            // For "abc" (3 characters) the length message is shown; for "abc!de" (6 characters,
            // one not allowed) the invalid input message is shown.
            if (passwordString.length() < 5 || passwordString.length() > 25)
                toastText = String.format(getString(R.string.validation_register_invalid_input_length), passwordText.getHint());
            else
                toastText = String.format(getString(R.string.validation_register_invalid_input), passwordText.getHint());

            Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_SHORT);
            toast.show();
        } else if (!USERNAME_CHECK.matcher(usernameString).matches()) {
            hasErrors = true;

            String toastText;
            if (usernameString.length() < 5 || usernameString.length() > 25)
                toastText = String.format(getString(R.string.validation_register_invalid_input_length), usernameText.getHint());
            else
                toastText = String.format(getString(R.string.validation_register_invalid_input), usernameText.getHint());

            Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_SHORT);
            toast.show();
        }

        if(!hasErrors){
            // The values are passed in username, first name, last name, password, email order,
            // which matches the constructor; swapping two would send them under the wrong names.
            registerTask = new RegisterTask(usernameText.getText().toString(), firstNameText.getText().toString(), lastNameText.getText().toString(), passwordText.getText().toString(), emailText.getText().toString());
            // Runs on the thread pool executor, so it does not wait behind other AsyncTasks on the
            // serial default.
            registerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    @Override
    protected void onDestroy() {
        // A request still under way goes with this screen: it is cancelled and its dialog closed.
        if (registerTask != null) {
            registerTask.cancel(true);
            registerTask.progress.dismiss();
        }
        super.onDestroy();
    }

    @OnClick(R.id.register_cancel_text)
    void onCancelActivity(){
        finish();
    }

    @Override
    public void onTaskCompleted(Object object) {
        final AuthCredentials authCredentials = (AuthCredentials) object;

        // isAuthenticated stays false unless getUserFromAuthResponse sets it from the reply.
        if (authCredentials.isAuthenticated()) {
            Toast toast = Toast.makeText(this, getString(R.string.account_successfully_registered), Toast.LENGTH_LONG);
            toast.show();

            // The credentials are saved and the session started before the main screen is
            // launched.
            AccountUtils.saveUserWithCredentials(this, authCredentials);
            LannelorApplication.instance().startUserSession(authCredentials);

            Intent intent = new Intent(this, LannelorMainActivity.class);
            intent.putExtra(LannelorMainActivity.FLAG_SHOW_STARTUP_LOAD, true);
            // NEW_TASK with CLEAR_TASK removes this and every other screen of the task, so Back
            // does not return to registration.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            startActivity(intent);

            finish();
        } else {
            Dialog alert = new AlertDialog.Builder(this)
                    .setTitle(R.string.user_registration_in_error_title)
                    .setMessage(R.string.alert_dialog_register_unsuccessful)
                    .setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            //dismiss the dialog
                        }
                    })
                    .create();

            alert.show();
        }
    }

    @Override
    public void onTaskCancelled() {
        // Shown when the task is cancelled while this screen still exists.
        Dialog alert = new AlertDialog.Builder(this)
                .setTitle(R.string.user_registration_error_title)
                .setMessage(R.string.alert_dialog_cannot_register)
                .setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //dismiss the dialog
                    }
                })
                .create();

        alert.show();
    }

    private class RegisterTask extends AsyncTask<String, Void, AuthCredentials> {

        private final String username;
        private final String firstName;
        private final String lastName;
        private final String password;
        private final String email;
        private ProgressDialog progress;

        public RegisterTask(String username, String firstName, String lastName, String password, String email) {
            this.firstName = firstName;
            this.lastName = lastName;
            this.username = username;
            this.password = password;
            this.email = email;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog cannot be cancelled; it is closed in onPostExecute, onCancelled or
            // onDestroy.
            progress = new ProgressDialog(RegisterActivity.this);
            progress.setOwnerActivity(RegisterActivity.this);
            progress.setCancelable(false);
            progress.setMessage(RegisterActivity.this.getString(R.string.user_register_message));
            progress.show();
        }

        @Override
        protected AuthCredentials doInBackground(String... strings) {
            // The result starts as not authenticated with user id 0; the activity sees these
            // values unless the reply changes them.
            final AuthCredentials authCredentials = new AuthCredentials();

            authCredentials.setAuthenticated(false);
            authCredentials.setUserId(0);

            // The URL is the authentication endpoint plus the path RegisterUser, with query
            // parameters for the installation uuid, both names, the username and the email;
            // Uri.Builder encodes each value.
            Uri.Builder builtUri = Uri.parse(LannelorAPIUtils.getAuthenticationApiEndpoint())
                    .buildUpon()
                    .appendPath("RegisterUser")
                    .appendQueryParameter("uuid", LannelorApplication.instance().getApplicationInstallationUUID())
                    .appendQueryParameter("forename", firstName)
                    .appendQueryParameter("lastname", lastName)
                    .appendQueryParameter("username", username)
                    .appendQueryParameter("email", email);
            // The password goes in the body, so no URL log records it.
            final HashMap<String, String> body = new HashMap<>();
            body.put("password", password);

            final JsonResponse jsonResponse = LannelorAPIUtils.postJSON(builtUri.toString(), body);
            LannelorAPIUtils.getUserFromAuthResponse(authCredentials, jsonResponse);

            return authCredentials;
        }

        @Override
        protected void onPostExecute(AuthCredentials user) {
            super.onPostExecute(user);
            progress.dismiss();
            // This task is an inner class, so it calls the outer activity's handler directly, with
            // no cast.
            onTaskCompleted(user);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            progress.dismiss();
            // A task cancelled with its screen has no screen left to tell.
            if (!isDestroyed()) {
                onTaskCancelled();
            }
        }
    }
}
