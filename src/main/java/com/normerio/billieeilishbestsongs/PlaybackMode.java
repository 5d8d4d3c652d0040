/*
 * Has one constant, STREAM, so every non-null value of this type is STREAM.
 */
package com.normerio.billieeilishbestsongs;

/**
 * How tracks reach the player. Stored by name in PodcastPreferences.
 */
enum PlaybackMode {
    STREAM
}
