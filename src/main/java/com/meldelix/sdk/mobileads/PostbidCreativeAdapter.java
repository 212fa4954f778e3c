/*
 * A decorator that, unlike its base class, forwards loadPostbidAd to the wrapped adapter, and
 * inherits every other forwarding call unchanged.
 */
package com.meldelix.sdk.mobileads;

public class PostbidCreativeAdapter extends CreativeAdapterDecorator {

    public PostbidCreativeAdapter(CreativeAdapter primaryCreativeAdapter) {
        super(primaryCreativeAdapter);
    }

    @Override
    public void loadPostbidAd(PostbidConfiguration postbidConfiguration, String bidfloor) {
        primaryCreativeAdapter.loadPostbidAd(postbidConfiguration, bidfloor);
    }
}
