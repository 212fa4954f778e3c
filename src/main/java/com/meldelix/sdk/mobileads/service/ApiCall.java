package com.meldelix.sdk.mobileads.service;

import com.meldelix.sdk.mobileads.execution.AsyncExecutionBlock;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;
import com.meldelix.sdk.mobileads.network.SimpleHttpRequest;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * One call to the SDK's backend: {@code POST <base URL>/<plugin>[/<version>]/<method>} with the
 * parameters as a JSON body and the token in headers ({@code Authorization: Bearer <token>},
 * {@code X-Snid}, {@code X-Zid}, {@code app-id}).
 * <p>
 * The base URL is a setting: {@link #setBaseUrl(String)}, or else the system property
 * {@value #BASE_URL_PROPERTY}. With neither, every call fails with "NoBaseUrl".
 */
public abstract class ApiCall<Result extends ApiResult> {
    private static final String LOG_TAG = ApiCall.class.getSimpleName();
    public static final String BASE_URL_PROPERTY = "meldelix.ads.baseUrl";
    private static final String CONTENT_TYPE = "application/json; charset=utf-8";
    private static volatile String sBaseUrl;

    private final String mPlugin;
    private final String mMethod;
    private final String mVersion;
    private ApiToken mToken;
    private String mOverrideAppId;

    public ApiCall(String plugin, String method) {
        this(plugin, method, null);
    }

    public ApiCall(String plugin, String method, String version) {
        mPlugin = plugin;
        mMethod = method;
        mVersion = version;
    }

    /** Points every call at a backend, e.g. "http://127.0.0.1:8080"; null falls back to the system property. */
    public static void setBaseUrl(String baseUrl) {
        sBaseUrl = baseUrl;
    }

    public static String getBaseUrl() {
        String baseUrl = sBaseUrl;
        if (baseUrl == null || baseUrl.isEmpty()) {
            baseUrl = System.getProperty(BASE_URL_PROPERTY);
        }
        if (baseUrl == null || baseUrl.isEmpty()) {
            return null;
        }
        return baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    public void setToken(ApiToken token) {
        mToken = token;
    }

    public ApiToken getToken() {
        return mToken;
    }

    public void setOverrideAppId(String appId) {
        mOverrideAppId = appId;
    }

    public abstract Result createResult(SimpleHttpResponse response);

    public abstract org.json.JSONObject getParameters() throws JSONException;

    /** Runs on the calling thread after the result is made, before it is delivered. */
    protected void postExecute(Result result) {
    }

    public String getUrl(String baseUrl) {
        StringBuilder url = new StringBuilder(baseUrl).append('/').append(mPlugin);
        if (mVersion != null && !mVersion.isEmpty()) {
            url.append('/').append(mVersion);
        }
        return url.append('/').append(mMethod).toString();
    }

    public void execute(CompletionBlock<Result> completionBlock) {
        execute(ServiceThreadPoolExecutor.getSharedThreadPool(), completionBlock);
    }

    public void execute(Executor executor, CompletionBlock<Result> completionBlock) {
        executor.execute(new AsyncExecutionBlock<Result>(completionBlock) {
            @Override
            protected Result execute() {
                return executeSynchronously();
            }
        });
    }

    /** Sends the call on this thread (never the main thread) and returns its result. */
    public Result executeSynchronously() {
        SimpleHttpResponse response;
        String baseUrl = getBaseUrl();
        if (baseUrl == null) {
            response = new SimpleHttpResponse("NoBaseUrl");
        } else {
            try {
                byte[] body = getParameters().toString().getBytes(StandardCharsets.UTF_8);
                SimpleHttpRequest request = new SimpleHttpRequest(getUrl(baseUrl), SimpleHttpRequest.HttpMethod.POST,
                        body, CONTENT_TYPE, getHeaders());
                response = request.executeSynchronously();
            } catch (JSONException | RuntimeException e) {
                AdLog.e(LOG_TAG, "Unable to build the " + mMethod + " request", e);
                response = new SimpleHttpResponse(e);
            }
        }
        Result result = createResult(response);
        postExecute(result);
        return result;
    }

    private Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        ApiToken token = mToken;
        if (token != null) {
            if (token.getAuthToken() != null) {
                headers.put("Authorization", "Bearer " + token.getAuthToken());
            }
            headers.put("X-Snid", String.valueOf(token.getSnid()));
            if (token.getZid() != null) {
                headers.put("X-Zid", token.getZid());
            }
        }
        String appId = mOverrideAppId != null ? mOverrideAppId : (token != null ? token.getAppId() : null);
        if (appId != null) {
            headers.put("app-id", appId);
        }
        return headers;
    }
}
