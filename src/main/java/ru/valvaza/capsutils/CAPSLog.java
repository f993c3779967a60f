/*
 * Static logging front end: e, i and d each prefix the message with the process name and the
 * calling class and method. The result goes either to an installed ILog sink, with a level letter
 * and the tag added, or to Android's Log under LOG_TAG. All state is static and shared by the
 * whole process, so setILog, setProcessName and setLogTag affect every later call from any class.
 */
package ru.valvaza.capsutils;

import android.util.Log;

public class CAPSLog {
    private static ILog iLog = null;
    private static final String MANDATORY_NAME  = "CAPS_";
    private static String processName = "";
    private static String LOG_TAG = MANDATORY_NAME +"logCat";

    public interface ILog {
        void write(String msg);
    }
    public static void setILog(ILog ilog) {
        iLog = ilog;
    }
    /**
     * pName must not be null. For example, "pay" gives the prefix "[pay]: ", while an empty string
     * leaves the previous prefix in place.
     */
    public static void setProcessName(final String pName) {
        if (pName.isEmpty()) return;
        processName = "["+pName+"]: ";
    }
    public static void setLogTag(final String lTag) {
        if (lTag.isEmpty()) return;
        // Android log tags are limited to 23 characters
        if(lTag.length() > (23 - MANDATORY_NAME.length())){
            LOG_TAG = MANDATORY_NAME + lTag.substring(0,(23 - MANDATORY_NAME.length()));
        } else {
            LOG_TAG = MANDATORY_NAME +lTag;
        }
    }

    public static void e(Class cl, final String msg){
        if(iLog != null) {
            iLog.write("E/" + LOG_TAG + ":" + processName + getObjStr(cl) + msg);
        } else Log.e(LOG_TAG, processName + getObjStr(cl) + msg);
    }
    public static void i(Class cl, final String msg) {
        if(iLog != null) {
            iLog.write("I/" + LOG_TAG + ":" + processName + getObjStr(cl) + msg);
        } else Log.i(LOG_TAG, processName + getObjStr(cl) + msg);
    }
    public static void d(Class cl, final String msg) {
        if(iLog != null) {
            iLog.write("D/" + LOG_TAG + ":" + processName + getObjStr(cl) + msg);
        } else Log.d(LOG_TAG, processName + getObjStr(cl) + msg);
    }
    /**
     * Reads the method name from a fixed depth in the stack trace, so it must be called directly
     * from e, i or d; calling it from anywhere else changes which frame is read.
     */
    private static String getObjStr(Class cl) {
        String className = (cl == null ? "Unknown" : cl.getSimpleName());
        String methodName = (Thread.currentThread().getStackTrace()[4].getMethodName() != null ? Thread.currentThread().getStackTrace()[4].getMethodName() : "Unknown");
        return String.format("%s.%s(): ", className, methodName);
    }
}
