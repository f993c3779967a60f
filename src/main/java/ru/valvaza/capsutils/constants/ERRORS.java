/*
 * Maps the integer error codes of the payment service and of the client library to English text
 * shown in command results and logs.
 */
package ru.valvaza.capsutils.constants;

public class ERRORS {
    /**
     * Text of an error code from the payment service or from the client library itself.
     */
    public static String getDescription(int errCode) {
        // Codes are matched exactly; any other value, for example 5, falls to default and reads
        // "Unknown error:5", keeping the raw number visible.
        switch (errCode) {
            case 0: return "Success";
            case -1: return "Library error";
            case -2: return "Library reinitialization error";
            case -100: return "No error code in the reply";
            case -101: return "Operation is already running";
            case -102: return "Trade is not initialized";
            case -103: return "Input data error";
            case -104: return "CAPS is not configured";
            case -105: return "Output data error";
            case -106: return "CAPS is not ready";
            case -107: return "Fatal CAPS error";
            case -108: return "Payment service is not bound";
            default: return "Unknown error:" + errCode;
        }
    }
}
