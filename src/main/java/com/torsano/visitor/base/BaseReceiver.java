/*
 * BroadcastReceiver base whose onReceive does nothing, so broadcasts are ignored unless a subclass
 * overrides it.
 */
package com.torsano.visitor.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BaseReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
