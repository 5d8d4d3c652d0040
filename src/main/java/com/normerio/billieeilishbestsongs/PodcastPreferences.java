/*
 * Reads the stored playback mode from private shared preferences.
 */
package com.normerio.billieeilishbestsongs;

import android.content.Context;

/**
 * The listener's playback settings, kept in the "PodcastPreferences" file.
 */
final class PodcastPreferences {
    private static final String PREFS_NAME = "PodcastPreferences";
    private static final String PLAYBACK_MODE_KEY = "PLAYBACK_MODE";

    /**
     * STREAM unless another mode is stored.
     */
    static PlaybackMode getPlaybackMode(Context context) {
        // The stored string goes through valueOf, so a value that names no PlaybackMode constant
        // throws IllegalArgumentException.
        return PlaybackMode.valueOf(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(PLAYBACK_MODE_KEY, PlaybackMode.STREAM.name()));
    }
}
