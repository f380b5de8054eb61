/*
 * Drives PassedActivity through VisitorHost. openPass binds door 5, saves a client, an owner and a
 * pass valid for the given time, then launches the screen with the door's name and the pass in its
 * intent. The first test opens the door through a BleDoor, follows the open record to
 * PropertyApi.records and resets the pass. The others check expiry and a launch without a pass.
 */
package com.torsano.visitor.ui.component.pass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.torsano.accesscontrol.model.TallenoDevice;
import com.torsano.visitor.R;
import com.torsano.visitor.VisitorHost;
import com.torsano.visitor.model.bean.Auth;
import com.torsano.visitor.model.bean.ClientInfo;
import com.torsano.visitor.model.bean.OwnerInfo;
import com.torsano.visitor.model.storage.AppPrefs;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.device.BleDoor;
import stubs.server.PropertyApi;

public class PassedActivityTest extends VisitorHost {

    @Test
    public void thePassShowsItsCodeAndTimeLeftOpensTheDoorRecordsItAndIsResetAfterConfirming() {
        BleDoor door = door("C0:11:22:33:55:05", 5, null);
        PassedActivity pass = openPass(door, 5 * 60 * 1000);
        View screen = pass.getWindow().getDecorView();
        assertEquals("阳光花园1栋1单元门", text(screen, R.id.pass_tv_device_name));
        // The saved code 123456 is shown with a trailing #.
        assertEquals("123456#", text(screen, R.id.pass_tv_auth_code));
        assertTrue(run(() -> text(screen, R.id.pass_tv_effective_time).matches("有效时间还剩 0[45]:\\d\\d"), 3000));

        screen.findViewById(R.id.pass_btn_open_door).performClick();
        // Opening starts OpenDoorAnimActivity. The door then counts one opening, and within 20 s
        // the door-open toast shows.
        assertEquals(OpenDoorAnimActivity.class.getName(), started(pass).getComponent().getClassName());
        assertTrue(run(() -> "门已打开".equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertEquals(1, door.getOpened());
        assertTrue(run(() -> PropertyApi.records.size() == 1, 10000));
        JsonObject record = PropertyApi.records.get(0);
        assertEquals("1", record.get("isOpen").getAsString());
        assertEquals("5", record.get("doorCode").getAsString());
        // The record carries the client's name from openPass as deviceId and the owner's name as
        // telephone.
        assertEquals("12349001", record.get("deviceId").getAsString());
        assertEquals("13800000001", record.get("telephone").getAsString());

        // Reset asks for confirmation first. Confirming closes the dialog, finishes the screen and
        // leaves no valid pass for the bound door.
        click(screen, "重置");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("重置后当前通行证立即失效，需要重新呼叫业主。确定重置吗？",
                ((TextView) confirm.findViewById(R.id.notice_tv_msg)).getText().toString());
        confirm.findViewById(R.id.notice_btn_confirm).performClick();
        assertFalse(confirm.isShowing());
        assertTrue(pass.isFinishing());
        assertNull(AppPrefs.getValidAuth(AppPrefs.getBindedDevice().getDeviceId()));
    }

    @Test
    public void whenThePassExpiresTheOpenButtonIsDisabled() {
        // An 8 s pass first shows 00:0x with the button enabled, and counts as expired within the
        // next 15 s.
        PassedActivity pass = openPass(door("C0:11:22:33:55:05", 5, null), 8000);
        View screen = pass.getWindow().getDecorView();
        assertTrue(run(() -> text(screen, R.id.pass_tv_effective_time).startsWith("有效时间还剩 00:0"), 3000));
        assertTrue(screen.findViewById(R.id.pass_btn_open_door).isEnabled());

        assertTrue(run(() -> "通行证已过期".equals(text(screen, R.id.pass_tv_effective_time)), 15000));
        assertFalse(screen.findViewById(R.id.pass_btn_open_door).isEnabled());
    }

    @Test
    public void openedWithoutItsPassTheScreenShowsTheDoorAndNoTime() {
        // Only the name extra is given and no pass, so the name shows and the time text stays
        // empty.
        PassedActivity pass = launch(PassedActivity.class, new Intent().putExtra("extra_device_name", "阳光花园1栋1单元门"));
        View screen = pass.getWindow().getDecorView();
        assertEquals("阳光花园1栋1单元门", text(screen, R.id.pass_tv_device_name));
        assertEquals("", text(screen, R.id.pass_tv_effective_time));
    }

    /** The pass screen as the authed panel opens it, after a call to the owner of room 0502. */
    private PassedActivity openPass(BleDoor door, long validFor) {
        // Door 5 is bound under the name the screen should show.
        TallenoDevice device = bound(door, 5, "阳光花园1栋1单元门");
        ClientInfo client = new ClientInfo();
        client.setUnitId(UNIT);
        // The client's name is what the open record later sends as deviceId.
        client.setName("12349001");
        AppPrefs.saveClientInfo(client);
        OwnerInfo owner = new OwnerInfo();
        owner.setDeviceId(device.getDeviceId());
        owner.setName("13800000001");
        AppPrefs.saveOwnerInfo(owner);
        Auth auth = new Auth();
        auth.setDeviceId(device.getDeviceId());
        auth.setAuthCode("123456");
        // The pass expires validFor milliseconds from now. It is saved in AppPrefs and also put in
        // the intent.
        auth.setExpireTime(System.currentTimeMillis() + validFor);
        AppPrefs.saveAuth(auth);
        return launch(PassedActivity.class, new Intent()
                .putExtra("extra_device_name", device.getDeviceName()).putExtra("extra_auth_obj", auth));
    }

    private static String text(View screen, int id) {
        // Reads the TextView with this id on the screen as a plain string.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
