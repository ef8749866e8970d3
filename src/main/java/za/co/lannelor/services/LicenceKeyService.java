/*
 * Runs as a background IntentService that checks a product's licence key for the signed-in user
 * and reports the outcome as a local broadcast. onHandleIntent validates the product id, the login
 * and that the product exists. retrieveLicenceKey then reuses a stored key or requests a new one
 * through LicenceKeyUtil. Each failure path sends LICENCE_KEY_REQUEST_FAILED with an error
 * message, plus an error type for request-status and expiry failures. A stored, unexpired key
 * sends LICENCE_KEY_REQUEST_SUCCESS. One response intent, already carrying the product and user
 * ids, is passed down and completed by the broadcast helpers.
 */
package za.co.lannelor.services;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.support.annotation.WorkerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.Date;
import java.util.concurrent.ExecutionException;

import za.co.lannelor.R;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Product;
import za.co.lannelor.provider.LannelorContract;
import za.co.lannelor.util.AccountUtils;
import za.co.lannelor.util.LicenceKeyRequestException;
import za.co.lannelor.util.LicenceKeyUtil;
import za.co.lannelor.util.LogUtils;

/**
 * <p>Looks up or requests the licence key of a product for the current user and
 * broadcasts the result locally</p>
 */
public class LicenceKeyService extends IntentService {

	/**
	 * Actions of the response broadcast; receivers can read EXTRA_PRODUCT_ID and EXTRA_USER_ID
	 * from both, and EXTRA_ERROR_MESSAGE from failures.
	 */
	public static final String LICENCE_KEY_REQUEST_SUCCESS = "za.co.lannelor.clinicalteacher.key.request.success";

	public static final String LICENCE_KEY_REQUEST_FAILED = "za.co.lannelor.clinicalteacher.key.request.failed";

	public static final String EXTRA_PRODUCT_ID = "product_id";

	/**
	 * Same key string as EXTRA_PRODUCT_ID, so a caller starting the service may use either
	 * constant.
	 */
	public static final String FLAG_PRODUCT_ID = "product_id";

	public static final String EXTRA_USER_ID = "user_id";

	public static final String EXTRA_ERROR_TYPE = "error_type";

	public static final String EXTRA_ERROR_MESSAGE = "error_message";

	private static final String TAG = LogUtils.makeLogTag(LicenceKeyService.class);

	public LicenceKeyService() {
		// The name passed to IntentService labels its worker thread.
		super(TAG);
	}

