/*
 * Checks that UdpLiftStrategy, given a lift config with nine floors, puts only the first eight
 * into the floor block of the packet it builds. The phone's Wi-Fi connection is set through
 * Robolectric shadows before the strategy is attached to a RecordingHost and asked for its packet.
 */
package com.torsano.accesscontrol.strategy.operate;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.torsano.accesscontrol.model.LiftConfig;
import com.torsano.accesscontrol.strategy.RecordingHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UdpLiftStrategyTest {

    @Test
    public void aConfigOfNineFloorsGivesAPacketWithTheFirstEight() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The connected SSID begins with the "LF" prefix the config is given below.
        shadowOf(info).setSSID("LF01203");
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        LiftConfig config = new LiftConfig();
        config.setSsid("LF");
        config.setDid("D");
        config.setAreaId("12035");
        config.setFloors(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9));
        UdpLiftStrategy lift = new UdpLiftStrategy(config);
        lift.attach(new RecordingHost(config, null));

        // Ten bytes follow the floor block, nine unused and one checksum byte, so the eight floors
        // sit from length-18 up to length-10. Floor 9 is not in the expected block.
        byte[] packet = lift.buildPacket();

        // the floor block is followed by 9 unused bytes and the checksum
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, Arrays.copyOfRange(packet, packet.length - 18, packet.length - 10));
    }
}
