/*
 * Holds the player's media volume across an ad. The first setDesiredVolume saves the current
 * level. Later calls adjust the volume without replacing that saved level. restoreVolume writes
 * the saved level back and clears it, with -1 meaning nothing is saved. Without a context or
 * AudioManager, both methods do nothing.
 */
package com.meldelix.sdk.mobileads.util;

import android.content.Context;
import android.media.AudioManager;

/**
 * Sets the media volume that an ad plays at (a share 0..1 of the stream's maximum) and gives
 * the player's own volume back when the ad is done.
 */
public class AdVolumeSettings {
    private static final String LOG_TAG = AdVolumeSettings.class.getSimpleName();
    private final AudioManager mAudioManager;
    private int mSavedVolume = -1;

    public AdVolumeSettings(Context context) {
        mAudioManager = context != null ? (AudioManager) context.getSystemService(Context.AUDIO_SERVICE) : null;
    }

    public void setDesiredVolume(float volume) {
        if (mAudioManager == null) {
            return;
        }
        try {
            int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // The share is clamped to 0..1 and then scaled. With a maximum of 15, 0.5 gives
            // round(7.5) = 8, and 1.7 is clamped to give 15.
            int desired = Math.round(Math.max(0f, Math.min(1f, volume)) * max);
            int current = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Saved only when nothing is saved yet, so a second ad-volume call cannot overwrite
            // the player's level with an ad level.
            if (mSavedVolume < 0) {
                mSavedVolume = current;
            }
            // Skips the system call when the stream is already at the target.
            if (desired != current) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, desired, 0);
            }
        } catch (SecurityException e) {
            AdLog.w(LOG_TAG, "Unable to set the ad volume: " + e.getMessage());
        }
    }

    public void restoreVolume() {
        if (mAudioManager == null || mSavedVolume < 0) {
            return;
        }
        try {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mSavedVolume, 0);
        } catch (SecurityException e) {
            AdLog.w(LOG_TAG, "Unable to restore the volume: " + e.getMessage());
        }
        // Cleared even when the restore threw, so the next ad saves the level it finds then.
        mSavedVolume = -1;
    }
}
