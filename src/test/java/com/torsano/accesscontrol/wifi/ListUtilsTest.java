/*
 * Checks that selectStrongest returns every reading of the device with the strongest signal. B's
 * best reading of -50 beats A's best of -70, so only B's two readings come back.
 */
package com.torsano.accesscontrol.wifi;

import static org.junit.Assert.assertEquals;

import com.torsano.accesscontrol.task.ScanCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListUtilsTest {

    @Test
    public void selectStrongestKeepsTheReadingsOfTheStrongestDevice() {
        List<ScanCache.ScanLog> strongest = ListUtils.selectStrongest(Arrays.asList(
                new ScanCache.ScanLog("A", -80, null),
                new ScanCache.ScanLog("B", -50, null),
                new ScanCache.ScanLog("A", -70, null),
                new ScanCache.ScanLog("B", -60, null)));

        // Both of B's readings, -50 and -60, remain, and A's two are dropped.
        assertEquals(2, strongest.size());
        assertEquals("B", strongest.get(0).getAddress());
        assertEquals("B", strongest.get(1).getAddress());
    }
}
