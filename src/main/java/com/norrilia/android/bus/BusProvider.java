/*
 * Supplies the single shared Otto bus. Posting goes through MainThreadBus, which delivers at once
 * when called on the main thread and otherwise queues the delivery on the main looper.
 */
package com.norrilia.android.bus;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The one event bus of the app. Controllers register and post from any thread; events always
 * reach the subscribers on the main thread, since subscribers update views.
 */
public final class BusProvider {

    private static final Bus BUS = new MainThreadBus();

    public static Bus getInstance() {
        return BUS;
    }

    private BusProvider() {
    }

    /**
     * A post made off the main thread is handed to the main looper and delivered from there.
     */
    private static class MainThreadBus extends Bus {

        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        MainThreadBus() {
            // ThreadEnforcer.ANY lets register and post be called from any thread without Otto
            // throwing.
            super(ThreadEnforcer.ANY);
        }

        @Override
        public void post(final Object event) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                // A post made off the main thread is delivered later, so the caller returns before
                // any subscriber runs.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MainThreadBus.super.post(event);
                    }
                });
            }
        }
    }
}
