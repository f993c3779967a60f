/*
 * Expects that when no service manager answers, a state written as running reads back as not
 * running and neither call throws.
 */
package ru.valvaza.serviceutils;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceManagementTest {
    @Test
    public void readsAServiceAsNotRunningWhenTheManagerIsAbsent() {
        ServiceManagement manager = new ServiceManagement(RuntimeEnvironment.getApplication());
        manager.updateStatusService(CAPS_SERVICE_CONSTANTS.PAYMENT_SERVICE_NAME, true);
        assertFalse(manager.service_IsRun(CAPS_SERVICE_CONSTANTS.PAYMENT_SERVICE_NAME));
    }
}
