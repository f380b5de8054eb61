/*
 * Starts SplashActivity from the launcher intent and advances the main looper 800 ms so it starts
 * HomeActivity. It then opens Home with that intent and checks the title: the app name while no
 * door is bound, and the door's name once one is bound. launch, started, bound and door come from
 * VisitorHost.
 */
package com.torsano.visitor.ui.component.splash;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.torsano.visitor.VisitorHost;
import com.torsano.visitor.model.storage.AppPrefs;
import com.torsano.visitor.ui.component.home.HomeActivity;

import org.junit.Test;

import java.time.Duration;

public class SplashActivityTest extends VisitorHost {

    @Test
    public void theSplashGoesHomeWhichShowsTheBoundDoorOrTheAppName() {
        // Marks the guide as finished before launching, so the splash's next screen is asserted to
        // be HomeActivity.
        AppPrefs.setMainGuideFinish(true);
        assertEquals("访客", startFromSplash().getTitleView().getText().toString());

        bound(door("C0:11:22:33:55:03", 3), 3, "阳光花园东大门");
        assertEquals("阳光花园东大门", startFromSplash().getTitleView().getText().toString());
    }

    private HomeActivity startFromSplash() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = launch(SplashActivity.class, launch);
        // Moves the looper clock 800 ms so the splash's delayed start of the next activity runs
        // before started() reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        Intent home = started(splash);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        return launch(HomeActivity.class, home);
    }
}
