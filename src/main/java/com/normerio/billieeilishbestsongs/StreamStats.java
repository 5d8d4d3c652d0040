/*
 * Immutable holder for one reading of a stream's status line, built by StreamTrackInfoTask from
 * the line's seven comma-separated fields.
 */
package com.normerio.billieeilishbestsongs;

/**
 * A live stream's figures as its server's 7.html status line gives them: current listeners,
 * status (1 while a source is on air), peak, maximum, unique listeners, bitrate in kbps and the
 * song title.
 */
final class StreamStats {
    /**
     * Zero counts and an empty title, standing for a stream that reports nothing.
     */
    private static final StreamStats EMPTY = new StreamStats(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /**
     * Compare this with 1 rather than treating it as a flag; any other value is kept exactly as
     * parsed.
     */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /**
     * The number as the server reports it, so a 128 kbps stream gives 128.
     */
    final int bitrate;
    private final String songTitle;

    StreamStats(int currentListeners, int online, int peakListeners, int maxListeners,
                int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * Always the same instance, so callers can tell "no stats" by identity.
     */
    static StreamStats empty() {
        return EMPTY;
    }

    /**
     * Never null; "" when the server names no song.
     */
    String getSongTitle() {
        return songTitle;
    }
}
