/*
 * Keeps the callback given at construction as its only state: execute passes the path,
 * doInBackground deletes it on a worker thread, and onPostExecute hands the boolean to that
 * callback.
 */
package com.normerio.billieeilishbestsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the UI thread and reports the result of File.delete on the UI thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; delete also returns false for a missing file or a non-empty
        // directory.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
