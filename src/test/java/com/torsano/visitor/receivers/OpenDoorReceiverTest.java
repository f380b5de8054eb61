/*
 * Checks that OpenDoorReceiver, registered with LocalBroadcastManager for the open-door result
 * action, hands the broadcast's status code and message to a listener added under a key.
 */
package com.torsano.visitor.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.torsano.visitor.R;
import com.torsano.visitor.callback.ResultListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OpenDoorReceiverTest {

    @Test
    public void relaysTheOpenResultToItsListenerOverALocalBroadcast() {
        Context context = RuntimeEnvironment.getApplication();
        // The listener writes the type and message into this two-slot array so the test can read
        // them afterwards.
        final Object[] got = new Object[2];
        ResultListener listener = new ResultListener() {
            @Override
            public void onResult(int type, String msg) {
                got[0] = type;
                got[1] = msg;
            }
        };
        OpenDoorReceiver.addListener("test", listener);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        manager.registerReceiver(new OpenDoorReceiver(), new IntentFilter("com.torsano.visitor.open.door.result"));

        manager.sendBroadcast(new Intent("com.torsano.visitor.open.door.result")
                .putExtra("extra_status_code", 1)
                .putExtra("extra_status_msg", context.getString(R.string.app_name)));
        // LocalBroadcastManager delivers through a handler on the main thread, so the looper must
        // idle before got holds anything.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, got[0]);
        // The expected text is the app_name string as the test's resources resolve it.
        assertEquals("访客", got[1]);
    }
}
