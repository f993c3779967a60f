/*
 * Runs an activity that asks the user for external-storage read and write permissions for
 * DeviceAPI and then finishes. On creation it registers itself as DeviceAPI's permission-result
 * source and collects the permissions not yet granted. It then either requests them or closes at
 * once. Its state starts at REQUEST and becomes CLOSE when there is nothing to ask or when the
 * result arrives. DeviceAPI's waiting thread polls getState() to learn when to stop waiting.
 * Denied permissions are only logged, and the activity closes either way.
 */
package ru.valvaza.devices;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import ru.valvaza.capsutils.CAPSLog;

public class APIPermission extends AppCompatActivity implements DeviceAPI.IPermissionResult {

    // Read by DeviceAPI's worker thread while this activity sets it on the UI thread
    private volatile eState currState;
    private static final int API_PERMISSIONS_RESULT = 333;
    private ArrayList<String> reqPermissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before registering, so a polling thread never reads null here. A null state would
        // not equal REQUEST and would end its wait early.
        currState = eState.REQUEST;

        DeviceAPI.setIPermissionResult(this);

        ArrayList<String> permissions = new ArrayList<>();

        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);

        reqPermissions = collectToRequest(permissions);

        // Before Android M there are no runtime requests, and notGranted returns false there, so
        // the list is empty anyway.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && reqPermissions.size() > 0) {
            requestPermissions(reqPermissions.toArray(new String[0]), API_PERMISSIONS_RESULT);
            // wait for onRequestPermissionsResult
        } else {
            currState = eState.CLOSE;
            finish();
        }
    }

    @Override
    public eState getState() {
        return currState;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        CAPSLog.i(APIPermission.class, "reqCode:" + requestCode);
        if (requestCode == API_PERMISSIONS_RESULT) {
            final ArrayList<String> fails = new ArrayList<>();

            for (String currPerm : reqPermissions) {
                if (notGranted(currPerm))
                    fails.add(currPerm);
            }

            if (fails.size() > 0) {
                CAPSLog.e(APIPermission.class, "Not all permissions granted");
            }
        }

        // Set regardless of the request code, so any result releases the thread waiting in
        // DeviceAPI.
        currState = eState.CLOSE;
        finish();
    }

    private ArrayList<String> collectToRequest(ArrayList<String> permissions) {
        ArrayList<String> result = new ArrayList<>();

        for (String currPerm : permissions) {
            if (notGranted(currPerm)) {
                CAPSLog.e(APIPermission.class, "permission:" + currPerm);
                result.add(currPerm);
            }
        }

        return result;
    }

    /**
     * Always false below Android M, where permissions are granted at install time.
     */
    private boolean notGranted(String permission) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED;
    }
}
