package com.norrilia.android.utils;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

/**
 * This class is used for AsyncTasks. For API 11 and above it starts the tasks 
 * in the thread pool executor. Older versions execute the task on "default" executor.
 *
 */
public abstract class ChecklistAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * Method for starting task executed in Thread pool taking into account the version
     * of Android OS. Execution depends of the version of Android OS.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ChecklistAsyncTask<Params, Progress, Result> startTaskInBackground(Params... params) {
        // On HONEYCOMB and later, plain execute() runs tasks one at a time, so this path uses the
        // thread pool to let the task run alongside others.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            execute(params);
        }
        return this;
    }

    /**
     * Always uses plain execute(), so on HONEYCOMB and later this task waits behind other serially
     * executed tasks. Returns this so calls can be chained.
     */
    public ChecklistAsyncTask<Params, Progress, Result> startTask(Params... params) {
        execute(params);
        return this;
    }

}
