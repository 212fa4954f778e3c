/*
 * Builds and sends one HTTP request over HttpURLConnection and wraps the outcome (success, failure
 * or cancellation) in a SimpleHttpResponse. Callers set the URL, method, optional body, content
 * type, headers and timeouts. They then run the request either on an Executor through
 * AsyncExecutionBlock, which passes the result to a CompletionBlock, or directly with
 * executeSynchronously. The started and cancelled flags are checked together under the object's
 * lock, so a request runs at most once, and cancellation is checked again between connection
 * steps.
 */
package com.meldelix.sdk.mobileads.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.meldelix.sdk.mobileads.execution.AsyncExecutionBlock;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Executor;

public class SimpleHttpRequest {
    private static final String LOG_TAG = SimpleHttpRequest.class.getSimpleName();
    /**
     * Both timeouts are in milliseconds: 10 000 ms to connect and 30 000 ms to read, unless the
     * setters change them.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT = 10 * 1000;
    private static final int DEFAULT_READ_TIMEOUT = 30 * 1000;
    /**
     * These are the method names callers can pass, but the constructor parameter is a plain
     * String, so any value is passed through to setRequestMethod.
     */
    public interface HttpMethod {
        String DELETE = "DELETE";
        String GET = "GET";
        String POST = "POST";
        String PUT = "PUT";
    }

    private String mURL;
    private String mMethod;
    private byte[] mBody;
    private String mContentType;
    private Map<String, String> mHeaderMap;
    /**
     * Nothing in this class clears either flag, so a request object cannot run again after it has
     * started or been cancelled.
     */
    private boolean mIsCancelled = false;
    private boolean mIsStarted = false;

    private int mConnectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
    private int mReadTimeout = DEFAULT_READ_TIMEOUT;

    /**
     * With a null body and content type, executeSynchronously writes no output and sets neither
     * Content-Length nor Content-Type.
     */
    public SimpleHttpRequest(String url, String HttpMethod) {
        this(url, HttpMethod, null, null);
    }

    public SimpleHttpRequest(String url, String HttpMethod, byte[] body, String contentType) {
        mURL = url;
        mMethod = HttpMethod;
        mBody = body;
        mContentType = contentType;
    }

    public SimpleHttpRequest(String url, String HttpMethod, byte[] body, String contentType, Map<String, String> headerMap) {
        this(url, HttpMethod, body, contentType);
        mHeaderMap = headerMap;
    }


    protected static SimpleHttpResponse createCancelledResponse() {
        return new SimpleHttpResponse("Cancelled");
    }

    /**
     * Returns false when there is no active network or it is not connected; the Context must be
     * able to supply the connectivity service.
     */
    public static boolean isDataNetworkConnected(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }

