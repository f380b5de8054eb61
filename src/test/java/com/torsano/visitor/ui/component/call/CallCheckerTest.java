/*
 * Checks CallChecker.checkCall, which decides whether a visitor's entry at a door, either a
 * four-digit room or an owner's phone number, can be called, and reports a code, an error text and
 * the owner through a callback. Before each test the stored preferences are cleared, phone-state
 * permissions and a telephony device id are set, and the phone is registered with unit SZ1234
 * through RegisterUtils. setUp waits for that registration to answer. Doors are built by door,
 * with DeviceUtils filling building, unit, floor and room from the input, and check waits for the
 * callback. The last test checks DeviceUtils.buildFullDeviceCode alone.
 */
package com.torsano.visitor.ui.component.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Parcel;
import android.telephony.TelephonyManager;

import com.torsano.accesscontrol.model.TallenoDevice;
import com.torsano.accesscontrol.model.TallenoExtraData;
import com.torsano.linphone.SettingsUtils;
import com.torsano.visitor.MainLooper;
import com.torsano.visitor.R;
import com.torsano.visitor.model.bean.OwnerInfo;
import com.torsano.visitor.model.storage.AppPrefs;
import com.torsano.visitor.ui.component.register.RegisterUtils;
import com.torsano.visitor.utils.DeviceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CallCheckerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the registration's result code. The one-element array lets the lambda write it, and
     * null means no answer yet.
     */
    private Object[] result;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // A new phone: AppPrefs keeps its preferences in a static across tests.
        ReflectionHelpers.setStaticField(AppPrefs.class, "instance", null);
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.ACCESS_WIFI_STATE");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("861234567890123");
        // The visitor's phone is a client of the unit before it calls (as UnAuthCallPresenter does).
        result = new Object[1];
        // setUp goes on only after registration has answered, whatever its code; the code itself
        // is never checked.
        RegisterUtils.startRegister("SZ1234", "test", (code, msg, info) -> result[0] = code);
        MainLooper.runUntil(() -> result[0] != null);
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    /** Door 5 of the unit, building 01 unit 01, with what the visitor typed (a room or a phone number). */
    private static TallenoDevice door(String inputNo) {
        return door("SZ1234", inputNo);
    }

    /**
     * Always door 5, at an address ending 05, with building 01 and unit 01 parsed from "0101".
     * Floor and room are parsed from the input, and the typed input is kept as well. As the last
     * test shows, a phone number ends up with floor and room 00.
     */
    private static TallenoDevice door(String unitId, String inputNo) {
        TallenoDevice device = new TallenoDevice();
        device.bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:05");
        device.deviceData = new TallenoExtraData(device.bluetoothDevice, 5, 0, unitId, true);
        DeviceUtils.parseBuildingAndUnitNo("0101", device);
        DeviceUtils.parseFloorAndRoomNo(inputNo, device);
        device.setInputNo(inputNo);
        return device;
    }

    /**
     * Returns the callback's code, error text and owner in that order.
     */
    private Object[] check(TallenoDevice device) throws InterruptedException {
        final Object[] got = new Object[3];
        // The call itself must return false; the outcome is taken only from the callback.
        assertFalse(CallChecker.checkCall(app, device.getDeviceId(), DeviceUtils.buildFullDeviceCode(device), device,
                (code, err, owner) -> {
                    got[0] = code;
                    got[1] = err;
                    got[2] = owner;
                }));
        // Waits only for the code, because the error text and the owner may stay null.
        MainLooper.runUntil(() -> got[0] != null);
        return got;
    }

    @Test
    public void aRoomTellsWhoAnswersAndHow() throws Exception {
        Object[] got = check(door("0502"));
        // Room 0502 answers with code 1 and an owner whose name is the phone number 13800000001.
        // The call mode read through SettingsUtils is then "1".
        assertEquals(1, got[0]);
        assertEquals("13800000001", ((OwnerInfo) got[2]).getName());
        assertEquals("1", SettingsUtils.getIsCall(app, ""));
        assertTrue(CallChecker.isCanAcceptCall("12349101"));
        assertFalse(CallChecker.isCanAcceptCall("12349102"));

        // An owner who has not opened the service, and a room that does not exist.
        assertEquals(app.getString(R.string.status_code_owner_no_open), check(door("0301"))[1]);
        assertEquals(app.getString(R.string.visalintercom_no_door_number), check(door("0909"))[1]);
    }

    @Test
    public void aPhoneNumberMustBeAnOwnersWhoOpenedTheService() throws Exception {
        check(door("0301")); // a refused room leaves its call mode 3
        // Checked after a refused room, so the mode "1" asserted below must come from this
        // phone-number check rather than be left over.
        Object[] got = check(door("13800000001"));
        assertEquals(1, got[0]);
        assertEquals("1", SettingsUtils.getIsCall(app, "")); // the owner's phone is called
        OwnerInfo owner = (OwnerInfo) got[2];
        assertEquals("13800000001", owner.getName());
        // The owner found by phone carries room 01010502, made of building 01, unit 01, floor 05
        // and room 02.
        assertEquals("01010502", owner.getServerRoomNo());

        // A number that belongs to no owner of the unit, and one whose owner has not opened the
        // service, each get their own message.
        assertEquals(app.getString(R.string.home_error_no_auth_hourse), check(door("13700000000"))[1]);
        assertEquals(app.getString(R.string.status_code_owner_no_open), check(door("13800000003"))[1]);
    }

    @Test
    public void theOwnerFoundByPhoneKeepsItsRoomThroughAParcel() throws Exception {
        OwnerInfo owner = (OwnerInfo) check(door("13800000001"))[2];
        Parcel parcel = Parcel.obtain();
        // Written from the start of a fresh parcel and read back from position 0, so the server
        // room number must be part of OwnerInfo's parcel form.
        owner.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals("01010502", OwnerInfo.CREATOR.createFromParcel(parcel).getServerRoomNo());
    }

    @Test
    public void aSixCharacterUnitIdWithAnUnderscoreIsKeptWholeInTheRoomAndPhoneCodes() {
        // The code joins unit, building, unit number, floor, room and door with underscores. The
        // underscore inside AB12_3 stays part of the unit id. For a phone number, floor and room
        // are 00_00.
        assertEquals("AB12_3_01_01_05_02_05", DeviceUtils.buildFullDeviceCode(door("AB12_3", "0502")));
        assertEquals("AB12_3_01_01_00_00_05", DeviceUtils.buildFullDeviceCode(door("AB12_3", "13800000001")));
    }
}
