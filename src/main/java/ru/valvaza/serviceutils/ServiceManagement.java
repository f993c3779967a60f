/*
 * Records and queries whether a named service is running by calling the service manager content
 * provider with a method name and a Bundle. The Bundle holds the service name and, for updates,
 * its state. Both public methods go through the one private call helper, so an exception from the
 * provider call is logged and turned into a null reply rather than reaching the caller.
 */
package ru.valvaza.serviceutils;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import ru.valvaza.capsutils.CAPSLog;

/**
 * Keeps and reads the running state of services by name through the CAPS.service.manager provider.
 */
public class ServiceManagement {
    private static final Uri MANAGER_URI = Uri.parse("content://" + CAPS_SERVICE_CONSTANTS.CAPS_SERVICE_MANAGEMENT_URI);
    private final Context context;

    public ServiceManagement(Context context) {
        this.context = context;
    }

    public void updateStatusService(String serviceName, boolean state) {
        Bundle extras = new Bundle();
        extras.putString(CAPS_SERVICE_CONSTANTS.KEY_SERVICE_NAME, serviceName);
        extras.putBoolean(CAPS_SERVICE_CONSTANTS.KEY_SERVICE_STATE, state);
        call(CAPS_SERVICE_CONSTANTS.FUNC_NAME_UPDATE_SERVICE_STATE, extras);
    }

    /**
     * A failed call reads as not running.
     */
    public boolean service_IsRun(String serviceName) {
        Bundle extras = new Bundle();
        extras.putString(CAPS_SERVICE_CONSTANTS.KEY_SERVICE_NAME, serviceName);
        Bundle result = call(CAPS_SERVICE_CONSTANTS.FUNC_NAME_SERVICE_STATE, extras);
        // A reply that lacks the state key also reads as false, through the default.
        return result != null && result.getBoolean(CAPS_SERVICE_CONSTANTS.KEY_SERVICE_STATE, false);
    }

    /**
     * The reply of the update call is dropped by updateStatusService, so there a failure shows
     * only in the log.
     */
    private Bundle call(String method, Bundle extras) {
        try {
            return context.getContentResolver().call(MANAGER_URI, method, null, extras);
        } catch (Exception e) {
            CAPSLog.e(ServiceManagement.class, "Exception:" + e.getMessage());
            return null;
        }
    }
}
