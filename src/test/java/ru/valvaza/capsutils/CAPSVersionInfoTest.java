/*
 * Reads version fields from the app's own version.info asset: the store version and its code are
 * taken from it, while the CAPS version comes back as Unknown.
 */
package ru.valvaza.capsutils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CAPSVersionInfoTest {
    @Test
    public void readsTheStoreVersionFromTheAppsVersionInfo() {
        CAPSVersionInfo info = new CAPSVersionInfo(RuntimeEnvironment.getApplication().getAssets());
        assertEquals("1.00.203", info.getStoreVersion());
        assertEquals("203", info.getStoreVerCode());
        assertEquals("Unknown", info.getCAPSVersion());
    }
}
