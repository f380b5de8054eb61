/*
 * Drives TalkbackActivity through whole calls against the stub servers and the SIP layer.
 * prepareCall binds the door and registers the client account. It also writes the SIP settings,
 * runs the call query and fetches the pass code. open() builds the activity and starts the
 * LinphoneService it queued. The tests then move the app's clock with step() and wait in real time
 * with await() for work done on server threads. The cases are: in-app answer and open, redial then
 * a phone call, a push-driven call, a refused call mode, an ending GSM call, listener removal,
 * double-tap zoom and missing client info.
 */
package com.torsano.visitor.ui.component.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.SurfaceView;

import com.google.gson.JsonObject;
import com.torsano.accesscontrol.model.TallenoDevice;
import com.torsano.accesscontrol.model.TallenoExtraData;
import com.torsano.linphone.LinphoneManager;
import com.torsano.linphone.LinphoneService;
import com.torsano.linphone.SettingsUtils;
import com.torsano.visitor.R;
import com.torsano.visitor.model.network.ApiClient;
import com.torsano.visitor.model.storage.AppPrefs;
import com.torsano.visitor.ui.component.call.CallChecker;
import com.torsano.visitor.ui.component.pass.PassedActivity;
import com.torsano.visitor.ui.component.register.RegisterUtils;
import com.torsano.visitor.utils.DeviceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubs.server.PropertyApi;
import stubs.server.PushHost;
import stubs.server.StubServer;
import stubs.server.UploadHost;

