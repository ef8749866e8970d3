/*
 * Lets a user request a password reset by email. The reset button checks that the field is not
 * empty, hides the keyboard and starts ForgotPasswordTask on the thread pool. The task shows a
 * progress dialog that cannot be dismissed, calls the authentication API's ForgotPassword path
 * with the email and the app's identity, and reports back through OnTaskCompleted. Success shows a
 * toast and replaces this screen with SignInActivity, while failure or cancellation shows an
 * alert. onDestroy cancels any running task and closes its dialog.
 */
package za.co.lannelor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.util.JsonResponse;
import za.co.lannelor.util.OnTaskCompleted;
import za.co.lannelor.util.LannelorAPIUtils;

/**
 * This activity represent the forgot password activity.
 */
public class ForgotPasswordActivity extends BaseActivity implements OnTaskCompleted {

    /**
     * The value read from this field is the email sent with the request.
     */
    @Bind(R.id.forgotPasswordEmailText)
    EditText emailText;

    /**
     * The reset request, once sent
     */
    private ForgotPasswordTask forgotPasswordTask;

    /**
     * Called when the activity is starting.
     *
     * @param savedInstanceState If the activity is being re-initialized after
     *                           previously being shut down then this Bundle contains the data it most
     *                           recently supplied in {@link #onSaveInstanceState(Bundle)}.  <b><i>Note: Otherwise it is null.</i></b>
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BaseActivity.setContentView binds the views and installs the toolbar, so
        // getSupportActionBar can be non-null after this call.
        setContentView(R.layout.activity_forgot_password);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }


    /**
     * Cancel button handler
     */
    @OnClick(R.id.btnForgotPasswordCancel)
    void onCancelActivity() {
        finish();
    }

    /**
     * Creates the forgot password handler.
     */
    @OnClick(R.id.btnForgotPasswordReset)
    void onForgotPasswordReset() {

        // Only emptiness is checked: a whitespace-only entry passes, and the address format is not
        // validated here.
        boolean error = TextUtils.isEmpty(emailText.getText().toString());

        // The keyboard is hidden in both branches, whether or not the input is valid.
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(emailText.getWindowToken(), 0);
        if (!error) {
            // The field keeps only the most recent task, and that is the task onDestroy cancels.
            forgotPasswordTask = new ForgotPasswordTask(this, emailText.getText().toString());
            forgotPasswordTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // The message is built by inserting the field's hint into the validation template.
            Toast toast = Toast.makeText(this, String.format(getString(R.string.validation_invalid_input), emailText.getHint()), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    @Override
    protected void onDestroy() {
        // A request still under way goes with this screen: it is cancelled and its dialog closed.
        if (forgotPasswordTask != null) {
            forgotPasswordTask.cancel(true);
            forgotPasswordTask.progress.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onTaskCompleted(Object result) {
        // The result is the Boolean returned by doInBackground and delivered through
        // onPostExecute.
        boolean success = (Boolean) result;
        if (success) {
            //Go back to the sign in screen.
            Toast toast = Toast.makeText(this, getString(R.string.new_password_sent), Toast.LENGTH_LONG);
            toast.show();
            // finish removes this screen, so Back from the sign-in screen does not come back here.
            Intent intent = new Intent(this, SignInActivity.class);
            startActivity(intent);
            finish();
        } else {
            //Show error message that reset password failed.
            AlertDialog alert = new AlertDialog.Builder(this)
                    .setTitle(R.string.new_password_error_title).setMessage(R.string.unable_to_send_new_password)
                    .setNeutralButton(R.string.alert_dialog_ok,
                            new DialogInterface.OnClickListener() {
                                // The listener is empty; the OK button simply lets the dialog
                                // close.
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                }
                            }).create();
            alert.show();
        }
    }

    @Override
    public void onTaskCancelled() {
        // A cancelled request shows the same failure message as an unsuccessful response.
        AlertDialog alert = new AlertDialog.Builder(this).setTitle(R.string.new_password_error_title).setMessage(R.string.unable_to_send_new_password)
                .setNeutralButton(R.string.alert_dialog_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                            }
                        }).create();
        alert.show();
    }

    /**
     * This class represents a task to reset a user's password, i.e. send an email
     * to a registered user's email address with the new password.
     */
    class ForgotPasswordTask extends AsyncTask<String, Void, Boolean> {

        /**
         * The dialog is created in onPreExecute on the UI thread, so it exists before
         * onPostExecute or onCancelled dismiss it.
         */
        private ProgressDialog progress;
        /**
         * The activity must implement OnTaskCompleted, because both completion callbacks cast it
         * to that type.
         */
        private final Activity activity;
        private final String email;

        /**
         * The email comes in through the constructor, and the task is run with no varargs.
         */
        public ForgotPasswordTask(Activity activity, String email) {
            this.activity = activity;
            this.email = email;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress = new ProgressDialog(activity);
            progress.setOwnerActivity(activity);
            // The dialog cannot be dismissed, so the user cannot close it while the request is
            // running.
            progress.setCancelable(false);
            progress.setMessage(activity.getString(R.string.user_forgot_password_task));
            progress.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Uri.Builder encodes each query value, so an email containing characters such as '+'
            // is sent intact.
            Uri.Builder builtUri = Uri.parse(LannelorAPIUtils.getAuthenticationApiEndpoint())
                    .buildUpon()
                    .appendPath("ForgotPassword")
                    .appendQueryParameter("email", email)
                    .appendQueryParameter("appId", LannelorApplication.instance().getApplicationId())
                    .appendQueryParameter("appVersion", LannelorApplication.instance().getApplicationVersion())
                    .appendQueryParameter("appType", LannelorAPIUtils.DEVICE_PLATFORM);
            JsonResponse jsonResponse = LannelorAPIUtils.getJSON(builtUri.toString());
            // AsyncTask passes this flag to onPostExecute, unless the task was cancelled, in which
            // case onCancelled runs instead.
            return jsonResponse.getSuccess();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The dialog is dismissed before the callback, so it is gone before the screen
            // navigates away or shows an alert.
            progress.dismiss();
            ((OnTaskCompleted) activity).onTaskCompleted(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            progress.dismiss();
            // A task cancelled with its screen has no screen left to tell.
            if (!activity.isDestroyed()) {
                ((OnTaskCompleted) activity).onTaskCancelled();
            }
        }

    }

}
