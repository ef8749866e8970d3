/*
 * Mutable holder with a getter and setter for each field; nothing is checked, so the fields need
 * not agree with each other.
 */
package za.co.lannelor.util;

import com.google.gson.JsonObject;

/**
 * The outcome of an API call: whether it succeeded, the JSON object it answered, its HTTP
 * status code and an error message.
 */
public class JsonResponse {
    /**
     * Defaults to false, so a response never marked successful reads as a failure; responseCode
     * stays 0, and the object and message stay null, until set.
     */
    private boolean success = false;
    private JsonObject jsonObject;
    private int responseCode;
    private String errorString;

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public JsonObject getJsonObject() {
        return jsonObject;
    }

    public void setJsonObject(JsonObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getErrorString() {
        return errorString;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }
}