	/**
	 * Validates the requested product and the user's login, then retrieves the licence key
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Holds the service's own monitor for the whole handling of one request.
		synchronized (this) {
			Log.v(TAG, "Starting up licenseKeyService!");

			//Validate and get the incoming parameters
			int productId = intent.getIntExtra(EXTRA_PRODUCT_ID, -1);

			// Get credentials
            AuthCredentials authCredentials = AccountUtils.getAuthCredentials();
			
			//Configure the response Intent
			Intent localBroadcaster = new Intent();
			// The ids are added before any check, so every response carries them; productId is -1
			// when the extra is missing, and that fails the check below.
			localBroadcaster.putExtra(EXTRA_PRODUCT_ID, productId);
			localBroadcaster.putExtra(EXTRA_USER_ID, authCredentials.getUserId());

			//Execute the command
			if (productId > 0) {
				if (authCredentials.isAuthenticated()) {
                    // The product must exist in the local library provider before any key is
                    // looked up.
                    Product product = loadProductById(productId);

                    if (product != null) {
						// retrieveLicenceKey does its own broadcasting on the same intent.
						retrieveLicenceKey(
								localBroadcaster,
								authCredentials,
								product
						);
					} else {
						broadcastFailedResponse(
								localBroadcaster,
								"Could not find product [productId=" + productId + "]"
						);
					}
				} else {
					broadcastFailedResponse(
							localBroadcaster,
							"Requires login to retrieve a license key [productId=" + productId + "]"
					);
				}
			} else {
				broadcastFailedResponse(
						localBroadcaster,
						"Invalid product id [productId=" + productId + "]"
				);
			}
		}
	}

    /**
     * Makes blocking provider and request calls, so it belongs on the service's worker thread,
     * which is where onHandleIntent calls it.
     */
    @WorkerThread
    public void retrieveLicenceKey(Intent localBroadcaster, AuthCredentials authCredentials, Product product) {
        // Look up an existing licence key
        LicenceKey licenseKey = LicenceKeyUtil.loadLicenceKeyByProductIdAndUserId(
                getApplicationContext(), authCredentials.getUserId(), product.getProductId()
        );

        // With no stored key for this user and product, a new one is requested.
        if (licenseKey == null) {
            try {
                licenseKey = LicenceKeyUtil.createLicenceKey(
                        getApplicationContext(),
                        product,
                        authCredentials
                );

                if (licenseKey == null) {
                    broadcastFailedResponse(localBroadcaster, "LicenceKey returned null");
                }
            } catch (LicenceKeyRequestException ex) {
                // The request status name goes into EXTRA_ERROR_TYPE, and its user-facing text
                // from getErrorLiteralByStatus becomes the error message.
                localBroadcaster.putExtra(
                        EXTRA_ERROR_TYPE,
                        ex.getStatus().toString()
                );
                broadcastFailedResponse(
                        localBroadcaster,
                        LicenceKeyUtil.getErrorLiteralByStatus(getApplicationContext(), ex.getStatus()),
                        ex
                );
            } catch (InterruptedException ex) {
                broadcastFailedResponse(localBroadcaster, "Request interrupted", ex);
            } catch (ExecutionException ex) {
                broadcastFailedResponse(localBroadcaster, "Error executing request", ex);
            }
        } else if (licenseKey.getExpires().before(new Date())) {
            // A stored key whose expiry is earlier than now fails with LICENSE_PERIOD_EXPIRED; an
            // expiry equal to the current instant is not before it, so the key counts as valid.
            Log.v(LicenceKeyService.TAG, "Expires: " + licenseKey.getExpires().toString());
            localBroadcaster.putExtra(
                    EXTRA_ERROR_TYPE,
                    LicenceKeyUtil.LICENCE_REQUEST_STATUS.LICENSE_PERIOD_EXPIRED.toString()
            );
            broadcastFailedResponse(
                    localBroadcaster,
                    getString(R.string.drm_licence_expired)
            );
        } else {
            // Within this method, only a stored key that has not expired reaches the success
            // broadcast.
            broadcastSuccessResponse(localBroadcaster);
        }
    }

    /**
     * Only the action is set, so the product and user ids put in by onHandleIntent go out
     * unchanged.
     */
    public void broadcastSuccessResponse(Intent intent) {
		Log.v(TAG, "License key request success");
		intent.setAction(LICENCE_KEY_REQUEST_SUCCESS);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
	}
	
	/**
	 * The two failure helpers differ only in that the second also logs the throwable's stack
	 * trace.
	 */
	public void broadcastFailedResponse(Intent intent, String errorMsg) {
		Log.e(TAG, errorMsg);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMsg);
		intent.setAction(LICENCE_KEY_REQUEST_FAILED);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
	}
	
	public void broadcastFailedResponse(Intent intent, String errorMsg, Throwable ex) {
		Log.e(TAG, errorMsg, ex);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMsg);
		intent.setAction(LICENCE_KEY_REQUEST_FAILED);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
	}

	/**
	 * Reads the product from the library products URI and returns null when no row matches, which
	 * onHandleIntent reports as a failure.
	 */
	protected Product loadProductById(int productId) {
		Product product = null;

		Cursor productCursor = getContentResolver().query(
				LannelorContract.Products.buildLibraryProductUri(productId),
				null,
				null,
				null,
				null
		);

		if(productCursor.getCount() > 0 && productCursor.moveToFirst()) {
            product = LannelorContract.Products.toProduct(productCursor);
		}

		productCursor.close();

		return product;
	}
}
