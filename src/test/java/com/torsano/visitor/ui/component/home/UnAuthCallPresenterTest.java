/*
 * Drives a call typed on HomeActivity's keypad through to the call screen, covering building
 * choice, client account, call service, owner and pass code. Each test saves a bound door of a
 * unit, builds HomeActivity, types the room on the on-screen keypad and presses call. run keeps
 * the app going and builds LinphoneService when its start shows up, and callScreen waits for the
 * TalkbackActivity start. Pass codes are read back from PropertyApi.passes by the device's auth
 * code to check the room code each carries. tearDown destroys any built call service before
 * stopping the server.
 */
package com.torsano.visitor.ui.component.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import com.google.gson.JsonObject;
import com.torsano.accesscontrol.model.TallenoDevice;
import com.torsano.accesscontrol.model.TallenoExtraData;
import com.torsano.linphone.LinphoneManager;
import com.torsano.linphone.LinphoneService;
import com.torsano.visitor.MainLooper;
import com.torsano.visitor.R;
import com.torsano.visitor.model.storage.AppPrefs;
import com.torsano.visitor.ui.component.pass.PassedActivity;
import com.torsano.visitor.ui.component.talk.TalkbackActivity;
import com.torsano.visitor.ui.dialog.ListDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.server.PropertyApi;
import stubs.server.StubServer;

