/*
 * Shows the splash layout and, 800 ms after first becoming visible, opens HomeActivity and
 * finishes itself.
 */
package com.torsano.visitor.ui.component.splash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.torsano.visitor.R;
import com.torsano.visitor.ui.component.timer.DelayedTask;
import com.torsano.visitor.ui.component.home.HomeActivity;

public class SplashActivity extends Activity {

    DelayedTask<SplashActivity> activityTask;
    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A launch that only brings an existing task to the front finishes at once, without
        // showing the splash.
        if ((intent.getFlags()&Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)!=0) {
            finish();
            return;
        }

        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancels the pending jump when the screen is left before 800 ms, but keeps activityTask.
        if (handler != null && activityTask != null) {
            handler.removeCallbacks(activityTask);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first resume schedules the delayed jump; a later resume goes home at once, so
        // returning during the splash skips the rest of the wait.
        if (activityTask == null) {
            activityTask = new DelayedTask<SplashActivity>(this) {
                @Override
                public void onRun() {
                    goToHome();
                }
            };
            handler = new Handler();
            handler.postDelayed(activityTask, 800);
        } else goToHome();
    }

    private void goToHome(){
        startActivity(new Intent(SplashActivity.this, HomeActivity.class));
        finish();
    }
}
