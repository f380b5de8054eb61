/*
 * Drives HomeActivity through VisitorHost's helpers: the first-run guide, scanning for and binding
 * a door, the door choice dialog, the checks on a call entry, the pass panel and the update offer.
 * door puts a door in range. bound and scanned give a TallenoDevice that is already bound or
 * named. run takes a condition and a limit in milliseconds, and its result is asserted as whether
 * the condition held in time. Every test except the first marks the guide finished before launch,
 * because while the guide is up no scan starts.
 */
package com.torsano.visitor.ui.component.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.widget.TextView;

import com.torsano.accesscontrol.model.TallenoDevice;
import com.torsano.visitor.R;

import com.torsano.visitor.VisitorHost;
import com.torsano.visitor.model.bean.Auth;
import com.torsano.visitor.model.storage.AppPrefs;
import com.torsano.visitor.ui.component.pass.PassedActivity;
import com.torsano.visitor.ui.component.updateapp.AppUpdater;
import com.torsano.visitor.ui.component.updateapp.UpdateDialog;
import com.torsano.visitor.utils.ReceiverUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import stubs.server.StubServer;


public class HomeActivityTest extends VisitorHost {

    @Test
    public void theFirstRunGuideTakesTwoStepsAndThenStartsTheDoorScan() {
        HomeActivity home = launch(HomeActivity.class, new Intent());
        View screen = home.getWindow().getDecorView();
        // The first guide hint is on screen straight after launch.
        assertNotNull(find(screen, "点击这里选择附近的门禁"));
        // The condition never holds, so run only lets up to 300 ms pass; no scan may have started
        // while the guide shows.
        run(() -> false, 300);
        assertEquals(0, activeScans());

        // The first button moves to the second step, which replaces the first hint.
        click(screen, "下一步");
        assertNull(find(screen, "点击这里选择附近的门禁"));
        assertNotNull(find(screen, "知道了"));

        // Finishing the second step stores the guide as finished, and only then does exactly one
        // LE scan start, within up to 10 s.
        click(screen, "知道了");
        assertNull(find(screen, "知道了"));
        assertTrue(AppPrefs.isMainGuideFinished());
        assertTrue(run(() -> activeScans() == 1, 10000));
    }

    @Test
    public void theOneDoorInRangeComesBackNamedAndIsBoundByItself() {
        AppPrefs.setMainGuideFinish(true);
        // Door 3, at address C0:11:22:33:55:03, is the only door in range.
        door("C0:11:22:33:55:03", 3);
        HomeActivity home = launch(HomeActivity.class, new Intent());

        // With a single named door in the result the activity binds it without asking. The
        // server's name for door 3 is stored and also becomes the title.
        assertTrue(run(() -> AppPrefs.isDeviceBound(), 30000));
        assertEquals("阳光花园东大门", AppPrefs.getBindedDevice().getDeviceName());
        assertEquals("阳光花园东大门", home.getTitleView().getText().toString());
    }

