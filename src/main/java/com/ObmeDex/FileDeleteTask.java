package com.ObmeDex;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files of the given paths off the main thread, and tells its listener on the main
 * thread whether all were deleted.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface FileDeleteResultListener {
        void onResult(boolean succeeded);
    }

    private final FileDeleteResultListener listener;

    FileDeleteTask(FileDeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // An empty array of paths gives true. A path that does not exist counts as a failure.
        boolean deleted = true;
        for (String path : paths) {
            // &= does not short-circuit, so every path is tried even after a failure.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Runs on the main thread.
        listener.onResult(deleted);
    }
}
