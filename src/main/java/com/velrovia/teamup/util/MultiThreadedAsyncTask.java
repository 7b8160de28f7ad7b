package com.velrovia.teamup.util;

import android.os.AsyncTask;

/**
 * Abstract class which allows execution of {@link android.os.AsyncTask}s on multiple
 * or a single thread. Call {@link #executeThreaded(Object[])} if you want it to run
 * in parallel with other tasks on the thread pool, or {@link #execute(Object[])} if
 * you want it to run serially with other tasks.
 *
 * @param <P> Parameters ({@link android.os.AsyncTask})
 * @param <I> Intermediates ({@link android.os.AsyncTask})
 * @param <R> Results ({@link android.os.AsyncTask})
 * @see android.os.AsyncTask
 */
public abstract class MultiThreadedAsyncTask<P, I, R> extends AsyncTask<P, I, R> {

    /**
     * Execute an {@link android.os.AsyncTask} on a (thread pool) thread, so you
     * can run it on multiple threads. The return value is the same {@link android.os.AsyncTask}
     * so you can still call {@link android.os.AsyncTask#cancel(boolean)} and similar
     * method calls like normal.
     *
     * @param params {@link android.os.AsyncTask} parameters
     * @return the {@link android.os.AsyncTask} instance so you can still control it
     */
    public final AsyncTask<P, I, R> executeThreaded(P... params) {
        // THREAD_POOL_EXECUTOR may run this task at the same time as others, unlike plain execute.
        // As with any AsyncTask, a second execution of the same instance throws
        // IllegalStateException.
        return super.executeOnExecutor(THREAD_POOL_EXECUTOR, params);
    }
}
