/*
 * Tests WifiConnectStrategy against a door found by scan whose cached level, -85, is weaker than
 * the config's minimum of -70. RecordingHost records the tasks and actions the strategy produces.
 * The shadow WifiManager's connection info gives the network the phone is on at each moment. The
 * tests check what a stale network state and a weak reading lead to.
 */
package com.torsano.accesscontrol.strategy.connect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.torsano.accesscontrol.access.AccessTarget;
import com.torsano.accesscontrol.model.AccessConfig;
import com.torsano.accesscontrol.model.AccessConfigBuilder;
import com.torsano.accesscontrol.strategy.DoorAccessStrategy;
import com.torsano.accesscontrol.strategy.RecordingHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiConnectStrategyTest {
    private static final String DOOR = "AC12035005";
    private final Application app = RuntimeEnvironment.getApplication();
    private AccessConfig config;
    private RecordingHost host;
    private WifiConnectStrategy connect;

    @Before
    public void aDoorFoundByTheScan() {
        config = AccessConfigBuilder.create().setUseDevice(1).build(null, null);
        config.setSsid(DOOR);
        config.setMinWifiPower(-70);
        host = new RecordingHost(config, new DoorAccessStrategy(config));
        host.cache.setTarget(new AccessTarget(DOOR, 5, -1, "12035")).setRssi(-85);
        connect = new WifiConnectStrategy(config, true);
    }

    /** The phone is on this network now, with this level. */
    private void onNetwork(String ssid, int rssi) {
        // Sets the SSID and level that WifiManager reports as the current connection.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setRssi(rssi);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @Test
    public void theLastStateOfAnotherNetworkGivenAtRegisteringStartsNoReconnect() {
        onNetwork("Home", -40);
        // A sticky broadcast stays stored, so the receiver the strategy registers in init gets
        // this last state at once: a connected Wi-Fi network that is not the door's.
        app.sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
        connect.init(host);

        connect.connect();
        // Idling the main looper delivers any pending broadcast before the task queue is checked.
        shadowOf(Looper.getMainLooper()).idle();

        // No task was queued for the unrelated network.
        assertTrue(host.tasks.isEmpty());
    }

    @Test
    public void anApproachThatReadsNoLevelLetsNoWeakSignalPassLater() {
        // The phone is on the door's network at -90, under the -70 minimum, when connect runs; it
        // then moves to another network before the first queued task runs.
        onNetwork(DOOR, -90);
        connect.init(host);
        connect.connect();
        onNetwork("Home", -40);
        host.tasks.remove(0).run();

        onNetwork(DOOR, -90);
        // Back on the door at the same weak level, all remaining queued work runs, and action 4
        // must not be among the recorded actions.
        host.runTasks();

        assertFalse(host.actions.contains(4));
    }
}
