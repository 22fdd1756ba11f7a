/*
 * Checks that preference keys match regardless of case and that text values are parsed on read:
 * "TRUE" reads as true, "0x1F" as 31, and reading a missing key returns the default without
 * storing it.
 */
package com.quavomex.brid.windows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppPreferencesTest {

    @Test
    public void keysIgnoreCaseAndTextValuesAreParsed() {
        AppPreferences preferences = new AppPreferences();
        preferences.set("KeepRunning", "TRUE");
        preferences.set("Port", "0x1F");
        assertTrue(preferences.getBoolean("keeprunning", false));
        assertEquals(31, preferences.getInteger("PORT", 0));
        assertEquals(2.5, preferences.getDouble("Scale", 2.5), 0);
        assertFalse(preferences.contains("Scale"));
    }
}
