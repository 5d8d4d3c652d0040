/*
 * Opens the URL in a MediaMetadataRetriever on the background thread, reads the four metadata
 * fields and hands them to the listener on the main thread.
 */
package com.normerio.billieeilishbestsongs;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a track on the web from the URL it is executed with.
 */
final class UrlTrackInfoTask extends TrackInfoTask<String, String[]> {
    private final Listener listener;

    UrlTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers form is the one that takes a remote URL
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readMetadata(retriever);
        }
        catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException for a source it cannot open; the empty
            // fields still reach the listener.
            return NO_METADATA;
        }
        finally {
            // Runs after the return value is computed, so the retriever is freed on success and on
            // failure alike.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] metadata) {
        listener.onMetadataReady(metadata[0], metadata[1], metadata[2], metadata[3]);
    }
}
