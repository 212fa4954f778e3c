// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk), written from its callers in this project.
package com.applovin.mediation;

/** How a banner view adapts its size. */
public class MaxAdViewConfiguration {
    public enum AdaptiveType { NONE, ANCHORED, INLINE }

    private final AdaptiveType adaptiveType;
    private final int adaptiveWidth;

    private MaxAdViewConfiguration(Builder builder) {
        this.adaptiveType = builder.adaptiveType;
        this.adaptiveWidth = builder.adaptiveWidth;
    }

    public static Builder builder() {
        return new Builder();
    }

    public AdaptiveType getAdaptiveType() { return adaptiveType; }

    public int getAdaptiveWidth() { return adaptiveWidth; }

    public static class Builder {
        private AdaptiveType adaptiveType = AdaptiveType.NONE;
        private int adaptiveWidth = -1;

        public Builder setAdaptiveType(AdaptiveType adaptiveType) {
            this.adaptiveType = adaptiveType;
            return this;
        }

        public Builder setAdaptiveWidth(int adaptiveWidth) {
            this.adaptiveWidth = adaptiveWidth;
            return this;
        }

        public MaxAdViewConfiguration build() {
            return new MaxAdViewConfiguration(this);
        }
    }
}
