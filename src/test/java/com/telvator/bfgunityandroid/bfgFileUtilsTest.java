/*
 * Checks that free storage is computed from the data directory's StatFs figures as available
 * blocks times block size.
 */
package com.telvator.bfgunityandroid;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class bfgFileUtilsTest {

    @Test
    public void freeStorageIsAvailableBlocksTimesBlockSize() {
        // 1000 blocks in all, 250 free, 4096 bytes each.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 250, 250);

        // 250 available blocks of 4096 bytes give 1,024,000 bytes; the 1000 total blocks play no
        // part.
        assertEquals(250L * 4096, bfgFileUtils.getFileSystemFreeStorageBytes());
    }
}
