/*
 * Checks Utils.compareVersion on dotted versions: parts compare as numbers, so leading zeros don't
 * matter, a missing trailing part equals zero, and the sign of the result gives the order.
 */
package com.quavomex.brid.windows.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilsTest {

    /** The connect job connects directly only to a PC newer than 22.03.22.0. */
    @Test
    public void compareVersionComparesPartsAsNumbers() {
        assertTrue(Utils.compareVersion("22.03.22.0", "22.3.22.1") < 0);
        // 3 against 10 in the second part decides the order before the number of parts does.
        assertTrue(Utils.compareVersion("22.03.22.0", "22.10.1") < 0);
        assertEquals(0, Utils.compareVersion("22.03.22.0", "22.3.22"));
        assertTrue(Utils.compareVersion("22.03.22.0", "21.12.30.9") > 0);
    }
}
