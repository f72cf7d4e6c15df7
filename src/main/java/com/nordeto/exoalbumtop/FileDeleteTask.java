package com.nordeto.exoalbumtop;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells its callback on the main thread whether all went.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface FileDeleteCallback {
        void onFinished(boolean allDeleted);
    }

    private final FileDeleteCallback callback;

    FileDeleteTask(final FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean allDeleted = true;
        for (final String path : paths) {
            allDeleted &= new File(path).delete();
        }
        return allDeleted;
    }

    @Override
    protected void onPostExecute(final Boolean allDeleted) {
        callback.onFinished(allDeleted);
    }
}
