package za.co.lannelor.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.AuthCredentials;
import za.co.lannelor.domain.Entitlement;
import za.co.lannelor.domain.Product;
import za.co.lannelor.provider.LannelorContract;

/**
 * Methods for building request URLs for the Lannelor web service API and executing requests.
 *
 */
public abstract class LannelorAPIUtils {

    private static final String TAG = LogUtils.makeLogTag(LannelorAPIUtils.class);

    /**
     * The timeout is in milliseconds, so 60000 ms is 60 seconds.
     */
    public static final int API_TIMEOUT_NORMAL = 60000;
    public static final String DEVICE_PLATFORM = "android";
    /**
     * 1 × 60 × 1000 = 60,000 ms, or one minute.
     */
    public static final long API_SHORT_REFRESH_INTERVAL = 1 * 60 * 1000;
    /**
     * 20 × 60 × 1000 = 1,200,000 ms, or twenty minutes.
     */
    public static final long API_LONG_REFRESH_INTERVAL = 20 * 60 * 1000;
    public static final int ASSET_LIMIT = 334;

    /**
     * Returns the JSONObject response from a standard API call
     *
     * @param url
     *            The URL of the API request to that should be executed
     * @return JsonResponse
     */
    @NonNull
    @WorkerThread
    public static JsonResponse getJSON(String url) {
        return getJSON(url, null);
    }

    /**
     * Returns the JSONObject response from a standard API call where extra post
     * request parameters need to be sent
     *
     * @param url
     *            The URL of the API request that should be executed
     * @param bodyParams
     *            Params to be posted to the server
     * @return JsonResponse json object response from api call
     */
    @NonNull
    @WorkerThread
    public static JsonResponse postJSON(String url, HashMap<String, String> bodyParams) {
        return getJSON(url, bodyParams);
    }

    /**
     * Returns the JSONObject response from a standard or post API call where extra post request
     * parameters may need to be sent.
     *
     * @param url
     *            The URL of the API request that should be executed
     * @param bodyParams
     *            Params to be posted to the server (can be null)
     * @return JsonResponse json object response from api call
     */
    @NonNull
    @WorkerThread
    protected static JsonResponse getJSON(String url, HashMap<String, String> bodyParams) {
        // The query string may carry the auth token, so it is left out of the log
        Log.d(TAG, "Requesting: " + Uri.parse(url).buildUpon().clearQuery().build());
        // The application context is used so the request holds no reference to an Activity.
        final Context context = LannelorApplication.instance().getApplicationContext();
        final JsonResponse response = new JsonResponse();

        Builders.Any.B asyncRequest = Ion.with(context).load(url);

        // Body parameters are optional, and a null or empty map sends none.
        if (bodyParams != null && !bodyParams.isEmpty()) {
            for (Map.Entry<String, String> entry : bodyParams.entrySet()) {
                asyncRequest.setBodyParameter(entry.getKey(), entry.getValue());
            }
        }

        asyncRequest.setTimeout(API_TIMEOUT_NORMAL);
        asyncRequest.addHeader("Token", AccountUtils.getAuthCredentials().getAuthToken());
        asyncRequest.addHeader("User-Agent", getUserAgent());
        asyncRequest.addHeader("Content-Type", "application/json");
        asyncRequest.addHeader("Accept", "application/json");

        try {
            // Entitlement responses are read as a raw string because the body may be either a JSON
            // object or a JSON array. For an array, only its first element is kept as the response
            // object. getEntitlementEndpoint builds its path with this exact segment, so renaming
            // either side changes which branch runs.
            if (url.contains("RetrieveEntitlements")) {
                // get() blocks until Ion finishes or the 60 second timeout passes, which is why
                // these methods must run off the main thread.
                Response<String> result =
                        asyncRequest.asString().withResponse().get();
                // The status code is recorded for every completed request. A code other than 200
                // leaves the success flag and error string untouched, so callers should check the
                // code or flag before reading the object.
                response.setResponseCode(result.getHeaders().code());
                if (result.getHeaders().code() == 200) {
                    JsonElement element = new JsonParser().parse(result.getResult());
                    // The check looks at the first character of the raw body. A body that starts
                    // with anything else, such as whitespace, or an empty array stores no object
                    // and does not mark the response successful.
                    if (result.getResult().startsWith("{")){
                        response.setJsonObject(element.getAsJsonObject());
                    } else if (result.getResult().startsWith("[") && element.getAsJsonArray().size() > 0){
                        response.setJsonObject(element.getAsJsonArray().get(0).getAsJsonObject());
                    }
                    response.setSuccess(response.getJsonObject() != null);
                }
            } else {
                Response<JsonObject> result =
                        asyncRequest.asJsonObject().withResponse().get();

                response.setResponseCode(result.getHeaders().code());
                if (result.getHeaders().code() == 200) {
                    JsonObject jsonObject = result.getResult();
                    response.setJsonObject(jsonObject);
                    response.setSuccess(true);
                }
            }
        } catch (InterruptedException | ExecutionException e) {
            Log.e(TAG, context.getString(R.string.error_retrieving_api_response), e);
            response.setErrorString(context.getString(R.string.error_retrieving_api_response));
            response.setSuccess(false);
        }

        return response;
    }

