package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Implementation to determine if a given ad is a high value ad.
 */
public class HighValueAdEvaluator {

    private static final String LOG_TAG = "HighValueAdEvaluator";

    /**
     * Number of decimal places revenue is rounded to, half up, before it is scaled to eCPM.
     */
    public static final int REVENUE_REPORT_PRECISION = 5;
    private static final BigDecimal CPM_MULTIPLIER = new BigDecimal(1000);

    /**
     * Static utility entry point: determine if an ad is high value given its revenue, type, and the ad configuration.
     *
     * @param revenue the ad's revenue (rounded to {@link #REVENUE_REPORT_PRECISION} decimal places)
     * @param loadedLineitemAdType the ad slot type of the loaded line item
     * @param config current high value configuration for the appropriate ad type, or null
     * @returns one of {@link HighValueAd.HighValueAdState}
     */
    public static HighValueAd.HighValueAdState evaluate(Double revenue, LineItem.AdSlotType loadedLineitemAdType, HighValueAdConfig config) {
        try {
            // If no configuration (as if to represent a disabled feature), we are not evaluating the ad.
            if (config == null) {
                AdLog.d(LOG_TAG, "evaluate: config is null, returning DISABLED");
                return HighValueAd.HighValueAdState.DISABLED;
            }

            // If the ad has no revenue, we also cannot compare the ad's revenue to the feature's config.
            if (revenue == null) {
                AdLog.w(LOG_TAG, String.format("Revenue null for %s", loadedLineitemAdType));
                return HighValueAd.HighValueAdState.NOT_SUPPORTED;
            }

            // Get the per-ad-type high value config. If there is no config for this ad type, we cannot detect whether the ad is
            // high/low value in a consistent way.
            BigDecimal cpmThreshold = config.getCpmThreshold(loadedLineitemAdType);
            // A threshold of zero or below is treated the same as no threshold, so every ad of
            // this type reports NOT_SUPPORTED rather than HIGH_VALUE.
            if (cpmThreshold.compareTo(BigDecimal.ZERO) <= 0) {
                AdLog.d(LOG_TAG, String.format("No/incorrect threshold configured for ad type: %s", loadedLineitemAdType));
                return HighValueAd.HighValueAdState.NOT_SUPPORTED;
            }

            // Remap to BigDecimal for precision. Also multiply by CPM_MULTIPLIER, which lets us compare against cpmThreshold.
            BigDecimal eCPM = BigDecimal.valueOf(revenue).setScale(REVENUE_REPORT_PRECISION, RoundingMode.HALF_UP)
                                            .multiply(CPM_MULTIPLIER);

            // Revenue is per impression, so multiplying by 1000 gives eCPM; e.g. revenue 0.0123456
            // rounds to 0.01235 and becomes 12.35000, which meets a threshold of 12.35 because the
            // comparison is inclusive.
            HighValueAd.HighValueAdState state = eCPM.compareTo(cpmThreshold) >= 0 ? HighValueAd.HighValueAdState.HIGH_VALUE : HighValueAd.HighValueAdState.NOT_HIGH_VALUE;

            AdLog.d(LOG_TAG, String.format("evaluate: adType=%s revenue=%s cpm=%s threshold=%s result=%s",
                                            loadedLineitemAdType, revenue, eCPM.toPlainString(), cpmThreshold.toPlainString(), state));

            return state;
        } catch (Exception e) {
            // A failure to calculate if the ad is high value should not be fatal.
            // We do not make assumptions about the failure context, so return an "ambiguous" result.
            AdLog.w(LOG_TAG, "HVA evaluate failed: " + e.getMessage());
            // Any exception, including one from the config lookup, ends up here instead of
            // reaching the caller.
            return HighValueAd.HighValueAdState.NOT_SUPPORTED;
        }
    }
}
