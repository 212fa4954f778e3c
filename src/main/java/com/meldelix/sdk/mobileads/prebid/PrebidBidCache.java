/*
 * Stores at most one entry per bidder type and slot UUID in a HashMap, each tagged as either a
 * success result or an error. Adding under an existing key replaces the old entry whatever its
 * kind, so a later error overwrites an earlier result. Adds with a null slot UUID are ignored and
 * lookups with one return null. getResult and getError each return null when the stored entry is
 * of the other kind.
 */
package com.meldelix.sdk.mobileads.prebid;

import com.meldelix.sdk.mobileads.prebid.PrebidConstants.BidderType;
import com.meldelix.sdk.mobileads.prebid.PrebidResult.PrebidError;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * PrebidBidCache is a localized pool of cached results keyed by demand partner + slot UUID.
 * At different times during the PrebidContext's existence, results / errors could be stored from different
 * PrebiddingManager instances and then merged back into result sets
 */
public class PrebidBidCache {
    /**
     * equals and hashCode both use the bidder type and slot UUID, so two keys built from the same
     * pair find the same entry.
     */
    private static final class PrebidCacheKey {
        final BidderType mBidderType;
        final String mSlotUuid;

        PrebidCacheKey(BidderType bidderType, String slotUuid) {
            mBidderType = bidderType;
            mSlotUuid = slotUuid;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PrebidCacheKey that = (PrebidCacheKey) o;

            if (mBidderType != that.mBidderType) return false;
            return Objects.equals(mSlotUuid, that.mSlotUuid);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mBidderType.toString(), mSlotUuid);
        }
    }

    private enum PrebidCacheEntryType {
        RESULT, ERROR
    }

    /**
     * The value is untyped; the entry type is what tells getError that casting it to PrebidError
     * is valid.
     */
    private static final class PrebidCacheValue {
        final PrebidCacheEntryType mEntryType;
        final Object mValue;

        PrebidCacheValue(PrebidCacheEntryType entryType, Object value) {
            mEntryType = entryType;
            mValue = value;
        }

        PrebidCacheEntryType getEntryType() {
            return mEntryType;
        }

        Object getValue() {
            return mValue;
        }
    }

    private final Map<PrebidCacheKey, PrebidCacheValue> mBidCache;

    public PrebidBidCache() {
        mBidCache = new HashMap<>();
    }

    void addError(BidderType bidderType, String slotUuid, PrebidError error) {
        if (slotUuid == null) return;
        mBidCache.put(new PrebidCacheKey(bidderType, slotUuid), new PrebidCacheValue(PrebidCacheEntryType.ERROR, error));
    }

    void addResult(BidderType bidderType, String slotUuid, Object result) {
        if (slotUuid == null) return;
        mBidCache.put(new PrebidCacheKey(bidderType, slotUuid), new PrebidCacheValue(PrebidCacheEntryType.RESULT, result));
    }

    /**
     * Returns the live map rather than a copy, so changes made through it affect the cache itself.
     */
    Map<PrebidCacheKey, PrebidCacheValue> getBidCache() {
        return mBidCache;
    }

    PrebidError getError(BidderType bidderType, String slotUuid) {
        if (slotUuid == null) return null;
        PrebidCacheValue value = mBidCache.get(new PrebidCacheKey(bidderType, slotUuid));
        if (value != null && value.getEntryType() == PrebidCacheEntryType.ERROR) {
            return (PrebidError) value.getValue();
        }
        return null;
    }

    Object getResult(BidderType bidderType, String slotUuid) {
        if (slotUuid == null) return null;
        PrebidCacheValue value = mBidCache.get(new PrebidCacheKey(bidderType, slotUuid));
        if (value != null && value.getEntryType() == PrebidCacheEntryType.RESULT) {
            return value.getValue();
        }
        return null;
    }
}
