/*
 * Checks FileCache's 100-byte limit in three cases. A put past the limit evicts the oldest entry,
 * a removed entry frees its bytes, and rewriting a key counts only its latest size. Each test
 * opens a new cache in its own folder and writes through put, which pauses briefly first.
 */
package com.torsano.accesscontrol.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** A cache of 100 bytes in a fresh folder; each put is a few milliseconds after the last. */
@RunWith(RobolectricTestRunner.class)
public class FileCacheTest {
    private FileCache cache;

    @Before
    public void openCache() throws Exception {
        // The nanoTime suffix gives each test an empty folder of its own.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cache" + System.nanoTime());
        cache = FileCache.openCache(dir, 100, Integer.MAX_VALUE);
        // the cache's own scan of the empty folder sets its counters before the first put
        Thread.sleep(200);
    }

    @Test
    public void aPutPastTheLimitAfterReadingAMissingKeyEvictsTheOldestEntry() throws Exception {
        cache.getBytes("missing");
        put("a", 60);
        // The second put runs on a daemon thread that is joined for at most five seconds, so a put
        // that blocks fails the isAlive check instead of hanging the run.
        Thread put = new Thread(() -> put("b", 60));
        put.setDaemon(true);
        put.start();
        put.join(5000);

        assertFalse(put.isAlive());
        // 60 + 60 = 120 bytes passes the limit of 100, so a is evicted and b stays.
        assertNull(cache.getBytes("a"));
        assertEquals(60, cache.getBytes("b").length);
    }

    @Test
    public void aRemovedEntryLeavesItsRoomToTheOthers() {
        put("a", 60);
        cache.remove("a");
        // With a's 60 bytes freed, 40 + 40 = 80 fits. If a were still counted, the total of 140
        // would force an eviction.
        put("b", 40);
        put("c", 40);

        assertNotNull(cache.getBytes("b"));
        assertNotNull(cache.getBytes("c"));
    }

    @Test
    public void writingAKeyAgainTakesOnlyItsNewSize() {
        put("a", 30);
        put("b", 30);
        put("b", 30);
        put("b", 30);

        // Counted once, b takes 30 bytes and the total is 60. Counted per write, the total would
        // be 120 and a would be evicted.
        assertNotNull(cache.getBytes("a"));
    }

    private void put(String key, int size) {
        try {
            // The pause gives each put a later time than the one before.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        cache.putBytes(key, new byte[size]);
    }
}
