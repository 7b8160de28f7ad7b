package com.velrovia.teamup.util;

import java.util.concurrent.Executor;

/**
 * Should be used if you want to run the {@link Runnable} in the current thread.
 */
public class CurrentThreadExecutor implements Executor {

    @Override
    public void execute(Runnable runnable) {
        // Runs synchronously on the calling thread, so exceptions reach the caller of execute.
        runnable.run();
    }
}
