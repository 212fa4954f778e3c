package com.meldelix.sdk.mobileads;

/** The player's privacy choices as the SDK applies them. */
public interface MeldelixPrivacyPolicy {
    boolean isPlayerGDPRConsent();

    boolean isPlayerCCPAConsent();

    boolean isSubjectToGDPR();

    /** When the GDPR choice was last seen to change (ms since the epoch), 0 if never. */
    long getGDPRTimestamp();
}
