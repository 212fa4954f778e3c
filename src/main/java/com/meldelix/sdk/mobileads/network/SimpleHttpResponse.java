/*
 * Wraps an HTTP response as a status code, status message, raw body bytes and header map, built
 * either from a live HttpURLConnection or from a failure. readResponse reads the code, message,
 * body and headers in that order, decompressing the body when the server marks it gzip. The
 * failure constructors leave the body null and use status -1 when no code is known. The body
 * accessors return null when no body was read, and header lookup ignores case.
 */
package com.meldelix.sdk.mobileads.network;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleHttpResponse {

    private static final String LOG_TAG = "SimpleHttpResponse";
    private final byte[] mBody;
    private final Map<String,List<String>> mHeaderFields;
    private final int mStatusCode;
    private final String mStatusMessage;

    public SimpleHttpResponse(int statusCode,
                              String statusMessage, byte[] body,
                              Map<String,List<String>> headerFields){
        this.mStatusCode = statusCode;
        this.mStatusMessage = statusMessage;
        this.mBody = body;
        this.mHeaderFields = headerFields;
    }

    public SimpleHttpResponse(Exception ex){
        this(ex.getMessage());
    }

    public SimpleHttpResponse(String msg){
        this(-1, msg, null, null);
    }

    /**
     * Keeps the connection's status code and headers for a failed exchange but no body; readCode
     * gives -1 if even the code can't be read.
     */
    public SimpleHttpResponse(HttpURLConnection conn, Exception ex){
        this(readCode(conn), ex.getMessage(), null, conn.getHeaderFields());
    }

    /**
     * Only a Content-Encoding of gzip, in any letter case, is unwrapped; other encodings are
     * returned as they arrive.
     */
    protected static InputStream getResponseInputStream(URLConnection c) throws IOException {
        InputStream is = null;

        // check for gzip
        if ("gzip".equalsIgnoreCase(c.getHeaderField("Content-Encoding"))) {
            is = new GZIPInputStream(c.getInputStream());

        } else {
            is = c.getInputStream();
        }

        return is;
    }

    public static byte[] readBody(URLConnection c) throws IOException {
        BufferedInputStream bis = null;

        try {
            InputStream is = getResponseInputStream(c);
            bis = new BufferedInputStream(is);
            return readInputStream(bis);

        } finally {
            if (null != bis) {
                bis.close();
            }
        }
    }

    public static int readCode(HttpURLConnection urlConnection){
        try {
            return urlConnection.getResponseCode();
        } catch (IOException ioe) {
            Log.w(LOG_TAG, "Exception getting resposneCode from urlConnection", ioe);
            return -1;
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. An empty stream gives a zero-length array,
     * not null.
     */
    protected static byte[] readInputStream(InputStream is) throws IOException{

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int read = 0;
        while ((read = is.read(buf)) >= 0) {
            baos.write(buf, 0, read);
        }
        return baos.toByteArray();
    }

    public static String readMessage(HttpURLConnection urlConnection){
        try {
            return urlConnection.getResponseMessage();
        } catch (IOException ioe) {
            Log.w(LOG_TAG, "Exception getting responseMessage from urlConnection", ioe);
            return null;
        }
    }

    /**
     * HttpURLConnection.getInputStream throws IOException for error statuses such as 404, so
     * readBody can throw here after the code and message were already read.
     */
    public static SimpleHttpResponse readResponse(HttpURLConnection urlConnection) throws IOException{
        int code = readCode(urlConnection);
        String mesg = readMessage(urlConnection);
        byte[] body = readBody(urlConnection);
        Map<String,List<String>> fields = urlConnection.getHeaderFields();
        return new SimpleHttpResponse(code, mesg,body, fields);
    }

    public byte[] getBody(){
        return this.mBody;
    }

    public JSONObject getBodyAsJSONObject(String charset) throws JSONException, UnsupportedEncodingException {
        String bodyString = getBodyAsString(charset);
        // A null body gives null rather than a parse error.
        if (bodyString == null) return null;
        return new JSONObject(bodyString);
    }

    /**
     * Decodes with the platform default charset; the charset overload is needed when the server's
     * encoding differs.
     */
    public String getBodyAsString() {
        if (this.mBody == null) return null;
        return new String(this.mBody);
    }

    public String getBodyAsString(String charset) throws UnsupportedEncodingException {
        if (this.mBody == null) return null;
        return new String(this.mBody, charset);
    }

    public List<String> getHeaderField(String key){
        if ( this.mHeaderFields == null) return null;
        // Header names are case-insensitive; a connection may hand them over in any case.
        for (Map.Entry<String, List<String>> field : this.mHeaderFields.entrySet()) {
            // The null-key check skips the status-line entry that HttpURLConnection stores under a
            // null key; the first matching entry wins.
            if (field.getKey() != null && field.getKey().equalsIgnoreCase(key)) return field.getValue();
        }
        return null;
    }

    public int getStatusCode(){
        return this.mStatusCode;
    }


    public String getStatusMessage(){
        return this.mStatusMessage;
    }
}
