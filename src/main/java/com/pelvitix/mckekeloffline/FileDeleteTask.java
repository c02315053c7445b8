package com.pelvitix.mckekeloffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the UI thread whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback pCallback) {
        callback = pCallback;
    }

    @Override
    protected Boolean doInBackground(String... pPaths) {
        boolean success = true;
        for (String path : pPaths) {
            File file = new File(path);
            if (!file.delete() && file.exists()) success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean pSuccess) {
        if (callback != null) callback.onDeleted(pSuccess);
    }
}
