/*
 * Registers this phone with a unit through RegisterUtils.startRegister against the stub server,
 * and checks both the stored ClientInfo and the server's refusal of an unknown unit. setUp clears
 * the AppPrefs singleton so each test starts with empty settings. It also grants phone-state and
 * Wi-Fi permissions and gives the shadow TelephonyManager a fixed IMEI. The shared callback copies
 * code, message and ClientInfo into result. Each test waits until the code slot is no longer null.
 */
package com.torsano.visitor.ui.component.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.torsano.visitor.MainLooper;
import com.torsano.visitor.model.bean.ClientInfo;
import com.torsano.visitor.model.storage.AppPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterUtilsTest {

    /**
     * Slot 0 holds the result code, 1 the message and 2 the ClientInfo; all stay null until the
     * callback runs.
     */
    private final Object[] result = new Object[3];
    private final RegisterUtils.RegisterCallback callback = (code, msg, info) -> {
        result[0] = code;
        result[1] = msg;
        result[2] = info;
    };

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // A new phone: AppPrefs keeps its preferences in a static across tests.
        ReflectionHelpers.setStaticField(AppPrefs.class, "instance", null);
        // This phone: an IMEI the app may read.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.ACCESS_WIFI_STATE");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("861234567890123");
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void registersThisPhoneOnceAsAClientOfTheUnit() throws Exception {
        // false here means a registration request was sent; the later call returns true once the
        // unit is bound.
        assertFalse(RegisterUtils.startRegister("SZ1234", "test", callback));
        MainLooper.runUntil(() -> result[0] != null);

        assertEquals(1, result[0]);
        ClientInfo info = (ClientInfo) result[2];
        assertEquals("12349001", info.getName());
        // The generated device id of the new client must equal the account AppPrefs stored for
        // this phone.
        assertEquals(AppPrefs.getClientAccount(), info.getGeneratedDeviceId());
        // The ClientInfo is also kept in AppPrefs under the unit id, which is what makes the next
        // startRegister return true.
        assertEquals("12349001", AppPrefs.getClientInfo("SZ1234").getName());
        // Bound now: no second request.
        assertTrue(RegisterUtils.startRegister("SZ1234", "test", null));
    }

    @Test
    public void anUnknownUnitIsRefusedWithTheServersWords() throws Exception {
        RegisterUtils.startRegister("SZ0000", "test", callback);
        MainLooper.runUntil(() -> result[0] != null);

        assertEquals(0, result[0]);
        // The message is the server's own text for the refusal, passed to the callback unchanged.
        assertEquals("单元不存在", result[1]);
        // A refused unit leaves no ClientInfo stored.
        assertNull(AppPrefs.getClientInfo("SZ0000"));
    }
}
