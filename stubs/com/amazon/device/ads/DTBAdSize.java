// Stand-in for the Amazon Publisher Services (APS / DTB) SDK, written from its callers in this project.
package com.amazon.device.ads;

/** A slot to bid on: its size and its slot UUID. */
public class DTBAdSize {
    private final int width;
    private final int height;
    private final String slotUUID;

    public DTBAdSize(int width, int height, String slotUUID) {
        this.width = width;
        this.height = height;
        this.slotUUID = slotUUID;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public String getSlotUUID() { return slotUUID; }

    public boolean isInterstitialAd() { return false; }

    public boolean isVideo() { return false; }

    /** A full-screen display slot. */
    public static class DTBInterstitialAdSize extends DTBAdSize {
        public DTBInterstitialAdSize(String slotUUID) {
            super(9999, 9999, slotUUID);
        }

        @Override
        public boolean isInterstitialAd() { return true; }
    }

    /** A video slot. */
    public static class DTBVideo extends DTBAdSize {
        public DTBVideo(int playerWidth, int playerHeight, String slotUUID) {
            super(playerWidth, playerHeight, slotUUID);
        }

        @Override
        public boolean isVideo() { return true; }
    }
}