    /**
     * Copies each map entry onto the connection as a request property; a null map adds nothing.
     */
    private void updateRequestPropertiesFromHeader(HttpURLConnection conn) {
        if (mHeaderMap != null) {
            for (Map.Entry<String, String> entry : mHeaderMap.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Only sets the flag: a request that has already passed its last cancellation check still
     * completes and returns its real response.
     */
    public synchronized void cancel() {
        mIsCancelled = true;
    }

    public void execute(CompletionBlock<SimpleHttpResponse> completionBlock) {
        execute(ServiceThreadPoolExecutor.getSharedThreadPool(), completionBlock);
    }

    /**
     * The whole blocking request runs on the executor's thread inside the block's execute, and
     * AsyncExecutionBlock delivers the returned response to completionBlock.
     */
    public void execute(Executor executor, CompletionBlock<SimpleHttpResponse> completionBlock) {
        executor.execute(new AsyncExecutionBlock<SimpleHttpResponse>(completionBlock) {

            @Override
            protected SimpleHttpResponse execute() {
                return executeSynchronously();
            }
        });
    }

    public SimpleHttpResponse executeSynchronously() {
        // Checking and setting the flags in one locked block means two concurrent callers cannot
        // both start the request; the second one gets an AlreadyStarted response.
        synchronized (this) {
            if (mIsCancelled) {
                return createCancelledResponse();
            }

            if (mIsStarted) {
                return new SimpleHttpResponse("AlreadyStarted");
            }

            mIsStarted = true;
        }

        HttpURLConnection conn = null;
        // Only a null body skips output; an empty array still counts as a body and is sent with
        // Content-Length 0.
        boolean writeOutput = mBody != null;
        try {
            conn = (HttpURLConnection) new URL(mURL).openConnection();

            // Cancellation is checked again after opening, after connecting and after writing the
            // body, so a cancel that arrives mid-request stops at the next of these points, and
            // the finally block still disconnects.
            if (mIsCancelled) {
                return createCancelledResponse();
            }

            // Setup the request
            conn.setDoOutput(writeOutput);
            conn.setDoInput(true);
            conn.setRequestMethod(mMethod);
            conn.setConnectTimeout(mConnectionTimeout);
            conn.setReadTimeout(mReadTimeout);

            if (writeOutput) {
                conn.setRequestProperty("Content-Length", String.valueOf(mBody.length));

                if (!TextUtils.isEmpty(mContentType)) {
                    conn.setRequestProperty("Content-Type", mContentType);
                }
            }
            // Header map entries are set after Content-Length and Content-Type, so a map entry
            // with the same name replaces them. They are sent with or without a body.
            updateRequestPropertiesFromHeader(conn);

            // Connect immediately
            conn.connect();

            if (mIsCancelled) {
                return createCancelledResponse();
            }

            if (writeOutput) {
                // Closing the buffered stream in finally flushes the body; a failure on close is
                // only logged, so it cannot hide an exception from write.
                OutputStream out = new BufferedOutputStream(conn.getOutputStream());
                try {
                    out.write(mBody);
                } finally {
                    try {
                        out.close();
                    } catch (IOException e) {
                        Log.w(LOG_TAG, "Exception closing HTTP Output Stream to: " + mURL, e);
                    }
                }
            }

            if (mIsCancelled) {
                return createCancelledResponse();
            }

            // The response is read here, while the connection is still open, before the finally
            // block disconnects it.
            SimpleHttpResponse response = SimpleHttpResponse.readResponse(conn);

            return response;
        } catch (Exception e) {
            Log.w(LOG_TAG, "Exception executing HTTP request to: " + mURL, e);

            // If opening the connection itself failed, there is no connection to inspect, so the
            // response wraps only the exception.
            if (conn == null) {
                return new SimpleHttpResponse(e);
            }

            // If a connection exists, any diagnostic headers the server sent are logged, and the
            // response is built from both the connection and the exception.
            String responseCategory = conn.getHeaderField("error-category");
            String responseMessage = conn.getHeaderField("error-message");

            if (!TextUtils.isEmpty(responseCategory)) {
                Log.w(LOG_TAG, "Error category obtained from the response header (\"error-category\"): " + responseCategory);
            }

            if(!TextUtils.isEmpty(responseMessage)) {
                Log.w(LOG_TAG, "Error message obtained from the response header (\"error-message\"): " + responseMessage);
            }

            return new SimpleHttpResponse(conn, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public byte[] getBody() {
        return mBody;
    }

    public int getConnectionTimeout() {
        return mConnectionTimeout;
    }

    public String getContentType() {
        return mContentType;
    }

    public Map<String, String> getHeaderMap() {
        return mHeaderMap;
    }

    public String getMethod() {
        return mMethod;
    }

    public int getReadTimeout() {
        return mReadTimeout;
    }

    public String getURL() {
        return mURL;
    }

    public boolean isCancelled() {
        return mIsCancelled;
    }

    /**
     * The setters change fields that executeSynchronously reads, so they only take effect when
     * called before the request starts.
     */
    public void setBody(byte[] body) {
        mBody = body;
    }

    /**
     * Zero is accepted and means no timeout for HttpURLConnection; negative values are rejected.
     */
    public void setConnectionTimeout(int timeoutMillis) {
        if (timeoutMillis < 0) {
            throw new IllegalArgumentException("timeoutMillis < 0");
        }

        mConnectionTimeout = timeoutMillis;
    }

    public void setHeaderMap(Map<String, String> headerMap) {
        mHeaderMap = headerMap;
    }

    public void setMethod(String method) {
        mMethod = method;
    }

    public void setReadTimeout(int timeoutMillis) {
        if (timeoutMillis < 0) {
            throw new IllegalArgumentException("timeoutMillis < 0");
        }

        mReadTimeout = timeoutMillis;
    }

    public void setURL(String URL) {
        mURL = URL;
    }
}
