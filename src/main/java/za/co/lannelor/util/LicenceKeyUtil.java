/*
 * Works with per-user licence keys and application checksums stored through the content resolver,
 * and with a blocking HTTP request to the licence key endpoint. The two loaders query one row and
 * close their cursor. createLicenceKey builds the request URL, waits for the answer and validates
 * the key and expiry, and only then inserts the key, so a failure stores nothing. Each failure is
 * raised as LicenceKeyRequestException with a status that getErrorLiteralByStatus turns into a
 * string resource.
 */
package za.co.lannelor.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.text.ParseException;
import java.util.Date;
import java.util.concurrent.ExecutionException;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.R;
import za.co.lannelor.domain.ApplicationChecksum;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Product;
import za.co.lannelor.provider.LannelorContract;

/**
 * Licence keys of encrypted products: stored keys, requests to the licence server and the
 * messages for failed requests.
 */
public abstract class LicenceKeyUtil {
    private static final String TAG = LogUtils.makeLogTag(LicenceKeyUtil.class);

    /**
     * Why a licence key request gave no usable key.
     */
    public enum LICENCE_REQUEST_STATUS {
        /** The licence server refused the request. */
        LICENSE_REFUSED,
        /** The licence server answered without a readable key. */
        LICENSE_INVALID_RESPONSE,
        /** The key's licence period is over. */
        LICENSE_PERIOD_EXPIRED
    }

    /**
     * Loads the application checksum stored for a user. A user with none stored gets a new,
     * unsaved checksum marked as never updated.
     *
     * @param context the context whose content resolver is used
     * @param userId  the user's id
     * @return ApplicationChecksum the user's checksum, never null
     */
    @NonNull
    public static ApplicationChecksum getApplicationChecksum(Context context, int userId) {
        ApplicationChecksum applicationChecksum = null;
        Cursor cursor = context.getContentResolver().query(
                LannelorContract.ApplicationCheckSums.buildChecksumUri(userId), null, null, null, null);
        // Only the first row is read; when there is none, the fallback below builds an unsaved
        // checksum marked UPDATED_NEVER instead of carrying a real update time.
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            applicationChecksum = LannelorContract.ApplicationCheckSums.toApplicationChecksum(cursor);
        }
        cursor.close();

