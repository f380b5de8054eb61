package com.torsano.visitor.ui.component.updateapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.torsano.visitor.MainLooper;
import com.torsano.visitor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    private int check() throws InterruptedException {
        final int[] state = {0};
        new AppUpdater(activity).checkUpdate(activity, s -> state[0] = s);
        MainLooper.runUntil(() -> state[0] != 0);
        return state[0];
    }

    @Test
    public void theInstalledVersionIsCurrent() throws Exception {
        assertEquals(2, check());
    }

    @Test
    public void aNewerVersionIsOfferedOnMobileData() throws Exception {
        StubServer.data().getAsJsonObject("app").addProperty("versionCode", "2");
        StubServer.data().getAsJsonObject("app").addProperty("version", "1.1");

        assertEquals(1, check());
        UpdateDialog dialog = (UpdateDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("1. 修复已知问题", ((TextView) dialog.findViewById(R.id.update_dialog_tv_msg)).getText().toString());
    }

    @Test
    public void theDownloadNotificationShowsTheBytesReadSoFar() {
        new AppUpdater(activity).updateProgress(512, 2048);
        Notification shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10000);
        assertEquals(25, shown.extras.getInt(Notification.EXTRA_PROGRESS));
    }

    @Test
    public void anUnreachableServerMeansNoUpdate() throws Exception {
        StubServer.stop();
        assertEquals(2, check());
    }
}
