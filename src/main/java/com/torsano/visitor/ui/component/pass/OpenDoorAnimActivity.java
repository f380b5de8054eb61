/*
 * Full-screen door-opening animation screen that shows one mipmap image and closes itself two
 * seconds after it starts. The countdown runs on a Handler posted from onCreate, is restarted by
 * onNewIntent and is cancelled in onDestroy. Back presses are ignored, and leaving the screen
 * finishes it.
 */
package com.torsano.visitor.ui.component.pass;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.ImageView;

import com.torsano.visitor.App;
import com.torsano.visitor.R;

public class OpenDoorAnimActivity extends Activity {

    Handler handler;

    /**
     * Resolves the image by resource name in the app package. If the lookup or loading throws, the
     * error is printed and null is returned, which leaves the ImageView empty.
     */
    private static Drawable loadDrawable(String name) {
        Drawable drawable = null;
        try {
            Context context = App.getAppContext();
            int resourceId = context.getResources().getIdentifier(name, "mipmap", context.getPackageName());
            drawable = context.getResources().getDrawable(resourceId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return drawable;
    }

    private void startCloseTimer() {
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    finish();
                }
            }, 2000);
        }
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_open_door_anim);
        ImageView img = (ImageView) findViewById(R.id.iv_open_door_anim);
        img.setImageDrawable(loadDrawable("onekey_open_door"));
        handler = new Handler();
        startCloseTimer();
    }

    @Override
    public void onDestroy() {
        if (handler != null) {
            // Dropping pending callbacks stops the delayed finish from running against a destroyed
            // activity.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent clears the old countdown first, so the screen stays a full 2000 ms from the
        // latest launch rather than closing early.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        startCloseTimer();
    }

    @Override
    public void onPause() {
        finish();
        super.onPause();
    }

}
