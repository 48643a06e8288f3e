package com.fenbelix.levelapp.utils;

import android.os.AsyncTask;

/**
 * Runs an ITask's perform on an AsyncTask background thread with the first value given to execute,
 * then runs its onResult on the main thread. execute must receive at least one value, which may be
 * null, because params[0] is read.
 */
public class AsyncUtils {

    public interface ITask {
        /** Runs in the background with the value given to execute. */
        void perform(String param);

        /** Runs on the main thread once perform has returned. */
        void onResult();
    }

    public static class Task extends AsyncTask<String, Void, Void> {

        private final ITask task;

        public Task(ITask task) {
            this.task = task;
        }

        @Override
        protected Void doInBackground(String... params) {
            task.perform(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            task.onResult();
        }
    }
}
