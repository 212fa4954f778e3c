package com.meldelix.sdk.mobileads;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Details passed with a load or failure callback: the error code and message (null on success),
 * the request latency and, for mediated loads, the response of each network tried. Unity gets it
 * in its Jackson form.
 */
public class AdLifeCycleCallbackDetails {

    @JsonProperty("ErrorCode")
    private final String errorCode;
    @JsonProperty("ErrorMessage")
    private final String errorMessage;
    @JsonProperty("Latency")
    private final long latencyMillis;
    @JsonProperty("NetworkResponses")
    private final List<NetworkResponse> networkResponses = new ArrayList<>();

    public AdLifeCycleCallbackDetails(String errorCode, String errorMessage, long latencyMillis) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.latencyMillis = latencyMillis;
    }

    public void addNetworkResponse(NetworkResponse networkResponse) {
        networkResponses.add(networkResponse);
    }
}
