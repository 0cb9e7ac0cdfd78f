/*
 * AsyncTask that deletes the file at its first path on a background thread and passes
 * File.delete's result to the listener on the main thread. A missing file and a failed delete both
 * report false, and any paths after the first are ignored.
 */
package com.dalravik.djmatamematameoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file in the background and reports whether it went.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface DeleteResultListener {
        void onResult(boolean result);
    }

    private final DeleteResultListener listener;

    FileDeleter(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        listener.onResult(result);
    }
}
