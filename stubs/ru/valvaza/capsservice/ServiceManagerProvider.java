/*
 * Stand-in for the CAPS.service.manager content provider of the payment service app (another app on
 * the terminal): it keeps the running state of each service by name and answers the calls of
 * ServiceManagement.
 */
package ru.valvaza.capsservice;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.valvaza.serviceutils.CAPS_SERVICE_CONSTANTS;

public class ServiceManagerProvider extends ContentProvider {
    private final Map<String, Boolean> states = new ConcurrentHashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        final String serviceName = extras == null ? null : extras.getString(CAPS_SERVICE_CONSTANTS.KEY_SERVICE_NAME);
        if (serviceName == null) {
            throw new IllegalArgumentException("No service name");
        }

        if (CAPS_SERVICE_CONSTANTS.FUNC_NAME_UPDATE_SERVICE_STATE.equals(method)) {
            states.put(serviceName, extras.getBoolean(CAPS_SERVICE_CONSTANTS.KEY_SERVICE_STATE));
            return null;
        }

        if (CAPS_SERVICE_CONSTANTS.FUNC_NAME_SERVICE_STATE.equals(method)) {
            final Bundle result = new Bundle();
            result.putBoolean(CAPS_SERVICE_CONSTANTS.KEY_SERVICE_STATE, Boolean.TRUE.equals(states.get(serviceName)));
            return result;
        }

        throw new IllegalArgumentException("Unknown method:" + method);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