        if (applicationChecksum == null) {
            applicationChecksum = new ApplicationChecksum();
            applicationChecksum.setUserId(userId);
            applicationChecksum.setUpdated(LannelorContract.UPDATED_NEVER);
        }
        return applicationChecksum;
    }

    /**
     * Loads the stored licence key of a user for a product.
     *
     * @return LicenceKey the stored key, or null when none is stored
     */
    @Nullable
    public static LicenceKey loadLicenceKeyByProductIdAndUserId(Context context, int userId, int productId) {
        LicenceKey licenceKey = null;
        Cursor cursor = context.getContentResolver().query(
                LannelorContract.LicenceKeys.buildLicenceKeysUri(),
                null,
                "USER_ID = ? AND PRODUCT_ID = ?",
                new String[]{String.valueOf(userId), String.valueOf(productId)},
                null);
        // Unlike the checksum loader, this has no fallback: a missing key is returned as null, and
        // the expiry of a stored key is not checked here.
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            licenceKey = LannelorContract.LicenceKeys.toLicenceKey(cursor);
        }
        cursor.close();
        return licenceKey;
    }

    /**
     * Asks the licence server for the user's key to a product and stores the key it grants.
     * Blocks until the server answers, so it must run off the main thread.
     *
     * @return LicenceKey the stored key with its id
     * @throws LicenceKeyRequestException the server granted no usable key
     * @throws InterruptedException       the request was interrupted
     * @throws ExecutionException         the request could not be made
     */
    @NonNull
    @WorkerThread
    public static LicenceKey createLicenceKey(Context context, Product product, AuthCredentials authCredentials)
            throws LicenceKeyRequestException, InterruptedException, ExecutionException {
        LannelorApplication application = LannelorApplication.instance();
        // Every value is added with appendQueryParameter, which percent-encodes it, so tokens and
        // ids with reserved characters keep the URL well formed.
        String url = Uri.parse(LannelorAPIUtils.getLicenceKeyRequestEndpoint()).buildUpon()
                .appendQueryParameter("uuid", application.getApplicationInstallationUUID())
                .appendQueryParameter("authToken", authCredentials.getAuthToken())
                .appendQueryParameter("appId", application.getApplicationId())
                .appendQueryParameter("productId", String.valueOf(product.getProductId()))
                .build().toString();
        Log.d(TAG, "Requesting licence key [productId=" + product.getProductId() + "]");

        // get() blocks until Ion finishes or fails. A timeout, a network error or a failed request
        // surfaces as ExecutionException, and an interrupt of this thread surfaces as
        // InterruptedException.
        Response<String> result = Ion.with(context).load(url)
                .setTimeout(LannelorAPIUtils.API_TIMEOUT_NORMAL)
                .addHeader("Token", authCredentials.getAuthToken())
                .addHeader("User-Agent", LannelorAPIUtils.getUserAgent())
                .addHeader("Accept", "application/json")
                .asString().withResponse().get();

        int responseCode = result.getHeaders().code();
        // Any status other than 200 is treated as refused, including other 2xx codes; for example,
        // a 403 gives LICENSE_REFUSED with code=403 in the message.
        if (responseCode != 200) {
            throw new LicenceKeyRequestException(LICENCE_REQUEST_STATUS.LICENSE_REFUSED,
                    "Licence key refused [productId=" + product.getProductId() + ", code=" + responseCode + "]");
        }

        LicenceKey licenceKey = new LicenceKey();
        licenceKey.setUserId(authCredentials.getUserId());
        licenceKey.setProductId(product.getProductId());
        // RuntimeException covers the ways the body can be unreadable: JSON that does not parse, a
        // top level that is not an object, a missing licenceKey or expires field (get returns
        // null), or a value of the wrong kind. ParseException covers an expires text the ISO 8601
        // format cannot read.
        try {
            JsonObject jsonObject = new JsonParser().parse(result.getResult()).getAsJsonObject();
            licenceKey.setLicenceKey(jsonObject.get("licenceKey").getAsString());
            licenceKey.setExpires(LocaleUtils.DATETIME_FORMAT_ISO8601.parse(jsonObject.get("expires").getAsString()));
        } catch (RuntimeException | ParseException e) {
            throw new LicenceKeyRequestException(LICENCE_REQUEST_STATUS.LICENSE_INVALID_RESPONSE,
                    "Unreadable licence key response [productId=" + product.getProductId() + "]");
        }
        // A licenceKey field that is present but empty parses without error, so it is checked
        // separately.
        if (TextUtils.isEmpty(licenceKey.getLicenceKey())) {
            throw new LicenceKeyRequestException(LICENCE_REQUEST_STATUS.LICENSE_INVALID_RESPONSE,
                    "Empty licence key [productId=" + product.getProductId() + "]");
        }
        // The expiry is compared with the device clock at the moment of the request: an expiry one
        // second in the past is rejected, and nothing is stored.
        if (licenceKey.getExpires().before(new Date())) {
            throw new LicenceKeyRequestException(LICENCE_REQUEST_STATUS.LICENSE_PERIOD_EXPIRED,
                    "Licence period expired [productId=" + product.getProductId() + "]");
        }

        Uri uri = context.getContentResolver().insert(LannelorContract.LicenceKeys.buildLicenceKeysUri(),
                LannelorContract.LicenceKeys.toValues(licenceKey));
        // The row id is taken from the URI the provider returns for the insert and set on the key
        // that is returned.
        licenceKey.setId(Integer.parseInt(LannelorContract.LicenceKeys.getLicenceKeyId(uri)));
        return licenceKey;
    }

    /**
     * @return String the message shown to the user for a failed licence key request
     */
    @NonNull
    public static String getErrorLiteralByStatus(Context context, LICENCE_REQUEST_STATUS status) {
        // LICENSE_REFUSED shares the default branch, so any status without its own case also shows
        // the refused message.
        switch (status) {
            case LICENSE_PERIOD_EXPIRED:
                return context.getString(R.string.drm_licence_expired);
            case LICENSE_INVALID_RESPONSE:
                return context.getString(R.string.drm_licence_invalid_response);
            case LICENSE_REFUSED:
            default:
                return context.getString(R.string.drm_licence_refused);
        }
    }
}
