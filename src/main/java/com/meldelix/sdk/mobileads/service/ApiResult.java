package com.meldelix.sdk.mobileads.service;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class has the result of an API call.
 * If the result was successful, #getData() will return a non-null result.
 * If the result was a failure, #hasData() will return false, and
 * #getErrorType() should return a non-null error type.
 */
public class ApiResult {

    /**
     * These error-type strings are compared case-insensitively with a result's error type.
     */
    interface ApiError {
        String CoreAuthException = "pbr.auth.exception";
        String AuthSessionExpired = "pbr.auth.expired";
    }

    // These are private helper strings which can be used to
    // identify API level errors which are not core errors.
    static final String NO_RESPONSE_ERROR_TYPE = "NoResponseBody";
    static final String OK_STATUS_MESSAGE = "OK";

    private Object mData;
    private String mErrorType, mErrorMessage;
    private final boolean mAuthException;
    private final boolean mSessionExpired;
    private final SimpleHttpResponse mHttpResponse;

    /**
     * A parse failure (bad JSON or an unsupported charset) becomes the error. Its type is the
     * exception's simple class name, for example "JSONException", and its message is the
     * exception's message.
     */
    public ApiResult(SimpleHttpResponse httpResponse) {
        mHttpResponse = httpResponse;
        try {
            JSONObject data = httpResponse.getBodyAsJSONObject("UTF-8");
            if (data == null) {
                handleNoData();
            } else {
                mData = data;
            }
        } catch (JSONException x) {
            mErrorType = x.getClass().getSimpleName();
            mErrorMessage = x.getMessage();
        } catch (UnsupportedEncodingException x) {
            mErrorType = x.getClass().getSimpleName();
            mErrorMessage = x.getMessage();
        }

        // These flags must be set after parsing, so they see an error type set by handleNoData or
        // by a parse failure.
        mAuthException = isCoreAuthException(mErrorType);
        mSessionExpired = isAuthSessionExpired(mErrorType);
    }

    /**
     * The auth flags come from errorType alone, so passing either ApiError string, in any case,
     * sets the matching flag.
     */
    public ApiResult(Object dataObject, String errorType, String errorMessage) {
        mData = dataObject;
        mErrorType = errorType;
        mErrorMessage = errorMessage;

        mAuthException = isCoreAuthException(mErrorType);
        mSessionExpired = isAuthSessionExpired(mErrorType);

        // Create an empty HTTP response.  If data is non-null, assume that
        // everything went A-OK.  Otherwise, build the response from the error type.
        if (mData != null) {
            mHttpResponse = new SimpleHttpResponse(200, OK_STATUS_MESSAGE, null, null);
        } else {
            mHttpResponse = new SimpleHttpResponse(errorType);
        }
    }

    /**
     * Returns only the first value of a repeated header. Returns null when the header is absent or
     * has no values.
     */
    private String getHeaderValue(String key) {
        List<String> headerList = mHttpResponse.getHeaderField(key);
        if ((headerList != null) && (headerList.isEmpty() == false)) {
            return headerList.get(0);
        }
        return null;
    }

    public static boolean isAuthSessionExpired(String errorType) {
        return ApiError.AuthSessionExpired.equalsIgnoreCase(errorType);
    }

    public static boolean isCoreAuthException(String errorType) {
        return ApiError.CoreAuthException.equalsIgnoreCase(errorType);
    }

    /**
     * Returns the data from the result.  This is the body content in JSON format.
     */
    public Object getData() {
        return mData;
    }

    /**
     * Returns the error's specific message, if any.  Can be null.
     */
    public String getErrorMessage() {
        return mErrorMessage;
    }

    /**
     * Returns the type of error, if any.  Can be null.
     */
    public String getErrorType() {
        return mErrorType;
    }

    /**
     * Returns the HttpResponse
     */
    public SimpleHttpResponse getHttpResponse() {
        return mHttpResponse;
    }

    /**
     * This method is called when the response body yields no JSONObject.
     * The goal here is to "fabricate" an error from the headers
     * or from the HttpResponse itself.
     */
    protected void handleNoData() {
        mErrorType = getHeaderValue("Error-Category");
        mErrorMessage = getHeaderValue("Error-Message");

        // The fallback applies only when both headers are missing; one header alone leaves the
        // other field null. For example, a 404 with neither header gives "HttpResponse 404 Not
        // Found".
        if ((mErrorType == null) && (mErrorMessage == null)) {
            // Fall back to a pre-defined error type.
            mErrorType = ApiResult.NO_RESPONSE_ERROR_TYPE;

            // The error message will produce the HTTP response code, as well as
            // the status message.
            mErrorMessage = "HttpResponse " + mHttpResponse.getStatusCode() + " " + mHttpResponse.getStatusMessage();
        }
    }

    /**
     * Returns true if this result has the PBR core auth expired error.
     */
    public boolean hasAuthSessionExpiredError() {
        return mSessionExpired;
    }

    /**
     * Returns true if this result has the PBR core auth exception error.
     */
    public boolean hasCoreAuthExceptionError() {
        return mAuthException;
    }

    /**
     * Returns true if this result has data.
     */
    public boolean hasData() {
        return (mData != null);
    }
}
