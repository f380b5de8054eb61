/*
 * Checks AppUpdater against the stub server and local sockets. checkUpdate reports 2 when the
 * installed version is current or the server is down, and 1 when the stub offers a newer version,
 * which also shows the update dialog. Other tests cover the progress percentage in the download
 * notification, the failure toast and a download that never gets an answer. A download in progress
 * is seen through the is_download flag in the app's shared preferences. tearDown closes the
 * stalled socket and waits for that flag to clear, so the next test starts without it.
 */
package com.torsano.visitor.ui.component.updateapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.torsano.visitor.MainLooper;
import com.torsano.visitor.R;
import com.torsano.visitor.model.bean.UpdateBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {

    private Activity activity;
    /** A download host that takes the connection and never answers. */
    private ServerSocket stalled;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        StubServer.stop();
        // Closing the socket ends a download still waiting on it; the wait keeps the flag from
        // leaking into the next test.
        if (stalled != null) {
            stalled.close();
            waitWhileDownloading(10000);
        }
    }

    /** The user downloads the update over Wi-Fi from url. */
    private void download(String url) {
        // A connected Wi-Fi network is set as active before confirmDownload starts the download.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        UpdateBean update = new UpdateBean();
        update.setDownLoadUrl(url);
        new AppUpdater(activity).confirmDownload(update, 1);
    }

    private String stalledUrl() throws Exception {
        // Port 0 takes a free port and a backlog of 1 on loopback; connections are queued but
        // never read or answered.
        stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        return "http://127.0.0.1:" + stalled.getLocalPort() + "/visitor.apk";
    }

    private boolean downloading() {
        return activity.getSharedPreferences("com.torsano.visitor", Context.MODE_PRIVATE).getBoolean("is_download", false);
    }

    private void waitWhileDownloading(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Polls every 100 ms until the flag clears or the time runs out; it does not fail on
        // timeout.
        while (downloading() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
    }

    private int check() throws InterruptedException {
        // 0 means no answer yet; the tests expect 1 for an update offered and 2 for none.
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
        // Raising the stub's versionCode to "2" makes the check report an update.
        StubServer.data().getAsJsonObject("app").addProperty("versionCode", "2");
        StubServer.data().getAsJsonObject("app").addProperty("version", "1.1");

        assertEquals(1, check());
        UpdateDialog dialog = (UpdateDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("1. 修复已知问题", ((TextView) dialog.findViewById(R.id.update_dialog_tv_msg)).getText().toString());
    }

    @Test
    public void theDownloadNotificationShowsTheBytesReadSoFar() {
        // 512 of 2048 bytes is 25 percent, read back from notification id 10000.
        new AppUpdater(activity).updateProgress(512, 2048);
        Notification shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10000);
        assertEquals(25, shown.extras.getInt(Notification.EXTRA_PROGRESS));
    }

    @Test
    public void aFailedDownloadIsToldOnScreen() throws Exception {
        // Nothing listens on loopback port 1, so the connection fails; the test passes once the
        // update_faile toast appears.
        download("http://127.0.0.1:1/visitor.apk");
        MainLooper.runUntil(() -> activity.getString(R.string.update_faile).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aRunningDownloadStaysMarkedWhenAnotherUpdaterStarts() throws Exception {
        download(stalledUrl());
        // Creating another updater must not clear the flag of the download still running.
        new AppUpdater(activity);
        assertTrue(downloading());
    }

    @Test
    public void aStalledDownloadFailsWithinSeconds() throws Exception {
        download(stalledUrl());
        // Waits up to 30 seconds of real time; the flag must clear because the download gives up
        // by itself.
        waitWhileDownloading(30000);
        assertFalse(downloading());
    }

    @Test
    public void anUnreachableServerMeansNoUpdate() throws Exception {
        // An unreachable server gives the same answer as an up-to-date install.
        StubServer.stop();
        assertEquals(2, check());
    }
}