    /**
     * Returns the JSONObject response from an API call where a JSON body
     * needs to be sent
     *
     * @param url
     *            The URL of the API request that should be executed
     * @param jsonObject
     *            Json to be posted to the server
     * @return JsonResponse json object response from api call
     */
    @NonNull
    @WorkerThread
    public static JsonResponse postJSONWithBody(String url, JsonObject jsonObject) {
        Log.d(TAG, "Requesting: " + url);
        final Context context = LannelorApplication.instance().getApplicationContext();
        final JsonResponse response = new JsonResponse();

        Builders.Any.B asyncRequest = Ion.with(context).load(url);

        asyncRequest.setTimeout(API_TIMEOUT_NORMAL);
        asyncRequest.addHeader("Token", AccountUtils.getAuthCredentials().getAuthToken());
        asyncRequest.addHeader("User-Agent", getUserAgent());
        asyncRequest.addHeader("Content-Type", "application/json");
        asyncRequest.addHeader("Accept", "application/json");
        asyncRequest.setJsonObjectBody(jsonObject);

        try {
            Response<JsonObject> result = asyncRequest.asJsonObject().withResponse().get();

            response.setResponseCode(result.getHeaders().code());
            if (result.getHeaders().code() == 200) {
                JsonObject jsonResponse = result.getResult();
                response.setJsonObject(jsonResponse);
                response.setSuccess(true);
            }
        } catch (InterruptedException | ExecutionException e) {
            Log.e(TAG, context.getString(R.string.error_retrieving_api_response), e);
            response.setErrorString(context.getString(R.string.error_retrieving_api_response));
            response.setSuccess(false);
        }

        return response;
    }

    /**
     * Returns the endpoint for assets.
     *
     * @return String URL for the assets endpoint
     */
    public static String getAssetsApiEndpoint() {
        // The endpoint string resource is treated as a format pattern, with the application id
        // filled into its placeholder.
        return String.format(LannelorApplication.instance()
                        .getApplicationContext()
                        .getString(R.string.API_ENDPOINT_ASSETS),
                LannelorApplication.instance().getApplicationId());
    }

    /**
     * Returns the endpoint for entitlements.
     *
     * @return String URL for the entitlements endpoint
     */
    public static String getEntitlementApiEndpoint() {
        return String.format(LannelorApplication.instance()
                        .getApplicationContext()
                        .getString(R.string.API_ENDPOINT_ENTITLEMENT),
                LannelorApplication.instance().getApplicationId());
    }

    /**
     * Returns the endpoint for content manipulation via voucher redemption
     * or user generated content such as including a product to a collection
     *
     * @return String URL for the user generated content
     */
    public static String getUserGeneratedContentApiEndpoint() {
        return LannelorApplication.instance()
                .getApplicationContext()
                .getString(R.string.API_ENDPOINT_CONTENT);
    }

    /**
     * Returns the endpoint for digital rights management.
     *
     * @return String URL for the drm endpoint
     */
    public static String getDRMApiEndpoint() {
        return LannelorApplication.instance()
                .getApplicationContext()
                .getString(R.string.API_ENDPOINT_DRM);
    }

    /**
     * Returns the endpoint for authentication
     *
     * @return String URL for the authentication endpoint
     */
    public static String getAuthenticationApiEndpoint() {
        return LannelorApplication.instance()
                .getApplicationContext()
                .getString(R.string.API_ENDPOINT_AUTHENTICATION);
    }

