package com.velrovia.teamup.event;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Holds the app's single Otto bus. Events may be posted from any thread; subscribers always get
 * them on the main thread, because a post from another thread is handed to the main Looper.
 */
public final class BusProvider {

    private static final Bus BUS = new MainThreadBus();

    private BusProvider() {
    }

    public static Bus getBus() {
        return BUS;
    }

    /**
     * Delivers on the main thread. A post made on the main thread is delivered at once, one made
     * elsewhere is delivered later from the main Looper.
     */
    private static class MainThreadBus extends Bus {

        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        MainThreadBus() {
            super(ThreadEnforcer.ANY);
        }

        @Override
        public void post(final Object event) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                mainHandler.post(() -> MainThreadBus.super.post(event));
            }
        }
    }
}
