/*
 * Gathers a loaded ad's details from two sources into one object for JSON: the ids and provider
 * from the line item, and the network, format and revenue figures from the adapter. Either source
 * may be null, and its fields then stay null.
 */
package com.meldelix.sdk.mobileads;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.meldelix.sdk.mobileads.model.LineItem;

/**
 * What is known of an ad once it has loaded, for the game: its ids, its network and the revenue
 * the adapter reports. Unity gets it in its Jackson form.
 */
public class LoadedAdDetails {

    /**
     * The JsonProperty names are the keys the JSON carries. Renaming a field leaves them
     * unchanged, while changing an annotation changes what the reader sees.
     */
    @JsonProperty("AdSlotName")
    private String adSlotName;
    @JsonProperty("ImpressionId")
    private String impressionId;
    @JsonProperty("LineItemId")
    private String lineItemId;
    @JsonProperty("CreativeId")
    private String creativeId;
    @JsonProperty("ProviderId")
    private String providerId;
    @JsonProperty("NetworkName")
    private String networkName;
    @JsonProperty("AdUnitId")
    private String adUnitId;
    @JsonProperty("AdUnitFormat")
    private String adUnitFormat;
    @JsonProperty("Revenue")
    private Double revenue;
    @JsonProperty("Precision")
    private String precision;
    @JsonProperty("Country")
    private String country;

    public LoadedAdDetails(LineItem lineItem, CreativeAdapter creativeAdapter) {
        if (lineItem != null) {
            adSlotName = lineItem.getAdSlotName();
            impressionId = lineItem.getImpressionId();
            // String.valueOf turns the ids into text, so an id of 42 is written as "42".
            lineItemId = String.valueOf(lineItem.getLineItemId());
            creativeId = String.valueOf(lineItem.getCreativeId());
            providerId = lineItem.getProviderId();
        }
        if (creativeAdapter != null) {
            networkName = creativeAdapter.getNetworkName();
            adUnitId = creativeAdapter.getAdGroupId();
            adUnitFormat = creativeAdapter.getAdUnitFormat();
            revenue = creativeAdapter.getPublisherRevenue();
            precision = creativeAdapter.getPrecision();
            country = creativeAdapter.getCountry();
        }
    }
}