    /**
     * Builds and returns the API URL for the voucher redemption request.
     *
     * @param code
     *            The voucher code
     * @return String URL for the redeem request URL
     */
    public static String buildRedeemVoucherUrl(String code) {
        return getUserGeneratedContentApiEndpoint() + "/voucher/redeem/" + code;
    }

    /**
     * Builds and returns the API URL for the licence key request.
     *
     * @return String URL for the licence key request
     */
    public static String getLicenceKeyRequestEndpoint() {
        return getDRMApiEndpoint() + "/get-licence-key";
    }

    /**
     * Returns the endpoint for entitlements.
     *
     * @return String URL for the entitlements endpoint
     */
    public static String getEntitlementEndpoint() {
        final String url = getEntitlementApiEndpoint();
        final Uri.Builder uriBuilder = Uri.parse(url).buildUpon()
                .appendPath("RetrieveEntitlements")
                .appendQueryParameter("uuid", LannelorApplication.instance().getApplicationInstallationUUID())
                .appendQueryParameter("authToken", AccountUtils.getAuthCredentials().getAuthToken())
                .appendQueryParameter("appId", LannelorApplication.instance().getApplicationId())
                .appendQueryParameter("appVersion", LannelorApplication.instance().getApplicationVersion())
                .appendQueryParameter("appType", LannelorAPIUtils.DEVICE_PLATFORM);
        return uriBuilder.toString();
    }

    /**
     * Builds and returns the API URL for the products request.
     *
     * @param startIndex
     *            the index of the first product to be returned
     * @param limit
     *            the maximum number of products to be returned
     * @return String URL for the product request URL
     */
    public static String getProductsEndpoint(Integer startIndex, Integer limit) {
        final HashMap<String, String[]> filterMap = new HashMap<>();
        filterMap.put("asset", new String[] {"application", LannelorApplication.instance().getApplicationId()});
        return getProductsEndpoint(startIndex, limit, null, filterMap);
    }

    public static String getProductsCategorizedEndpoint(Integer startIndex, Integer limit,
                                                        int categoryId) {
        final HashMap<String, String[]> filterMap = new HashMap<>();
        filterMap.put("asset", new String[] {"application", LannelorApplication.instance().getApplicationId()});
        // The reverse relation restricts the listing to products in the given asset group.
        // nestedrelationship=assetgroup is sent alongside it.
        filterMap.put("REVERSE_asset", new String[] {"assetgroup", String.valueOf(categoryId)});
        final HashMap<String, String> paramMap = new HashMap<>();
        paramMap.put("nestedrelationship", "assetgroup");
        return getProductsEndpoint(startIndex, limit, paramMap, filterMap);
    }

