/*
 * At start, reads the payload and its type from the configuration and writes one file in the app's
 * cache directory. An http or https payload is fetched with a GET on the shared thread pool, and
 * the body is stored only for a 2xx status; any other payload is written as its UTF-8 bytes on the
 * same pool. destroy sets a volatile flag that store checks, so a write that has not begun is
 * skipped, and a later start clears the flag.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;
import com.meldelix.sdk.mobileads.network.SimpleHttpRequest;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Loads the stand-in ad of the configuration ({@code standInPayload}, of type
 * {@code standInPayloadType}) into the app's cache, so it can be shown when no ad is at hand. A
 * payload that is an http(s) URL is downloaded; any other payload is the content itself.
 */
public class DefaultAdStandInLoadService implements AdStandInLoadService {
    private static final String LOG_TAG = DefaultAdStandInLoadService.class.getSimpleName();
    static final String STAND_IN_FILE_PREFIX = "standin_ad";

    private final AdConfiguration mConfiguration;
    private volatile boolean mDestroyed;

    public DefaultAdStandInLoadService(AdConfiguration configuration) {
        mConfiguration = configuration;
    }

    /** Where the stand-in ad of the given type is kept. */
    static File getStandInFile(Context context, String payloadType) {
        // Example: type "PNG" gives a file named STAND_IN_FILE_PREFIX plus ".png"; a null or empty
        // type gives the prefix alone. Files of different types do not overwrite each other.
        String suffix = payloadType != null && !payloadType.isEmpty() ? "." + payloadType.toLowerCase() : "";
        return new File(context.getCacheDir(), STAND_IN_FILE_PREFIX + suffix);
    }

    @Override
    public void start(Context context, AdsDelegate delegate, ClientConfigOptions options) {
        // Clearing the flag lets a start that follows destroy store a payload again.
        mDestroyed = false;
        final String payload = mConfiguration.getStandInPayload();
        final String payloadType = mConfiguration.getStandInPayloadType();
        // An empty payload writes nothing, and any file from an earlier start is left in place.
        if (payload == null || payload.isEmpty()) {
            AdLog.i(LOG_TAG, "No stand-in ad configured");
            return;
        }
        final File target = getStandInFile(context.getApplicationContext(), payloadType);
        if (payload.startsWith("http://") || payload.startsWith("https://")) {
            new SimpleHttpRequest(payload, SimpleHttpRequest.HttpMethod.GET).execute(ServiceThreadPoolExecutor.getSharedThreadPool(),
                    new CompletionBlock<SimpleHttpResponse>() {
                        @Override
                        public void onComplete(SimpleHttpResponse response) {
                            // Integer division accepts any status from 200 to 299: 204/100 is 2,
                            // but 304/100 is 3, so a redirect status is rejected.
                            if (response.getStatusCode() / 100 == 2 && response.getBody() != null) {
                                store(target, response.getBody());
                            } else {
                                AdLog.w(LOG_TAG, "Stand-in ad download failed: " + response.getStatusCode() + " " + response.getStatusMessage());
                            }
                        }

                        @Override
                        public boolean runOnBackgroundThread() {
                            return true;
                        }
                    });
        } else {
            ServiceThreadPoolExecutor.getSharedThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    store(target, payload.getBytes(StandardCharsets.UTF_8));
                }
            });
        }
    }

    private void store(File target, byte[] content) {
        // The flag is checked once, before writing, so a write already in progress when destroy
        // runs still finishes.
        if (mDestroyed) {
            return;
        }
        // FileOutputStream truncates an existing file, so a new payload fully replaces the old
        // one, and try-with-resources closes the stream even when the write fails.
        try (FileOutputStream out = new FileOutputStream(target)) {
            out.write(content);
            AdLog.i(LOG_TAG, "Stand-in ad stored: " + target.getName() + " (" + content.length + " bytes)");
        } catch (IOException e) {
            AdLog.e(LOG_TAG, "Unable to store the stand-in ad", e);
        }
    }

    @Override
    public void setAdsDelegate(AdsDelegate delegate) {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void destroy() {
        mDestroyed = true;
    }
}
