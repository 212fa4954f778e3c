package com.meldelix.sdk.mobileads.video;

/**
 * Told by a ZAPVideoView about its video: loaded, completed or failed, the quartiles reached
 * (0 start, 1 to 3, 4 complete), a stop before the end, and a tap on its redirect button.
 */
public interface ZAPVideoViewDelegate {

    void onVideoDidLoad(ZAPVideoView view);

    void onVideoDidComplete(ZAPVideoView view);

    void onVideoFailedToLoad(ZAPVideoView view);

    void videoReportQuartile(int quartile);

    void videoReportStop(long duration, long playhead);

    void onRedirectRequested(ZAPVideoView view);
}
