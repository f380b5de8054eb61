package com.torsano.linphone;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the call layer alive: creating the service starts LinphoneManager (and its core), destroying it
 * destroys them. Started with an ACTION_MAIN intent by the call screens, stopped when a call ends.
 */
public class LinphoneService extends Service {

    private static LinphoneService instance;

    public static boolean isReady() {
        return instance != null && LinphoneManager.isInstanciated();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LinphoneManager.createAndStart(this);
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        instance = null;
        LinphoneManager.destroy();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
