// Stand-in for the ATS SDK (authenticated traffic solution), which can't be had here; written from
// its caller in this project (ATSRunner). It starts for one placement and makes an envelope from
// the placement and the hashed identifiers it can use (email, phone).
package com.liveramp.ats;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

public final class LRAtsManager {
    private static final String SDK_VERSION = "2.6.0";
    private static String sPlacementId;

    private LRAtsManager() { }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    /**
     * Starts the SDK for a placement. It stays on that placement: false when it was started for
     * another one.
     */
    public static synchronized boolean initialize(String placementId) {
        if (sPlacementId != null && !sPlacementId.equals(placementId)) {
            return false;
        }
        sPlacementId = placementId;
        return true;
    }

    /**
     * The envelope for the hashed identifiers (type to SHA-256 hex), or null when none of them is
     * of a type it uses.
     *
     * @throws IllegalStateException when the SDK has not been started
     */
    public static synchronized String getEnvelope(Map<String, String> hashedIdentifiers) {
        if (sPlacementId == null) {
            throw new IllegalStateException("ATS SDK is not initialized");
        }
        StringBuilder text = new StringBuilder(sPlacementId);
        boolean used = false;
        for (Map.Entry<String, String> identifier : new TreeMap<>(hashedIdentifiers).entrySet()) {
            if (identifier.getKey().equals("email") || identifier.getKey().equals("phone")) {
                text.append('|').append(identifier.getKey()).append('=').append(identifier.getValue().toLowerCase());
                used = true;
            }
        }
        if (!used) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.toString().getBytes(StandardCharsets.UTF_8));
            return "Ae" + Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
