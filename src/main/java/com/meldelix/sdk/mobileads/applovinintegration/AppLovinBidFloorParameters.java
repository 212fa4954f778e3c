/*
 * Keeps a process-wide set of ad unit IDs and a membership-check flag, both filled by setup, plus
 * a bid floor decision for each adapter. setup resets the static state, parses the comma-separated
 * list from the bid floor configuration, and appends reservebid ad units when that feature is
 * enabled. It then reads the check flag and passes the joined list to the AppLovin SDK settings.
 * Per adapter, setPrescribedBidFloor decides whether to send a floor, and setExtraParameters sends
 * it only when that decision was positive, so the two must be called in that order.
 */
package com.meldelix.sdk.mobileads.applovinintegration;

import com.applovin.sdk.AppLovinSdkSettings;
import com.meldelix.sdk.mobileads.BidfloorEosParametersConfiguration;
import com.meldelix.sdk.mobileads.ReservebidConfiguration;
import com.meldelix.sdk.mobileads.applovinintegration.utils.StringUtils;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AppLovinBidFloorParameters {
	private static final String LOG_TAG = "AppLovinBidFloorParameters";
	public static final String BID_FLOOR_SENTINEL = "-1";
	public static final String BID_FLOOR_PARAMETER_NAME = "jC7Fp";
	public static final String MAX_EXTRA_PARAMETER_DISABLE_B2B_AD_UNIT_IDS = "disable_b2b_ad_unit_ids";
	/**
	 * Shared by all instances; each setup call clears and refills it.
	 */
	private static final Set<String> sAdUnits = new HashSet<>();
	private static boolean sCheckPresenceInB2BAdUnitIds = true;
	private boolean mShouldReportBidfloorSentinel;
	private boolean mShouldUsePrescribedBidFloor;
	private String mPrescribedBidFloor;

	public static Set<String> getAdUnits() {
		return sAdUnits;
	}

	public static String getAdUnitsString() {
		if (sAdUnits.isEmpty()) {
			return "";
		}
		return String.join(",", sAdUnits);
	}

	public static boolean isAdUnitIdInB2BAdUnits(String adUnitId) {
		// With the check turned off, every ad unit counts as listed.
		if (!sCheckPresenceInB2BAdUnitIds) {
			AdLog.d(LOG_TAG, "Skipping check on presence of ad unit ID in ad unit ID list of " + MAX_EXTRA_PARAMETER_DISABLE_B2B_AD_UNIT_IDS);
			return true;
		}
		return getAdUnits().contains(adUnitId);
	}

	protected static void resetToDefaults() {
		sAdUnits.clear();
		sCheckPresenceInB2BAdUnitIds = true;
	}

	public static void setup(AppLovinSdkSettings appLovinSdkSettings) {
		// A null settings object returns before the reset, so static state from an earlier setup
		// stays in place.
		if(appLovinSdkSettings == null) {
			AdLog.d(LOG_TAG, "setup: AppLovinSdkSettings is null, will not toggle AppLovin features");
			return;
		}

		// The reset comes before the configuration is read, so a disabled or unparseable
		// configuration leaves an empty list with the check enabled.
		resetToDefaults();

		BidfloorEosParametersConfiguration config = BidfloorEosParametersConfiguration.getInstance();

		if(!config.isAppLovinEnabled()) {
			AdLog.d(LOG_TAG, "Received bid floor parameters that are null, empty, or the EOS experiment is disabled. Defaults will be used");
			return;
		}

		try {
			Set<String> adUnits = AppLovinBidFloorParameters.sAdUnits;
			// Spaces are removed, then the text is split on commas; for example, "a, b,c" adds a,
			// b and c.
			adUnits.addAll(Arrays.asList(StringUtils.removeSpaceInString(config.getAdUnits()).strip().split(",")));
		}
		catch (Throwable t) {
			AdLog.i(LOG_TAG, "Failed to parse bid floor adUnitIds");
			// A parse failure returns before the reservebid merge, the flag update and the SDK
			// parameter.
			return;
		}

		if (ReservebidConfiguration.getInstance().isEnabled()) {
			sAdUnits.addAll(ReservebidConfiguration.getInstance().getAdUnits());
			AdLog.d(LOG_TAG, "Appended reservebid ad units. New ad units list is: " + sAdUnits);
		}

		sCheckPresenceInB2BAdUnitIds = config.getCheckPresenceInB2BAdUnitIds();

		// The joined list follows the set's iteration order, not the order in the configuration.
		appLovinSdkSettings.setExtraParameter(MAX_EXTRA_PARAMETER_DISABLE_B2B_AD_UNIT_IDS, getAdUnitsString());
	}

	public static boolean shouldCheckPresenceInB2BAdUnits() {
		return sCheckPresenceInB2BAdUnitIds;
	}

	public void setExtraParameters(BaseAppLovinCreativeAdapter creativeAdapter) {
		if (!mShouldUsePrescribedBidFloor) {
			return;
		}
		// The retry switch and the floor value are only ever sent together.
		creativeAdapter.setExtraParameter("disable_auto_retries", "true");
		creativeAdapter.setExtraParameter(BID_FLOOR_PARAMETER_NAME, mPrescribedBidFloor);
	}

	public void setPrescribedBidFloor(BaseAppLovinCreativeAdapter creativeAdapter) {
		// A computed bid floor takes precedence over the targeting value.
		mPrescribedBidFloor = creativeAdapter.hasComputedBidfloor()
				? creativeAdapter.getComputedBidfloor()
				: creativeAdapter.getTargetingParams(MediatorType.APPLOVIN.toString()).get(BID_FLOOR_PARAMETER_NAME);
		// Membership is tested with the adapter's getVic value.
		boolean isPresentInB2BAdUnitIds = isAdUnitIdInB2BAdUnits(creativeAdapter.getVic());

		// Use the prescribed bid floor only if it is a positive number and the ad unit is in the B2B list;
		// otherwise report the sentinel when a computed bid floor exists for such an ad unit.
		mShouldUsePrescribedBidFloor = StringUtils.isPositiveNumber(mPrescribedBidFloor) && isPresentInB2BAdUnitIds;
		// For example, a computed floor of "0" on a listed ad unit is not positive, so no
		// prescribed floor is used and the sentinel flag becomes true; on an unlisted ad unit both
		// flags are false.
		mShouldReportBidfloorSentinel = !mShouldUsePrescribedBidFloor && creativeAdapter.hasComputedBidfloor() && isPresentInB2BAdUnitIds;
	}

	public boolean shouldReportBidfloorSentinel() {
		return mShouldReportBidfloorSentinel;
	}

	public boolean shouldUsePrescribedBidFloor() {
		return mShouldUsePrescribedBidFloor;
	}
}