    /**
     * Builds and returns the API URL for the products request.
     *
     * @param startIndex
     *            the index of the first product to be returned
     * @param limit
     *            the maximum number of products to be returned
     * @return String URL for the product request URL
     */
    public static String getProductsEndpoint(Integer startIndex,
                                             Integer limit,
                                             HashMap<String, String> paramMap,
                                             HashMap<String, String[]> relationFilterMap) {

        final Uri.Builder uriBuilder = Uri.parse(
                LannelorAPIUtils.getAssetsApiEndpoint() + "/index.php?format=json").buildUpon();
        // A non-null map from the caller is modified in place. The fixed keys below are added to
        // it and overwrite any caller entry with the same name.
        if (paramMap == null) {
            paramMap = new HashMap<>();
        }
        if (relationFilterMap == null) {
            relationFilterMap = new HashMap<>();
        }

        paramMap.put("action", "listentities");
        paramMap.put("entitytype", "contentproduct");
        paramMap.put("retrieve_relationships", "0");
        paramMap.put("includechildren", "1");
        // startIndex and limit must be non-null, because toString() is called on them directly.
        paramMap.put("start", startIndex.toString());
        paramMap.put("limit", limit.toString());
        paramMap.put("appType", DEVICE_PLATFORM);
        paramMap.put("appVersion", LannelorApplication.instance().getApplicationVersion());

        // Entries come from a HashMap, so the order of query parameters in the URL is not fixed.
        if (!paramMap.isEmpty()) {
            for (Map.Entry<String, String> entry : paramMap.entrySet()) {
                uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        if (!relationFilterMap.isEmpty()) {
            StringBuilder relationTypeParam = new StringBuilder();
            StringBuilder relationFilterParam = new StringBuilder();
            for (Map.Entry<String, String[]> entry : relationFilterMap.entrySet()) {
                final String relation = entry.getKey();
                final String[] values = entry.getValue();
                // Each filter value must hold at least two elements. Index 0 is the relation type
                // and index 1 is the filter value. For example, {"asset": ["application", "42"]}
                // gives relationtypes=asset:application and relationfilters=asset:42. Entries are
                // separated by commas.
                if (relationTypeParam.length() > 0) {
                    relationTypeParam.append(",");
                    relationFilterParam.append(",");
                }
                relationTypeParam.append(relation).append(":").append(values[0]);
                relationFilterParam.append(relation).append(":").append(values[1]);
            }
            uriBuilder.appendQueryParameter("relationtypes", relationTypeParam.toString());
            uriBuilder.appendQueryParameter("relationfilters", relationFilterParam.toString());
        }
        return uriBuilder.toString();
    }

    public static void getUserFromAuthResponse(AuthCredentials authCredentials, JsonResponse jsonResponse) {
        try {
            final JsonObject jsonObject = jsonResponse.getJsonObject();
            if (jsonResponse.getSuccess()) {
                if (jsonObject.has("authToken")) {
                    authCredentials.setAuthToken(jsonObject.get("authToken").getAsString());
                    // A present but empty token is stored, yet it does not mark the credentials as
                    // authenticated.
                    if (!TextUtils.isEmpty(authCredentials.getAuthToken())) {
                        authCredentials.setAuthenticated(true);
                    }
                }
                if (jsonObject.has("user")) {
                    // The user field is Base64 text of a UTF-8 JSON object. The decoded object must contain email and username, because
                    // get() returns null for an absent key and the next call would then throw.
                    byte[] userBytes = Base64.decode(jsonObject.get("user").getAsString(), Base64.DEFAULT);
                    JsonElement jsonElement = new JsonParser().parse(new String(userBytes, "UTF-8"));
                    JsonObject userObject = jsonElement.getAsJsonObject();
                    // "id" takes precedence over "userId" when both are present. If neither
                    // exists, the user id is left unchanged.
                    if (userObject.has("id")) {
                        authCredentials.setUserId(userObject.get("id").getAsInt());
                    } else if (userObject.has("userId")) {
                        authCredentials.setUserId(userObject.get("userId").getAsInt());
                    }
                    authCredentials.setEmail(userObject.get("email").getAsString());
                    authCredentials.setUsername(userObject.get("username").getAsString());
                }
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Builds a list of Product's from the information in a JsonResponse and
     * returns the List to the caller.
     *
     * @param jsonResponse
     *            the JsonResponse from a successful call to the products endpoint
     * @return List a List of Product's
     */
    @NonNull
    @WorkerThread
    public static List<Product> buildProductListFromResponse(JsonResponse jsonResponse) {
        final ArrayList<Product> products = new ArrayList<>();
        final JsonObject productObject = jsonResponse.getJsonObject();
        final JsonArray array = productObject.getAsJsonArray("entities");

        for (int i = 0; i < array.size(); i++) {
            final Product product = new Product();
            // Each product is stamped with its build time. syncJsonProducts later writes this
            // value into the _updated column even when nothing else changes.
            product.setUpdated(new Date().getTime());
            final JsonObject entity = array.get(i).getAsJsonObject();
            final JsonArray properties = entity.getAsJsonArray("properties");

            // The id and asset_file_size fields arrive as strings and are parsed here. A
            // non-numeric value throws NumberFormatException, which is not caught, so one bad
            // entity aborts the whole list.
            product.setProductId(Integer.parseInt(entity.get("id").getAsString()));
            product.setName(entity.get("name").getAsString());
            product.setLabel(entity.get("displayname").getAsString());
            product.setProductDownloadURL(entity.get("asset_url").getAsString());
            product.setProductDownloadSize(Integer.valueOf(entity.get("asset_file_size").getAsString()));
            product.setProductImageURL(entity.get("jacket_image").getAsString());
            try {
                final String lastModified = entity.get("lastmodified").getAsString();
                if (!TextUtils.isEmpty(lastModified)) {
                    product.setLastModified(LocaleUtils.DATETIME_FORMAT_ISO8601.parse(lastModified));
                }
            } catch (ParseException ex) {
                Log.v(TAG, "Failed to parse last-modified date string", ex);
            }

            // getFileExtensionFromUrl returns an empty string when no extension is found. Unknown
            // or missing extensions leave the document type unset.
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(product.getProductDownloadURL());
            if (fileExtension.equalsIgnoreCase("epub")) {
                product.setDocumentType(Product.DOCUMENT_TYPE.EPUB);
            } else if (fileExtension.equalsIgnoreCase("pdf")) {
                product.setDocumentType(Product.DOCUMENT_TYPE.PDF);
            } else if (fileExtension.equalsIgnoreCase("mp3")) {
                product.setDocumentType(Product.DOCUMENT_TYPE.AUDIO);
            } else if (fileExtension.equalsIgnoreCase("mp4")) {
                product.setDocumentType(Product.DOCUMENT_TYPE.VIDEO);
            } else if (fileExtension.equalsIgnoreCase("apk")) {
                product.setDocumentType(Product.DOCUMENT_TYPE.APP);
            }
            if (properties != null) {
                for (int x = 0; x < properties.size(); x++) {
                    JsonObject object = properties.get(x).getAsJsonObject();
                    String name = object.get("name").getAsString();
                    JsonElement jsonElement = object.get("value");
                    // Properties with a JSON null value are skipped, and names not listed below
                    // are ignored.
                    if (!jsonElement.isJsonNull()) {
                        if (TextUtils.equals(name, "authors")) {
                            product.setAuthors(jsonElement.getAsString());
                        } else if (TextUtils.equals(name, "publication_date")) {
                            try {
                                final String date = jsonElement.getAsString();
                                if (!TextUtils.isEmpty(date)) {
                                    product.setPublicationDate(LocaleUtils.DATETIME_FORMAT_DMY.parse(date));
                                }
                            } catch (ParseException ex) {
                                Log.v(TAG, "Failed to parse date string", ex);
                            }
                        } else if (TextUtils.equals(name, "category")) {
                            product.setCategory(jsonElement.getAsString());
                        } else if (TextUtils.equals(name, "lang")) {
                            product.setLanguage(jsonElement.getAsString());
                        } else if (TextUtils.equals(name, "edition")) {
                            product.setEdition(jsonElement.getAsString());
                        } else if (TextUtils.equals(name, "print_length")) {
                            product.setPrintLength(jsonElement.getAsString());
                        } else if (TextUtils.equals(name, "copyright")) {
                            product.setCopyright(jsonElement.getAsString());
                        } else if (TextUtils.equals(name, "product_reference_code")) {
                            product.setReferenceCode(jsonElement.getAsString());
                        } else if (TextUtils.equals(name, "magazine_type")) {
                            product.setMagazineType(jsonElement.getAsString());
                        } else if (TextUtils.equals(name, "product_desc")) {
                            product.setProductDescription(jsonElement.getAsString());
                        } else if (TextUtils.equals(name, "android_paid")) {
                            product.setPaidProduct(jsonElement.getAsBoolean());
                        } else if (TextUtils.equals(name, "iap_id")) {
                            product.setIapId(jsonElement.getAsString());
                        } else if (TextUtils.equals(name, "publisher")) {
                            product.setPublisher(jsonElement.getAsString());
                        } else if (TextUtils.equals(name, "double_page_mode_on_first_page")) {
                            product.setDoublePageModeOnFirstPage(jsonElement.getAsBoolean());
                        } else if (TextUtils.equals(name, "price")) {
                            try {
                                final String priceString = jsonElement.getAsString();
                                // An empty price string leaves the price unset. A non-numeric
                                // string makes getAsDouble throw, which is caught and logged.
                                if (!priceString.isEmpty()) {
                                    product.setPrice(jsonElement.getAsDouble());
                                }
                            } catch (NumberFormatException nfe) {
                                Log.v(TAG, "Failed to parse double");
                            }
                        }
                    }
                }
            }
            products.add(product);
        }

        return products;
    }

    @WorkerThread
    public static void syncJsonProducts(List<Product> products) {
        ArrayList<ContentProviderOperation> operations =
                new ArrayList<ContentProviderOperation>();
        ArrayList<Integer> productIdArrayList = new ArrayList<>();
        final ContentResolver contentResolver = LannelorApplication.instance().getContentResolver();

        for (Product product : products) {
            // Only the first product with a given id is synced, so later duplicates in the same
            // list are dropped. The list lookup is linear, giving quadratic cost for large lists.
            if (!productIdArrayList.contains(product.getProductId())) {
                productIdArrayList.add(product.getProductId());

                Log.v(TAG, "Synchronizing Product: " + product.getName() + "("
                        + product.getProductId() + ") ");
                Product item = null;

                Cursor cursor = contentResolver.query(LannelorContract.Products.buildProductUri(product.getProductId()), null, null, null, null);
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        item = LannelorContract.Products.toProduct(cursor);
                    }
                }
                cursor.close();

                if (item == null) {
                    // Item is new and must be inserted
                    operations.add(ContentProviderOperation.newInsert(LannelorContract.Products.buildProductsUri())
                            .withValues(LannelorContract.Products.toValues(product)).build());
                } else {
                    // If the last modified date of the entry is more recent
                    // than the last modified date of the locally stored date
                    // then we fully update the entry, else we just touch the
                    // "updated" field
                    if (product.getLastModified().after(item.getLastModified())) {
                        operations.add(ContentProviderOperation
                                .newUpdate(LannelorContract.Products.buildProductUri(item.getProductId()))
                                .withValues(LannelorContract.Products.toValues(product)).build());
                    } else {
                        // The touch update writes only the id and _updated columns, leaving every
                        // other stored column as it was.
                        ContentValues values = new ContentValues();
                        values.put(LannelorContract.Products.PRODUCT_ID, product.getProductId());
                        values.put(LannelorContract.Products.UPDATED, product.getUpdated());
                        operations.add(ContentProviderOperation
                                .newUpdate(LannelorContract.Products.buildProductUri(item.getProductId()))
                                .withValues(values).build());
                    }
                }
            }
        }

        try {
            // All inserts and updates go to this provider authority in one batch. A failure is
            // only logged, so the caller cannot tell whether anything was written.
            contentResolver.applyBatch(LannelorContract.AUTHORITY, operations);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(TAG, "Error updating content provider", e);
        }
    }

    @WorkerThread
    public static void syncJsonEntitlements(JsonResponse jsonResponse) {
        AuthCredentials authCredentials = AccountUtils.getAuthCredentials();
        // The user id is read once, so every entitlement in this batch is attributed to the same
        // user.
        int userId = authCredentials.getUserId();
        // The response must contain an "entitled" array of product name strings.
        final JsonArray entitledProductArray = jsonResponse.getJsonObject().get("entitled").getAsJsonArray();

        final ArrayList<ContentProviderOperation> operations =
                new ArrayList<>();
        final ArrayList<String> productNames = new ArrayList<>();

        for (int x = 0; x < entitledProductArray.size(); x++) {
            final String productName = entitledProductArray.get(x).getAsString();

            // Duplicate names within one response are inserted once. Only inserts are issued here,
            // so rows already in the provider are neither updated nor removed by this method.
            if (!productNames.contains(productName)) {
                productNames.add(productName);

                Log.v(TAG, "Synchronizing Entitlement: [productName=" + productName + "]");
                Entitlement item = new Entitlement();
                item.setUpdated(new Date().getTime());
                item.setUserId(userId);
                item.setProductName(entitledProductArray.get(x).getAsString());
                item.setDateCreated(new Date());

                operations.add(ContentProviderOperation.newInsert(LannelorContract.Entitlements.buildEntitlementsUri())
                        .withValues(LannelorContract.Entitlements.toValues(item)).build());
            }
        }

        try {
            LannelorApplication.instance().getContentResolver()
                    .applyBatch(LannelorContract.AUTHORITY, operations);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(TAG, "Error updating Entitlements", e);
        }
    }

    /**
     * Returns a string containing the app's user agent string.
     *
     * @return String containing the user agent
     */
    public static String getUserAgent() {
        // The result has the form "<app title> <version>, Android SDK <API level> (<release>)".
        // For example, API 28 on release 9 gives "... , Android SDK 28 (9)".
        return LannelorApplication.instance().getString(R.string.APP_TITLE) + " "
                + LannelorApplication.instance().getApplicationVersion()
                + ", Android SDK " + Build.VERSION.SDK_INT + " ("
                + Build.VERSION.RELEASE + ")";
    }

    public static String formatCoverImageUrl(String imageUrl, int width, int height) {
        // The image URL must carry no query string of its own, since "?" is appended directly. For
        // example, width 200 and height 300 turn cover.jpg into cover.jpg?w=200&h=300.
        return imageUrl + "?w=" + width + "&h=" + height;
    }
}
