/*
 * Pulls four metadata strings from one asset in doInBackground and hands them to the listener in
 * onPostExecute.
 */
package com.normerio.billieeilishbestsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled track's metadata from the AssetFileDescriptor it is executed with, and closes
 * that descriptor.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final Listener listener;

    AssetTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read; any others passed in are ignored.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The asset is a slice of the package file, hence the offset and length
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readMetadata(retriever);
        }
        catch (RuntimeException e) {
            // A file the retriever cannot parse yields NO_METADATA instead of failing the task.
            return NO_METADATA;
        }
        finally {
            release(retriever);
            try {
                afd.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] metadata) {
        // Reads indices 0 to 3, so both readMetadata and NO_METADATA must supply at least four
        // entries.
        listener.onMetadataReady(metadata[0], metadata[1], metadata[2], metadata[3]);
    }
}
