/*
 * Shared helpers for the track info subclasses. readMetadata collects four fields in a fixed order
 * that receivers index by position. NO_METADATA takes their place after a failure, and release
 * frees the retriever.
 */
package com.normerio.billieeilishbestsongs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info fetches. The work runs on AsyncTask's background thread and the result
 * is handed on in onPostExecute, which AsyncTask skips once cancel() was called: a cancelled task
 * delivers nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    interface Listener {
        void onMetadataReady(String title, String artist, String album, String year);
    }

    /**
     * What a failed read delivers, so the listener still ends the progress dialog.
     */
    static final String[] NO_METADATA = {"", "", "", ""};

    /**
     * Title, artist, album and year, each null when the file lacks it.
     */
    static String[] readMetadata(MediaMetadataRetriever retriever) {
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    /**
     * release is declared to throw IOException here, so the catch is needed to compile; the error
     * is only printed.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
}
