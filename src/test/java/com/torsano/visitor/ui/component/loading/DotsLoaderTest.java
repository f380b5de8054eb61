/*
 * Checks that a DotsLoader on a TextView with empty text is idle when built, running after start,
 * and idle again after reset.
 */
package com.torsano.visitor.ui.component.loading;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DotsLoaderTest {

    @Test
    public void itRunsFromStartUntilReset() {
        DotsLoader loader = new DotsLoader(new TextView(RuntimeEnvironment.getApplication()), "");
        assertFalse(loader.isRunning());
        loader.start();
        assertTrue(loader.isRunning());
        loader.reset();
        assertFalse(loader.isRunning());
    }
}
