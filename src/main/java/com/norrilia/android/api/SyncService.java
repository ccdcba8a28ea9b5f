/*
 * Runs as a sticky started service that turns each start request into a message on its own
 * background HandlerThread. The handler asks SyncServiceStarter for a latest sync and then stops
 * the service for that start id. onCreate builds the thread and handler, onStartCommand posts one
 * message per start, and onDestroy quits the looper.
 */
package com.norrilia.android.api;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.norrilia.android.config.AppConfig;
import com.norrilia.android.log.ChecklistLogger;

import java.lang.ref.WeakReference;
import java.util.Date;

public class SyncService extends Service {

    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;

    /**
     * Static and holding the service through a WeakReference, so a queued message does not keep
     * the service reachable. If mService.get() returns null, handleMessage throws, and the
     * exception is logged.
     */
    public static class ServiceHandler extends Handler {
        private final WeakReference<SyncService> mService;

        public ServiceHandler(Looper looper, SyncService service) {
            super(looper);
            mService = new WeakReference<SyncService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                Context context = mService.get();
                SyncServiceStarter.startLatestSync(context);
                // stopSelf with a start id stops the service only if no newer start has arrived
                // since, so a later request keeps it alive.
                mService.get().stopSelf(msg.arg1);
            } catch (Exception e) {
                ChecklistLogger.exception("SyncService.handleMessage", e);
            }
        }
    }

    @Override
    public void onCreate() {
        if (AppConfig.isDebug()) {
            Log.d("SyncService.onCreate",new Date().toString());
        }
        try {
            HandlerThread thread = new HandlerThread("ServiceStartArguments", android.os.Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            mServiceLooper = thread.getLooper();
            mServiceHandler = new ServiceHandler(mServiceLooper, this);
        } catch (Exception e) {
            ChecklistLogger.exception("SyncService.onCreate",e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (AppConfig.isDebug()) {
            Log.d("SyncService", "onStartCommand:" + new Date().toString());
        }
        try {
            Message msg = mServiceHandler.obtainMessage();
            msg.arg1 = startId;
            mServiceHandler.sendMessage(msg);
        } catch (Exception e) {
            ChecklistLogger.exception("SyncService.onStartCommand", e);
        }
        // START_STICKY asks the system to recreate the service after it is killed. A restart may
        // deliver a null intent, which this method does not read.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public void onDestroy() {
        if (AppConfig.isDebug()) {
            Log.d("SyncService.onDestroy",new Date().toString());
        }
        // Each created service starts its own thread, so it ends with the service.
        if (mServiceLooper != null) {
            mServiceLooper.quit();
        }
    }
}
