/*
 * Checks the line that CAPSLog hands to its ILog sink: level letter, CAPS_ plus the tag, process
 * name in brackets, caller class and method, then the message.
 */
package ru.valvaza.capsutils;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CAPSLogTest {
    @After
    public void tearDown() {
        // The sink is static, so it is reset to keep later tests from writing into this list.
        CAPSLog.setILog(null);
    }

    @Test
    public void writesTheTaggedLineToTheILogWithinTheTagLimit() {
        List<String> lines = new ArrayList<>();
        CAPSLog.setILog(lines::add);
        CAPSLog.setProcessName("proc");

        // The 22-character tag comes out as its first 18 characters, so the tag with its CAPS_
        // prefix is cut to 23 characters.
        CAPSLog.setLogTag("0123456789ABCDEFGHIJKL");
        CAPSLog.e(CAPSLogTest.class, "failed");
        CAPSLog.setLogTag("STORE");
        CAPSLog.i(CAPSLogTest.class, "started");

        assertTrue(lines.get(0), lines.get(0).startsWith("E/CAPS_0123456789ABCDEFGH:[proc]: CAPSLogTest."));
        assertTrue(lines.get(0), lines.get(0).endsWith("(): failed"));
        assertTrue(lines.get(1), lines.get(1).startsWith("I/CAPS_STORE:[proc]: CAPSLogTest."));
    }
}