    @Test
    public void severalDoorsOpenTheChoiceDialogAndATapOnTheTitleRescansAndOpensItAgain() {
        AppPrefs.setMainGuideFinish(true);
        door("C0:11:22:33:55:03", 3);
        // Two doors in range mean no binding by itself; the choice dialog must list both names.
        door("C0:11:22:33:55:05", 5);
        HomeActivity home = launch(HomeActivity.class, new Intent());

        assertTrue(run(() -> listShows("阳光花园东大门", "阳光花园1栋1单元门"), 30000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("选择门禁", ((TextView) dialog.findViewById(R.id.dialog_tv_title)).getText().toString());
        // Choosing a door closes the dialog and sets the title at once; the binding follows within
        // 5 s.
        click(dialog.getWindow().getDecorView(), "阳光花园1栋1单元门");
        assertFalse(dialog.isShowing());
        assertEquals("阳光花园1栋1单元门", home.getTitleView().getText().toString());
        assertTrue(run(() -> AppPrefs.isDeviceBound(), 5000));
        assertEquals("阳光花园1栋1单元门", AppPrefs.getBindedDevice().getDeviceName());

        // Tapping the title reopens the same dialog with its list emptied, so door 3's name is
        // absent right after the tap. It shows again only when the new scan comes back.
        home.getTitleView().performClick();
        assertTrue(dialog.isShowing());
        assertFalse(listShows("阳光花园东大门"));
        assertTrue(run(() -> listShows("阳光花园东大门", "阳光花园1栋1单元门"), 30000));
    }

    /** Binding by itself takes the one door of the list the screen keeps, not of the last scan alone. */
    @Test
    public void aDoorStillListedIsBoundByItselfWhenTheLastScanFoundNone() {
        AppPrefs.setMainGuideFinish(true);
        // Door 3 is named here and its result is delivered by hand through scanResult.
        TallenoDevice east = scanned(door("C0:11:22:33:55:03", 3), 3, "阳光花园东大门");
        HomeActivity home = launch(HomeActivity.class, new Intent());
        // The title tap opens the choice dialog, and the result with door 3 arrives while it
        // shows, so door 3 enters the screen's list. The dialog is then dismissed without a
        // choice.
        home.getTitleView().performClick();
        scanResult(east);
        ShadowDialog.getLatestDialog().dismiss();

        // An empty result follows, yet door 3 is bound, because it is the one door still in the
        // screen's list.
        scanResult();
        assertEquals("阳光花园东大门", home.getTitleView().getText().toString());
        assertTrue(AppPrefs.isDeviceBound());
    }

    /** A scan result as the door-name service hands it on. */
    private static void scanResult(TallenoDevice... devices) {
        // The result broadcast carries status 1 and the devices as a parcelable list; called with
        // no arguments, it sends an empty list.
        ReceiverUtils.sendBroadcast(new Intent("com.torsano.visitor.scan.devices.result")
                .putExtra("extra_status_code", 1)
                .putParcelableArrayListExtra("extra_scan_device_device_list", new ArrayList<>(Arrays.asList(devices))));
        // Idles the main looper so the broadcast has been handled before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anEntryThatCannotBeCalledShowsItsMessageAndCallsNobody() {
        AppPrefs.setMainGuideFinish(true);
        // Door 3 is bound before launch, so the keypad and the call button act on it.
        bound(door("C0:11:22:33:55:03", 3), 3, "阳光花园东大门");
        HomeActivity home = launch(HomeActivity.class, new Intent());
        View screen = home.getWindow().getDecorView();
        View keyboard = screen.findViewById(R.id.home_keyboard);
        View call = screen.findViewById(R.id.home_acib_call);

        // Each bad entry is refused with a toast and calls nobody. The entries are, in turn: empty
        // input, three digits (020), and eleven digits after eight more keys (02045678901), which
        // has a phone number's length but not its form.
        call.performClick();
        assertEquals("请输入房号或业主手机号", ShadowToast.getTextOfLatestToast());
        for (String key : Arrays.asList("0", "2", "0")) {
            click(keyboard, key);
        }
        call.performClick();
        assertEquals("请输入4位房号（楼层+房间）或11位手机号", ShadowToast.getTextOfLatestToast());
        for (String key : Arrays.asList("4", "5", "6", "7", "8", "9", "0", "1")) {
            click(keyboard, key);
        }
        call.performClick();
        assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The field still holds the malformed number, yet the network message shows, so the
        // network is checked before the phone number's form.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        call.performClick();
        assertEquals("网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the network back, the bound-device broadcast, sent with no extras, clears the
        // selection; run waits up to 1 s for that.
        ReceiverUtils.sendBroadcast(new Intent("com.torsano.visitor.binded.device"));
        run(() -> home.getSelectedDevice() == null, 1000);
        call.performClick();
        assertEquals("请先选择门禁", ShadowToast.getTextOfLatestToast());

        // One more second passes so a late start would show up; no activity may have started and
        // no dialog opened.
        run(() -> false, 1000);
        assertNull(started(home));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void withAValidPassThePanelShowsTheTimeLeftAndOpenDoorGoesToThePassScreen() {
        AppPrefs.setMainGuideFinish(true);
        TallenoDevice device = bound(door("C0:11:22:33:55:03", 3), 3, "阳光花园东大门");
        Auth auth = new Auth();
        auth.setDeviceId(device.getDeviceId());
        auth.setAuthCode("123456");
        auth.setExpireTime(System.currentTimeMillis() + 5 * 60 * 1000);
        // A pass for the bound door, valid for five minutes, is saved before launch, so the panel
        // opens in its pass state.
        AppPrefs.saveAuth(auth);
        HomeActivity home = launch(HomeActivity.class, new Intent());
        View screen = home.getWindow().getDecorView();

        TextView timeLeft = screen.findViewById(R.id.home_tv_effective_time);
        // Depending on how much time has passed, the countdown reads 04:xx or 05:xx. The keypad's
        // input field is absent from this panel.
        assertTrue(run(() -> timeLeft.getText().toString().matches("有效时间还剩 0[45]:\\d\\d"), 3000));
        assertNull(screen.findViewById(R.id.home_et_no));
        screen.findViewById(R.id.home_btn_open_door).performClick();
        // Open door starts PassedActivity and hands it the door's name and the saved pass.
        Intent pass = started(home);
        assertEquals(PassedActivity.class.getName(), pass.getComponent().getClassName());
        assertEquals("阳光花园东大门", pass.getStringExtra("extra_device_name"));
        assertEquals("123456", ((Auth) pass.getParcelableExtra("extra_auth_obj")).getAuthCode());
    }

    /** The pass runs out while the panel shows it: the door stays shut, and re-calling stays open. */
    @Test
    public void whenThePassRunsOutThePanelKeepsReCallUsable() {
        AppPrefs.setMainGuideFinish(true);
        TallenoDevice device = bound(door("C0:11:22:33:55:03", 3), 3, "阳光花园东大门");
        Auth auth = new Auth();
        auth.setDeviceId(device.getDeviceId());
        auth.setAuthCode("123456");
        // The pass lasts 1.5 s, so it runs out while the panel shows, well within the 5 s allowed
        // below.
        auth.setExpireTime(System.currentTimeMillis() + 1500);
        AppPrefs.saveAuth(auth);
        View screen = launch(HomeActivity.class, new Intent()).getWindow().getDecorView();

        TextView timeLeft = screen.findViewById(R.id.home_tv_effective_time);
        assertTrue(run(() -> "通行证已过期".equals(timeLeft.getText().toString()), 5000));
        assertFalse(screen.findViewById(R.id.home_btn_open_door).isEnabled());
        assertTrue(screen.findViewById(R.id.home_btn_re_call).isEnabled());
    }

    /**
     * The download runs to its end; the package then fails the app's check (the stand-in's package
     * is signed with no key, the app's signing key being absent), so it is not handed on.
     */
    @Test
    public void confirmingAnOfferedUpdateDownloadsThePackageWithProgressAndChecksIt() throws Exception {
        AppPrefs.setMainGuideFinish(true);
        // The server's app entry is set to versionCode 2 and version 1.1, which the test expects
        // to be offered.
        StubServer.data().getAsJsonObject("app").addProperty("versionCode", "2");
        StubServer.data().getAsJsonObject("app").addProperty("version", "1.1");
        HomeActivity home = launch(HomeActivity.class, new Intent());
        // Registers one running task whose top and base activity are HomeActivity.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = task.baseActivity = home.getComponentName();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));

        // The update dialog must show within 10 s, with the offered version in its title.
        assertTrue(run(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog, 10000));
        Dialog update = ShadowDialog.getLatestDialog();
        assertEquals("发现新版本 1.1", ((TextView) update.findViewById(R.id.dialog_tv_title)).getText().toString());
        // Confirming first brings up a mobile-data notice; continuing closes it and the download
        // begins.
        update.findViewById(R.id.update_dialog_btn_sure).performClick();
        Dialog mobileData = ShadowDialog.getLatestDialog();
        assertEquals("当前为移动网络，下载将消耗流量，是否继续？",
                ((TextView) mobileData.findViewById(R.id.notice_tv_msg)).getText().toString());
        click(mobileData.getWindow().getDecorView(), "继续下载");
        assertFalse(mobileData.isShowing());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The download has ended once the invalid-package toast shows, within up to 20 s.
        // Notification 10000 then reads as complete, and the saved file must equal
        // target/visitor.ap_ byte for byte.
        assertTrue(run(() -> "安装包无效，请重新下载".equals(ShadowToast.getTextOfLatestToast()), 20000));
        Notification progress = shadowOf(notifications).getNotification(10000);
        assertEquals("下载完成，点击安装", shadowOf(progress).getContentText().toString());
        assertArrayEquals(Files.readAllBytes(new File("target/visitor.ap_").toPath()),
                Files.readAllBytes(new File(AppUpdater.downloadPath, "visitor.apk").toPath()));
    }

    /** The door dialog is open and lists these doors. */
    private static boolean listShows(String... names) {
        // Returns false when no dialog exists, when the latest one is hidden, or when any name is
        // missing from it. With no names given, any showing dialog passes.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return false;
        }
        for (String name : names) {
            if (find(dialog.getWindow().getDecorView(), name) == null) {
                return false;
            }
        }
        return true;
    }

    private int activeScans() {
        // Counts the active scans on the shadow of the adapter's LE scanner, which is how the
        // tests see whether the activity started scanning.
        return shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE))
                .getAdapter().getBluetoothLeScanner()).getActiveScans().size();
    }
}
