/*
 * Takes a voucher code, sends it to the redeem endpoint in the background and reports the result.
 * onRedeemVoucher checks that the field is not empty and starts RedeemVoucherTask. The task shows
 * a blocking progress dialog, fetches the JSON and treats a reply marked not valid as a failure.
 * It calls back through OnTaskCompleted: success shows a toast, starts an entitlements sync and
 * closes the screen, while failure or cancellation shows an error dialog. Destroying the screen
 * cancels any running task.
 */
package za.co.lannelor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.OnClick;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import za.co.lannelor.R;
import za.co.lannelor.services.LannelorApiSyncService;
import za.co.lannelor.util.JsonResponse;
import za.co.lannelor.util.OnTaskCompleted;
import za.co.lannelor.util.LannelorAPIUtils;

public class RedeemVoucherActivity extends BaseActivity implements OnTaskCompleted {
    @Bind(R.id.redeemVoucherCodeText)
    EditText voucherCodeText;

    /**
     * The redeem request, once sent
     */
    private RedeemVoucherTask redeemVoucherTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_redeem_voucher);

        ActionBar supportActionBar = getSupportActionBar();
        if (null != supportActionBar)
            supportActionBar.setDisplayHomeAsUpEnabled(true);
    }

    @OnClick(R.id.redeemVoucherButton)
    void onRedeemVoucher() {
        // Only an empty code is rejected; spaces or any other text are sent as typed, since
        // isEmpty does not trim.
        boolean hasErrors = TextUtils.isEmpty(voucherCodeText.getText().toString());

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The keyboard is hidden whether or not the input passes.
        imm.hideSoftInputFromWindow(voucherCodeText.getWindowToken(), 0);

        if (!hasErrors) {
            redeemVoucherTask = new RedeemVoucherTask(this, voucherCodeText.getText().toString());
            // Runs on the thread pool executor, so it does not queue behind other AsyncTasks on
            // the serial default.
            redeemVoucherTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // The field's hint is passed as the format argument of the validation message.
            Toast toast = Toast.makeText(this, String.format(getString(R.string.validation_invalid_input), voucherCodeText.getHint()), Toast.LENGTH_SHORT);
            toast.show();
        }

    }

    @OnClick(R.id.register_cancel_text)
    void onCancelActivity() {
        finish();
    }

    @Override
    protected void onDestroy() {
        // A request still under way goes with this screen: it is cancelled and its dialog closed.
        if (redeemVoucherTask != null) {
            redeemVoucherTask.cancel(true);
            redeemVoucherTask.progress.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onTaskCompleted(Object object) {
        // The task always delivers a JsonResponse here, so the cast holds.
        final JsonResponse jsonResponse = (JsonResponse) object;

        if (jsonResponse.getSuccess()) {
            Toast toast = Toast.makeText(this, getString(R.string.redeeming_voucher_success_summary), Toast.LENGTH_LONG);
            toast.show();

            // A sync with the entitlements flag set is started before the screen closes.
            Intent syncIntent = new Intent(this, LannelorApiSyncService.class);
            syncIntent.putExtra(LannelorApiSyncService.FLAG_SYNC_ENTITLEMENTS, true);
            startService(syncIntent);

            finish();
        } else {
            final String message;

            // A server message is shown when present; with none, for example the null error string
            // set in doInBackground, the generic summary is used.
            if (TextUtils.isEmpty(jsonResponse.getErrorString())) {
                message = getString(R.string.redeeming_voucher_error_summary);
            } else {
                message = jsonResponse.getErrorString();
            }

            Dialog alert = new AlertDialog.Builder(this)
                    .setTitle(R.string.redeem_voucher_error)
                    .setMessage(message)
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
        // Reached only when the task is cancelled while this screen still exists.
        Dialog alert = new AlertDialog.Builder(this)
                .setTitle(R.string.redeem_voucher_error)
                .setMessage(R.string.redeeming_voucher_error_summary)
                .setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //dismiss the dialog
                    }
                })
                .create();

        alert.show();
    }


    class RedeemVoucherTask extends AsyncTask<Void, Void, JsonResponse> {
        private ProgressDialog progress;
        private final Activity activity;
        private final String voucherCode;


        public RedeemVoucherTask(Activity activity, String voucherCode) {
            this.activity = activity;
            this.voucherCode = voucherCode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog cannot be cancelled, so it stays up while the request runs; it is closed
            // in onPostExecute, onCancelled or onDestroy.
            progress = new ProgressDialog(activity);
            progress.setOwnerActivity(activity);
            progress.setCancelable(false);
            progress.setTitle(activity.getString(R.string.redeem_voucher));
            progress.setMessage(activity.getString(R.string.please_wait));
            progress.show();
        }

        @Override
        protected JsonResponse doInBackground(Void... params) {
            final String redeemVoucherApiEndpoint = LannelorAPIUtils.buildRedeemVoucherUrl(voucherCode);
            JsonResponse jsonResponse = LannelorAPIUtils.getJSON(redeemVoucherApiEndpoint);
            final JsonObject jsonObject =  jsonResponse.getJsonObject();

            // A successful reply that says "valid": false is turned into a failure. For example,
            // {"valid":false,"error_message":"Used"} yields success false and error "Used". A
            // reply without "valid" keeps its own success flag.
            if (jsonResponse.getSuccess()
                    && jsonObject.has("valid")
                    && !jsonObject.get("valid").getAsBoolean()) {
                jsonResponse.setSuccess(false);
                // The message may be missing or null; the screen then shows its own.
                final JsonElement errorMessage = jsonObject.get("error_message");
                jsonResponse.setErrorString(errorMessage == null || errorMessage.isJsonNull() ? null : errorMessage.getAsString());
            }

            return jsonResponse;
        }

        @Override
        protected void onPostExecute(JsonResponse jsonResponse) {
            super.onPostExecute(jsonResponse);
            progress.dismiss();
            // The activity passed to the constructor must implement OnTaskCompleted, or this cast
            // throws.
            OnTaskCompleted callback = (OnTaskCompleted) activity;
            callback.onTaskCompleted(jsonResponse);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            progress.dismiss();
            OnTaskCompleted callback = (OnTaskCompleted) activity;
            // A task cancelled with its screen has no screen left to tell.
            if (!activity.isDestroyed()) {
                callback.onTaskCancelled();
            }
        }
    }
}
