package com.elnobex.stonebwoy.songs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and reports on the main thread whether every file
 * is gone.
 */
public class FileDeleteTask extends AsyncTask<String,Void,Boolean> {
    public interface Callback {
        void onComplete(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback=callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success=true;
        for (String path : paths) {
            File file=new File(path);
            // A file that is already missing counts as deleted.
            if (file.exists() && !file.delete()) {
                success=false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread.
        callback.onComplete(success);
    }
}
