/*
 * Deletes each given path on a background thread, then on the main thread passes the callback true
 * only when every delete succeeded; with no paths it reports true.
 */
package com.torlelor.WoodpeckerBirdSounds;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports to the callback whether all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onComplete(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= keeps the result false once any delete fails, while the remaining paths are still
            // tried.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
