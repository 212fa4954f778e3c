/*
 * Packages results, errors, exceptions and log entries as JSON and delivers them to Unity through
 * UnityPlayer.UnitySendMessage, always calling the method "InvokeCallback". The sender methods
 * build a data map with a boolean "status", then build an error or log JSON string. Both go to
 * UnitySendMessage, which wraps them with the callback ID in one outer object.
 * ExceptionToErrorCodeMap turns exceptions into error codes from BillingUtils.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary;

import android.os.RemoteException;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityHelper {
    /**
     * Levels from 0 (trace) to 4 (error) that callers pass to UnitySendLogMessage; the value is
     * written unchanged as logLevel.
     */
    static final int LOG_LEVEL_TRACE = 0;
    static final int LOG_LEVEL_DEBUG = 1;
    static final int LOG_LEVEL_INFO = 2;
    static final int LOG_LEVEL_WARN = 3;
    static final int LOG_LEVEL_ERROR = 4;

    public static void UnitySendErrorMessage(String callbackIdString, String scriptingMethodName, int nativeErrorCode) {
        // The cast to Map selects the data-map overload, because a bare null would match both the
        // String and Map overloads. The result is an error with an empty message and a fresh map
        // holding status false.
        UnitySendErrorMessage(callbackIdString, scriptingMethodName, nativeErrorCode, (Map) null);
    }

    // This sends the error message to the provided monoscript interface right away
    public static void UnitySendErrorMessage(String callbackIdString, String scriptingMethodName, int nativeErrorCode, String errorMessage) {
        // Always uses a new data map, so the data field carries only status false.
        Map<String, Object> data = GetDataWithStatus(false, null);
        String errorJson = GetJsonForError(nativeErrorCode, errorMessage);
        UnitySendMessage(callbackIdString, scriptingMethodName, (new JSONObject(data)).toString(), errorJson);
    }

    public static void UnitySendErrorWithDiagnostics(String callbackIdString, String scriptingMethodName, int nativeErrorCode, String diagnostics) {
        Map<String, Object> data = GetDataWithStatus(false, null);
        // The text is prefixed, so diagnostics "timeout" becomes errorMessage
        // "Diagnostics=timeout".
        String errorJson = GetJsonForError(nativeErrorCode, "Diagnostics=" + diagnostics);
        UnitySendMessage(callbackIdString, scriptingMethodName, (new JSONObject(data)).toString(), errorJson);
    }

    // Sends the error with an empty error message
    public static void UnitySendErrorMessage(String callbackIdString, String scriptingMethodName, int nativeErrorCode, Map<String, Object> data) {
        UnitySendErrorMessage(callbackIdString, scriptingMethodName, nativeErrorCode, "", data);
    }

    public static void UnitySendErrorMessage(String callbackIdString, String scriptingMethodName, int nativeErrorCode, String errorMessage, Map<String, Object> data) {
        // A caller-supplied map is modified in place. Status false is added or overwrites any
        // existing status entry, and that same map is then serialized.
        if (data == null) data = new HashMap<>();
        GetDataWithStatus(false, data);

        String errorJson = GetJsonForError(nativeErrorCode, errorMessage);
        UnitySendMessage(callbackIdString, scriptingMethodName, (new JSONObject(data)).toString(), errorJson);
    }

    public static void UnitySendNativeException(String callbackIdString, String scriptingMethodName, Throwable e) {
        // Uses "none" as the diagnostics text, so the message ends with " Diagnostics=none".
        UnitySendNativeException(callbackIdString, scriptingMethodName, e, "none");
    }

    public static void UnitySendNativeException(String callbackIdString, String scriptingMethodName, Throwable e, String precursorText) {
        String errorJson = GetJsonForException(e, precursorText);
        Map<String, Object> data = GetDataWithStatus(false, null);
        UnitySendMessage(callbackIdString, scriptingMethodName, new JSONObject(data).toString(), errorJson);
    }

    public static void UnitySendSuccessMessage(String callbackIdString, String scriptingMethodName, Map<String, Object> data) {
        if (data == null) {
            data = new HashMap<>();
        }
        // Puts status true into the caller's own map. The error field is sent as an empty string
        // rather than error JSON.
        GetDataWithStatus(true, data);
        UnitySendMessage(callbackIdString, scriptingMethodName, (new JSONObject(data)).toString(), "");
    }

    public static void UnitySendLogMessage(String callbackIdString, String scriptingMethodName, String tag, int level, int nativecode, String nativeMessage) {
        Map<String, Object> data = new HashMap<>();
        GetDataWithStatus(true, data);
        // The log JSON travels in the error slot of the envelope, while data holds only status
        // true.
        String logJson = GetJsonForLog(tag, level, nativecode, nativeMessage);
        UnitySendMessage(callbackIdString, scriptingMethodName, new JSONObject(data).toString(), logJson);
    }

    /**
     * Formats and returns a JSON error string for a given exception, using the error code
     * mapped from the exception type.
     *
     * @param throwable The {@link Throwable} to format.
     * @param log       Diagnostics text that will be added to the formatted error.
     * @return String which represents a JSON string that contains all supplied data matched to a
     * supported error code.
     */
    public static String GetJsonForException(Throwable throwable, String log) {
        // String concatenation turns a null exception message into the text "null", and the full
        // stack trace is embedded in the message.
        String exceptionLog = "exceptionName=" + throwable.getClass().getCanonicalName() +
                " exceptionMessage=" + throwable.getMessage() +
                " Stacktrace=" + Log.getStackTraceString(throwable) +
                " Diagnostics=" + log;

        // For example, a JSONException gives 10002 and an IllegalStateException falls through to
        // 10000.
        int errorCode = ExceptionToErrorCodeMap(throwable);

        return GetJsonForError(errorCode, exceptionLog);
    }

    public static String GetJsonForError(int errorCode) {
        // GetJsonForError(10001) produces an object with errorCode 10001 and errorMessage set to
        // an empty string.
        return GetJsonForError(errorCode, "");
    }

    public static String GetJsonForLog(String tag, int level, int code, String message) {
        String logJson = "";

        Map<String, Object> data = new HashMap<>();
        data.put("logLevel", level);
        data.put("logCode", code);
        data.put("logMessage", message);
        data.put("logTag", tag);
        logJson = (new JSONObject(data)).toString();

        return logJson;
    }

    public static String GetJsonForError(int errorCode, String errorMessage) {
        String errorJson = "";

        Map<String, Object> data = new HashMap<>();
        data.put("errorCode", errorCode);
        data.put("errorMessage", errorMessage);

        errorJson = (new JSONObject(data)).toString();

        return errorJson;
    }

    public static Map<String, Object> GetDataWithStatus(boolean status, Map<String, Object> data) {
        // Returns the same map it was given after adding status, or a new map when data is null.
        // Callers passing their own map may therefore ignore the result.
        Map<String, Object> retVal = data;
        if (retVal == null) retVal = new HashMap<>();

        retVal.put("status", status);
        return retVal;
    }

    /**
     * The first argument names the Unity game object, and the second is stored as callbackId.
     * Callers pass their callbackIdString and scriptingMethodName in those positions.
     */
    public static void UnitySendMessage(String gameObjectName, String callbackId, String dataJson, String errorJson) {
        Map<String, String> returnMessage = new HashMap<>();
        returnMessage.put("callbackId", callbackId);
        // dataJson and errorJson are stored as strings, so the outer JSON holds them as escaped
        // string values that the receiver has to parse a second time.
        returnMessage.put("data", dataJson);
        returnMessage.put("error", errorJson);

        JSONObject returnJson = new JSONObject(returnMessage);
        UnityPlayer.UnitySendMessage(gameObjectName, "InvokeCallback", returnJson.toString());
    }

    /**
     * Maps {@link Throwable}'s to their defined error codes
     *
     * @param exception {@link Throwable} that was thrown.
     * @return Error code that represents the {@link Throwable} provided.
     */
    public static int ExceptionToErrorCodeMap(Throwable exception) {
        // Checked with instanceof, so subclasses map to their parent's code. Anything else,
        // including null, returns UNEXPECTED_EXCEPTION.
        if (exception instanceof JSONException) {
            return BillingUtils.JSON_EXCEPTION;
        } else if (exception instanceof RemoteException) {
            return BillingUtils.REMOTE_EXCEPTION;
        } else {
            return BillingUtils.UNEXPECTED_EXCEPTION;
        }
    }
}
