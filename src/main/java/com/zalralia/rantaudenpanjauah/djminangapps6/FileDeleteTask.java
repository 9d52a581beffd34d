package com.zalralia.rantaudenpanjauah.djminangapps6;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports on the main thread whether
 * it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface ResultListener {
        void onFinished(boolean result);
    }

    private final ResultListener listener;

    public FileDeleteTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        this.listener.onFinished(result);
    }
}
