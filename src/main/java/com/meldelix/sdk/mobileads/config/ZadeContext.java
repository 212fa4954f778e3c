package com.meldelix.sdk.mobileads.config;

import java.util.HashMap;
import java.util.Map;

/**
 * What the game tells the SDK about the player and itself at start: the user context (ids and
 * targeting), the mediator context, and the attributes sent with the EOS request.
 */
public class ZadeContext {
    private final UserContext mUserContext;
    private final MediatorContext mMediatorContext;
    private final EOSContext mEOSContext;

    public ZadeContext() {
        this(new UserContext(), null, new EOSContext());
    }

    public ZadeContext(UserContext userContext, MediatorContext mediatorContext, EOSContext eosContext) {
        mUserContext = userContext != null ? userContext : new UserContext();
        mMediatorContext = mediatorContext;
        mEOSContext = eosContext;
    }

    public UserContext getUserContext() {
        return mUserContext;
    }

    public MediatorContext getMediatorContext() {
        return mMediatorContext;
    }

    public EOSContext getEOSContext() {
        return mEOSContext;
    }

    @Override
    public String toString() {
        return "ZadeContext{userContext=" + mUserContext
                + ", mediator=" + (mMediatorContext != null ? mMediatorContext.getMediatorType() : null)
                + ", eosAttributes=" + (mEOSContext != null ? mEOSContext.getAttributes() : null) + '}';
    }

    /** The game's own attributes for the EOS request (sent as request.custom.&lt;name&gt;). */
    public static class EOSContext {
        private final Map<String, String> mAttributes = new HashMap<>();

        public EOSContext() { }

        public EOSContext(Map<String, String> attributes) {
            if (attributes != null) {
                mAttributes.putAll(attributes);
            }
        }

        public void addAttribute(String name, String value) {
            mAttributes.put(name, value);
        }

        /** The live, mutable map. */
        public Map<String, String> getAttributes() {
            return mAttributes;
        }
    }
}