/**
 * The call screen as UnAuthCallPresenter opens it, after the same server steps (client account,
 * SIP server, call query, pass code), against the server stand-in and the SIP stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TalkbackActivityTest {

    /**
     * screen and service are set by open(); tearDown destroys the service only when a test got
     * that far.
     */
    private Application app;
    private ActivityController<TalkbackActivity> screen;
    private ServiceController<LinphoneService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // each test is a new install: the app's stored settings start empty
        Field prefs = AppPrefs.class.getDeclaredField("instance");
        prefs.setAccessible(true);
        prefs.set(null, null);
        LinphoneManager.destroy(); // a call layer an earlier test left running
        StubServer.start();
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    /** The bound door 3 of unit SZ1234 (building 0101) and the number typed, through the server steps. */
    private TallenoDevice prepareCall(String input) throws Exception {
        TallenoDevice device = new TallenoDevice();
        device.setDeviceId("door-SZ1234-3");
        device.setDeviceName("东大门");
        device.setDeviceData(new TallenoExtraData(null, 3, 0, "SZ1234", false));
        DeviceUtils.parseBuildingAndUnitNo("0101", device);
        device.setInputNo(input);
        DeviceUtils.parseFloorAndRoomNo(input, device);
        // Saved before registration and the call query, then saved again at the end once the auth
        // code is set.
        AppPrefs.saveBindedDevice(device);
        AppPrefs.saveClientAccount("VISITOR0001");

        AtomicReference<String> account = new AtomicReference<>();
        // A true return means the unit was already registered and no callback will come, so the
        // name is read from AppPrefs instead; on failure the callback stores the message, so await
        // still ends and the mismatch shows later.
        if (RegisterUtils.startRegister("SZ1234", "test", (result, msg, info) -> account.set(info == null ? msg : info.getName()))) {
            account.set(AppPrefs.getClientInfo("SZ1234").getName()); // registered before
        }
        await("client account", () -> account.get() != null);
        SettingsUtils.setRoomNo(app, account.get());
        // SIP server address and port are read from the stub server's own data, so the app dials
        // the SIP host the test runs.
        JsonObject sip = StubServer.data().getAsJsonObject("sip");
        SettingsUtils.setSipServer(app, sip.get("voipserverip").getAsString());
        SettingsUtils.setSipServerPort(app, sip.get("voipserverport").getAsString());

        AtomicReference<Integer> checked = new AtomicReference<>();
        // The callback stores any result, success or not; await only waits for the query to
        // finish.
        CallChecker.checkCall(app, device.getDeviceId(), DeviceUtils.buildFullDeviceCode(device), device, (result, err, owner) -> checked.set(result));
        await("call query", () -> checked.get() != null);
        // toBlocking().first() waits for the password request and takes its data as the door's
        // auth code.
        device.setAuthCode(ApiClient.createAppApi().getVisitorPassword("SZ1234", "3", DeviceUtils.buildLocationKey(device))
                .toBlocking().first().getData());
        // Saved again so the stored bound door carries the auth code.
        AppPrefs.saveBindedDevice(device);
        return device;
    }

    /** Opens the call screen with UnAuthCallPresenter's extras; Android starts the service it asks for. */
    private TalkbackActivity open(TallenoDevice device, String input) {
        Intent intent = new Intent(app, TalkbackActivity.class)
                .putExtra("extra_call_device", device).putExtra("extra_call_no", input);
        screen = Robolectric.buildActivity(TalkbackActivity.class, intent).setup();
        Intent started;
        // Drains the queue of started services until the LinphoneService intent is found; other
        // intents in the queue are consumed and dropped. JUnit makes a new instance per test, so
        // service is null on entry.
        while (service == null && (started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent() != null && LinphoneService.class.getName().equals(started.getComponent().getClassName())) {
                service = Robolectric.buildService(LinphoneService.class, started).create().startCommand(0, 1);
            }
        }
        // One second of app time lets the activity's posted startup work run, including the first
        // dial.
        step(1);
        return screen.get();
    }

    /** The numbers the app dials, in order. */
    private List<String> dialled() {
        List<String> numbers = new ArrayList<>();
        // The listener is added after open(), so only calls placed from now on are recorded, and
        // only at OutgoingInit.
        LinphoneManager.getLc().addListener(new LinphoneCoreListenerBase() {
            @Override
            public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
                if (state == LinphoneCall.State.OutgoingInit) {
                    numbers.add(call.getRemoteAddress().getUserName());
                }
            }
        });
        return numbers;
    }

    private static void step(int seconds) {
        // idleFor advances the main looper's clock by the given time and runs every task that
        // falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Waits (in real time, for the servers' threads) without moving the app's clock. */
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        // The 20-second limit is wall-clock time, not the looper's clock.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // idle() runs only tasks already due without moving the clock, so results posted from
            // server threads get handled while timers stay put.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private boolean startedService(String action) {
        Intent intent;
        // Every intent read here leaves the queue, so a later call only sees services started
        // after this one.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    private static boolean recorded(String isOpen, String image) {
        for (JsonObject record : PropertyApi.records) {
            // Both fields must match, so a record without the snapshot URL does not count.
            if (record.get("isOpen").getAsString().equals(isOpen) && record.get("image").getAsString().equals(image)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void ownerAnswersInTheAppAndOpensTheDoor() throws Exception {
        TallenoDevice device = prepareCall("0502");
        TalkbackActivity activity = open(device, "0502");
        // The first call goes to the owner's number.
        assertEquals("13800000001", LinphoneManager.getLc().getCurrentCall().getRemoteAddress().getUserName());

        step(2);
        // the owner's app connected: the preview surface comes up and a snapshot is uploaded
        SurfaceView preview = (SurfaceView) activity.findViewById(R.id.videoCaptureSurface);
        ((ShadowSurfaceView) shadowOf(preview)).getFakeSurfaceHolder().emitSurfaceChanged(0, 120, 160);
        await("snapshot uploaded", () -> !SettingsUtils.getPREF_CURCALL_IMAGE(app).isEmpty());
        // The record carries domain plus key, while UploadHost files are keyed by the key alone.
        String image = SettingsUtils.getPREF_QINIU_DOMAIN(app) + SettingsUtils.getPREF_CURCALL_IMAGE(app);
        assertTrue(UploadHost.files.containsKey(SettingsUtils.getPREF_CURCALL_IMAGE(app)));

        step(1);
        // '0': the owner answered; the in-call buttons act
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.talkback_rl_called).getVisibility());
        activity.findViewById(R.id.talk_btn_micro).performClick();
        assertTrue(LinphoneManager.getLc().isMicMuted()); // the first tap after the answer mutes

        step(2);
        // '#': the door is opened, the pass saved, the record sent with the snapshot's URL
        assertTrue(startedService("com.torsano.accesscontrol.action_operator_door"));
        assertNotNull(AppPrefs.getValidAuth(device.getDeviceId()));
        await("open-door record", () -> recorded("1", image));

        step(3);
        // the owner hung up: the pass screen follows
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PassedActivity.class.getName(), next.getComponent().getClassName());
        // The pass screen is asked to reset its time.
        assertTrue(next.getBooleanExtra("extra_auth_resettime", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unansweredOwnerIsRedialledThenCalledOnThePhone() throws Exception {
        // The owner's answer mode is changed in the stub data before prepareCall, so every server
        // step already sees it.
        JsonObject owner = room("01010502").getAsJsonObject("owner");
        owner.addProperty("answer", "phone");
        TallenoDevice device = prepareCall("0502");
        TalkbackActivity activity = open(device, "0502");
        List<String> numbers = dialled();

        // 26 seconds of app time without an answer bring the toast about switching to the phone.
        step(26);
        assertEquals(app.getString(R.string.visalintercom_change_to_phone), ShadowToast.getTextOfLatestToast());
        step(3);
        // after the first call: two redials, then the phone
        assertEquals(List.of("13800000001", "13800000001", "0013800000001"), numbers);
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.talkback_rl_called).getVisibility());
    }

    private static JsonObject room(String roomCode) {
        // Searches only the first unit's rooms; null if no room code matches.
        for (com.google.gson.JsonElement room : StubServer.data().getAsJsonArray("units").get(0).getAsJsonObject().getAsJsonArray("rooms")) {
            if (room.getAsJsonObject().get("roomCode").getAsString().equals(roomCode)) {
                return room.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void theOwnersCallIsTakenAndThePushesAct() throws Exception {
        TallenoDevice device = prepareCall("0601");
        TalkbackActivity activity = open(device, "0601");
        String mac = SettingsUtils.getMac(app);
        // The push connection is keyed by the device MAC the app stored in SettingsUtils.
        await("push connection", () -> PushHost.isConnected(mac));

        step(3);
        // pushed "calling", then the owner's call (shown as the callId) is taken
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.talkback_rl_called).getVisibility());
        // The incoming call's display name is the current callId, which ties it to the pushed
        // call.
        assertEquals(SettingsUtils.getPREF_CURCALLID(app), LinphoneManager.getLc().getCurrentCall().getRemoteAddress().getDisplayName());

        step(2);
        // pushed "open door" for this call: the door is opened and the pass saved
        await("door opened", () -> startedService("com.torsano.accesscontrol.action_operator_door"));
        assertNotNull(AppPrefs.getValidAuth(device.getDeviceId()));

        step(4);
        // the owner hung up (pushed "all hung up"): the pass screen follows
        await("pass screen", activity::isFinishing);
        assertEquals(PassedActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // calling, open door, all hung up: each one received and processed by the app
        await("pushes processed", () -> PushHost.messages.size() == 3
                && PushHost.messages.values().stream().allMatch(m -> m.containsKey("received") && m.containsKey("processed")));
    }

    @Test
    public void callModeThreeIsRefused() throws Exception {
        TallenoDevice device = prepareCall("0301");
        TalkbackActivity activity = open(device, "0301");

        // The refusal shows a toast, places no call and leaves the screen open.
        assertEquals(app.getString(R.string.visalintercom_not_start), ShadowToast.getTextOfLatestToast());
        assertEquals(0, LinphoneManager.getLc().getCallsNb());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void aGsmCallEndsTheTalkScreen() throws Exception {
        TallenoDevice device = prepareCall("0502");
        TalkbackActivity activity = open(device, "0502");

        // The phone-state listener finishes the activity at once, before any looper step.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(activity.isFinishing());
        // One step lets the SIP call be torn down after the screen closed.
        step(1);
        assertEquals(0, LinphoneManager.getLc().getCallsNb());
    }

    @Test
    public void theClosedScreenNoLongerListensToPhoneCalls() throws Exception {
        TallenoDevice device = prepareCall("0502");
        TalkbackActivity activity = open(device, "0502");

        activity.findViewById(R.id.talkback_ib_hangup).performClick();
        // After a hangup and the full lifecycle, the activity must have unregistered its
        // phone-state listener.
        screen.pause().stop().destroy();
        assertEquals(PhoneStateListener.LISTEN_NONE,
                shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).getEventFlags());
    }

    @Test
    public void theFirstDoubleTapZoomsOnTheImageCentre() throws Exception {
        TallenoDevice device = prepareCall("0502");
        TalkbackActivity activity = open(device, "0502");
        step(2); // the owner's app connected

        // onDoubleTap accepts a null event here; a pan of 0.5 on both axes is the image centre.
        assertTrue(activity.getVideoPanel().onDoubleTap(null));
        assertEquals(0.5F, (float) ReflectionHelpers.getField(activity.getVideoPanel(), "panX"), 0F);
        assertEquals(0.5F, (float) ReflectionHelpers.getField(activity.getVideoPanel(), "panY"), 0F);
    }

    @Test
    public void aCallWithNoClientInfoForTheUnitOpensAndPlacesNoCall() throws Exception {
        TallenoDevice device = prepareCall("0601");
        // Client info is saved as null after preparation, so the screen opens with none for the
        // unit.
        AppPrefs.saveClientInfo(null);
        TalkbackActivity activity = open(device, "0601");

        // The call state is still a TalkbackCallPresenter, yet no call is placed.
        assertTrue(activity.getCallState() instanceof TalkbackCallPresenter);
        assertEquals(0, LinphoneManager.getLc().getCallsNb());
    }
}