/** Calling a room from the home screen: building, client account, SIP server, owner, pass code. */
@RunWith(RobolectricTestRunner.class)
public class UnAuthCallPresenterTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HomeActivity activity;
    /**
     * Set by run when the app starts LinphoneService; it stays null if the app never does, and
     * tearDown checks for that.
     */
    private LinphoneService callService;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // Clears AppPrefs' static instance so each test starts with empty preferences. Marking the
        // guide finished lets HomeActivity open straight onto the keypad.
        ReflectionHelpers.setStaticField(AppPrefs.class, "instance", null);
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.ACCESS_WIFI_STATE",
                "android.permission.RECORD_AUDIO", "android.permission.CAMERA");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("861234567890123");
        AppPrefs.setMainGuideFinish(true);
    }

    @After
    public void tearDown() {
        if (callService != null) {
            callService.onDestroy();
        }
        StubServer.stop();
    }

    /** The visitor has picked this door of the unit and typed a room on the home keyboard. */
    private void callFrom(int doorNo, String room) {
        callFrom("SZ1234", doorNo, room);
    }

    private void callFrom(String unit, int doorNo, String room) {
        // Without its BluetoothDevice: on SDK 35 that does not survive AppPrefs' JSON (see the report).
        TallenoDevice door = new TallenoDevice();
        // The extra data has no Bluetooth device. The device id is built by hand from address,
        // unit and door joined by dashes; for example, door 5 of SZ1234 gives
        // 00:11:22:33:44:05-SZ1234-5.
        door.deviceData = new TallenoExtraData(null, doorNo, 0, unit, true);
        door.setDeviceId("00:11:22:33:44:0" + doorNo + "-" + unit + "-" + doorNo);
        AppPrefs.saveBindedDevice(door);
        // Built after saving, so the activity starts with this door bound.
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView keyboard = (RecyclerView) activity.findViewById(R.id.home_keyboard);
        for (char key : room.toCharArray()) {
            // Digits 1 to 9 sit at positions 0 to 8 and 0 sits at 10: '5' maps to 4 and '0' to 10.
            // Position 9 is never typed by this helper.
            int position = key == '0' ? 10 : key - '1';
            keyboard.findViewHolderForAdapterPosition(position).itemView.performClick();
        }
        activity.findViewById(R.id.home_acib_call).performClick();
    }

    /** Runs the app until done holds, starting the call service when it is asked for. */
    private void run(BooleanSupplier done) throws InterruptedException {
        MainLooper.runUntil(() -> {
            Intent service = shadowOf(app).getNextStartedService();
            // Each pass takes one start off the queue; only a LinphoneService start builds the
            // service, and other starts are dropped.
            if (service != null && new Intent(app, LinphoneService.class).getComponent().equals(service.getComponent())) {
                // Only created, with no start command.
                callService = Robolectric.buildService(LinphoneService.class, service).create().get();
            }
            return done.getAsBoolean();
        });
    }

    /** Runs until the call screen is started. */
    private Intent callScreen() throws InterruptedException {
        final Intent[] started = new Intent[1];
        run(() -> {
            // The next started activity is taken off the queue each pass, so other starts are
            // skipped; the first TalkbackActivity start ends the wait.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && new Intent(app, TalkbackActivity.class).getComponent().equals(next.getComponent())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return started[0];
    }

    @Test
    public void aDoorOfOneBuildingGoesStraightToTheCallWithAPassCode() throws Exception {
        // Door 5 serves one building, so no building dialog appears. The pass issued for the call
        // is stored under the device's auth code with room 01010502.
        callFrom(5, "0502");
        TallenoDevice device = callScreen().getParcelableExtra("extra_call_device");

        assertEquals("01", device.getBuildingNo());
        assertNotNull(PropertyApi.passes.get(device.getAuthCode()));
        assertEquals("01010502", PropertyApi.passes.get(device.getAuthCode()).get("roomCode"));
    }

    @Test
    public void aUnitIdOfFiveCharactersGoesToTheCallToo() throws Exception {
        // A deep copy of the first unit, renamed SZ123, is added to the server data, so the
        // five-character id is known and the original entry is unchanged.
        JsonObject unit = StubServer.data().getAsJsonArray("units").get(0).getAsJsonObject().deepCopy();
        unit.addProperty("unitId", "SZ123");
        StubServer.data().getAsJsonArray("units").add(unit);
        callFrom("SZ123", 5, "0502");
        TallenoDevice device = callScreen().getParcelableExtra("extra_call_device");

        assertEquals("SZ123", device.getUnitId());
        assertEquals("01010502", PropertyApi.passes.get(device.getAuthCode()).get("roomCode"));
    }

    @Test
    public void aDoorOfSeveralBuildingsAsksWhichOne() throws Exception {
        // Door 3 serves several buildings, so a ListDialog asks which one.
        callFrom(3, "0502");
        run(() -> ShadowDialog.getLatestDialog() instanceof ListDialog);
        RecyclerView buildings = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.list_dialog_rv);
        // Waiting until position 1 is laid out makes sure at least two rows exist before the first
        // is tapped.
        MainLooper.runUntil(() -> buildings.findViewHolderForAdapterPosition(1) != null);
        buildings.findViewHolderForAdapterPosition(0).itemView.performClick();

        TallenoDevice device = callScreen().getParcelableExtra("extra_call_device");
        assertEquals("1栋1单元", device.getBuildingName());
        assertEquals("01010502", PropertyApi.passes.get(device.getAuthCode()).get("roomCode"));
    }

    @Test
    public void theOwnersPhoneNumberIsCalledThroughToThePassScreen() throws Exception {
        callFrom(5, "13800000001");
        Intent call = callScreen();
        TallenoDevice device = call.getParcelableExtra("extra_call_device");
        // A call to a phone number issues a pass with an empty room code.
        assertEquals("", PropertyApi.passes.get(device.getAuthCode()).get("roomCode"));

        // The call screen is started by hand from the intent the app produced; its current call
        // goes to the owner's number.
        TalkbackActivity talk = Robolectric.buildActivity(TalkbackActivity.class, call).setup().get();
        assertEquals("13800000001", LinphoneManager.getLc().getCurrentCall().getRemoteAddress().getUserName());
        // the owner answers in the app, opens the door ('#') and hangs up
        for (int second = 0; second < 15 && !talk.isFinishing(); second++) {
            // Advances the main looper one second at a time, for at most 15 s, until the call
            // screen finishes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // By then a valid pass for the door has been saved, and the call screen has started
        // PassedActivity.
        assertNotNull(AppPrefs.getValidAuth(device.getDeviceId()));
        assertEquals(PassedActivity.class.getName(), shadowOf(talk).getNextStartedActivity().getComponent().getClassName());
    }
}
