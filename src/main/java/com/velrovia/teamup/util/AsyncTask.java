package com.velrovia.teamup.util;

/**
 * The app's AsyncTask base. TeamUpApplication loads this class on the main thread at start-up.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
