/*
 * Reacts to screen-on and screen-off broadcasts by notifying an optional listener, which is called
 * only when non-null, and by tracking the screen state. On screen on it sends a broadcast within
 * this app; on screen off it starts an activity within this app.
 */
package com.torsano.accesscontrol.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ScreenStateReceiver extends BroadcastReceiver {

    public interface ScreenStateListener {
        void onScreenOn();

        void onScreenOff();
    }

    private ScreenStateListener listener;
    private boolean screenOn = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            if (listener != null)
                listener.onScreenOn();
            Log.i("haha", "OnePixelActivity screenOn");
            screenOn = true;
            Intent mIntent = new Intent("com.torsano.accesscontrol.action.ACTION_SCREEN_ELEVATOR");
            mIntent.setPackage(context.getPackageName());
            context.sendBroadcast(mIntent);
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            if (listener != null)
                listener.onScreenOff();
            Log.i("haha", "OnePixelActivity screenOff");
            // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an activity;
            // setPackage keeps both the broadcast and this activity intent inside this app.
            Intent mIntent = new Intent("com.oecommuity.oeshop.activity.watchdog");
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mIntent.setPackage(context.getPackageName());
            context.startActivity(mIntent);
            screenOn = false;
        }
    }
}
