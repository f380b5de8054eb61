/*
 * Checks WifiHelper against Robolectric's WifiManager shadow in two cases: connecting to a door
 * network while Wi-Fi is off, and restoring the user's home network after a connect. Each test
 * first clears the helper's singleton and builds a config with setUseDevice(1) and an SSID prefix.
 * The door SSID begins with that prefix.
 */
package com.torsano.accesscontrol.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.torsano.accesscontrol.model.AccessConfig;
import com.torsano.accesscontrol.model.AccessConfigBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiHelperTest {
    private static final String DOOR = "TallenoACS12035007";
    private WifiManager wifiManager;
    private AccessConfig config;

    @Before
    public void freshHelper() {
        // Clearing the static instance makes getInstance build a new helper, so nothing one test
        // remembers carries into the next.
        ReflectionHelpers.setStaticField(WifiHelper.class, "instance", null);
        wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        config = AccessConfigBuilder.create().setUseDevice(1).build(null, null);
        config.setSsid("TallenoACS");
    }

    @Test
    @Config(shadows = WifiOff.class)
    public void connectWhileWifiIsOffAddsTheDoorNetwork() {
        wifiManager.setWifiEnabled(false);

        WifiHelper.getInstance(RuntimeEnvironment.getApplication()).connect(config, DOOR);

        assertNotNull(shadowOf(wifiManager).getLastEnabledNetwork());
    }

    @Test
    public void restoringAfterAConnectThatDidNotSwitchKeepsTheUsersNetwork() {
        WifiConfiguration home = new WifiConfiguration();
        // WifiConfiguration SSIDs are written inside double quotes, while the WifiInfo below takes
        // the bare name.
        home.SSID = "\"Home\"";
        int homeId = wifiManager.addNetwork(home);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setNetworkId(homeId);
        // The shadow's connection info keeps reporting Home after connect, so the phone never
        // actually switches networks.
        shadowOf(wifiManager).setConnectionInfo(info);
        WifiHelper wifi = WifiHelper.getInstance(RuntimeEnvironment.getApplication());
        wifi.rememberCurrentNetwork(config.getSsid());
        assertTrue(wifi.connect(config, DOOR));
        // The pair's first value is the id of the network most recently enabled, here the door's.
        int doorId = shadowOf(wifiManager).getLastEnabledNetwork().first;

        wifi.restoreConnection();

        // After restoring, the home entry is kept, the door entry is removed and home is the
        // network enabled last.
        assertNotNull(shadowOf(wifiManager).getWifiConfiguration(homeId));
        assertNull(shadowOf(wifiManager).getWifiConfiguration(doorId));
        assertEquals(homeId, (int) shadowOf(wifiManager).getLastEnabledNetwork().first);
    }

    /** As on a phone with Wi-Fi off: the saved networks cannot be read. */
    @Implements(WifiManager.class)
    public static class WifiOff extends ShadowWifiManager {
        @Implementation
        protected List<WifiConfiguration> getConfiguredNetworks() {
            // With Wi-Fi on, the shadow's own list is returned unchanged.
            return isWifiEnabled() ? super.getConfiguredNetworks() : null;
        }
    }
}
