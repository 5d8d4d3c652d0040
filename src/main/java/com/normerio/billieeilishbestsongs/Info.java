/*
 * A holder of four strings, set once in the constructor and read through package-private final
 * fields.
 */
package com.normerio.billieeilishbestsongs;

/**
 * A track's metadata as the compact screens' InfoCallback receives it.
 */
final class Info {
    final String title;
    final String artist;
    final String album;
    final String year;

    Info(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
