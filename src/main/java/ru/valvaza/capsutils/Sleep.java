package ru.valvaza.capsutils;

public class Sleep {
    /**
     * Sleeps the calling thread for ms milliseconds. An interrupt ends the sleep early and is
     * only logged.
     */
    public static void set(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            CAPSLog.e(Sleep.class, "Interrupted:" + e.getMessage());
        }
    }
}
