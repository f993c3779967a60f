/*
 * Wraps the Vanstone SystemApi. The constructor starts SDK init, and the success or failure
 * callback later sets state, which callers poll through isInit. installApp starts a silent install
 * and blocks until the install callback stores its code. close and reboot forward to the SDK and
 * log any exception.
 */
package ru.valvaza.devices;

import android.content.Context;

import com.vanstone.appsdk.client.ISdkStatue;
import com.vanstone.trans.api.SystemApi;
import com.vanstone.utils.CommonConvert;

import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.capsutils.Sleep;

public class AisinoAPI {
    // Set from the SDK's callbacks, which may run on another thread
    private volatile boolean state = false;
    private volatile int installResult = 0;

    public AisinoAPI(Context context) {
        try {
            // Init is asynchronous: the constructor returns before either callback runs, so isInit
            // stays false until sdkInitSuccessed fires. The path passed is the app files directory
            // with a trailing slash, converted to bytes.
            SystemApi.SystemInit_Api(0, CommonConvert.StringToBytes(context.getApplicationContext().getFilesDir().getAbsolutePath() + "/"), context, new ISdkStatue() {

                @Override
                public void sdkInitSuccessed() {
                    CAPSLog.i(AisinoAPI.class, "Init success");
                    state = true;
                }

                @Override
                public void sdkInitFailed() {
                    CAPSLog.i(AisinoAPI.class, "Init failed");
                    state = false;
                }
            });
        } catch (Exception exc) {
            CAPSLog.e(AisinoAPI.class, "Exception:" + exc.getMessage());
            state = false;
        }
    }

    public boolean isInit() {
        return state;
    }

    void close() {
        try {
            SystemApi.SystemExit_Api();
            // isInit reports false after a successful close.
            state = false;
        } catch (Exception exc) {
            CAPSLog.e(AisinoAPI.class, "Exception:" + exc.getMessage());
        }
    }

    void reboot() {
        try {
            SystemApi.SystemReboot_Api();
        } catch (Exception exc) {
            CAPSLog.e(AisinoAPI.class, "Exception:" + exc.getMessage());
        }
    }

    public int installApp(String path) {
        try {
            // -111 marks that the install callback has not been called yet
            installResult = -111;
            SystemApi.silentInstallApk_Api(path, "", (pgk, result, msg) -> {
                CAPSLog.e(AisinoAPI.class, "packName:" + pgk + ", rc:" + result + ", Msg result:" + msg);
                installResult = result;
            });
            // Blocks the calling thread until the callback fires, with no time limit.
            while (installResult == -111)
                Sleep.set(100);
            // The SDK's code 1 is mapped to 0, the value API.installApplication counts as success;
            // any other code passes through.
            return installResult == 1 ? 0 : installResult;
        } catch (Exception exc) {
            CAPSLog.e(AisinoAPI.class, "Exception:" + exc.getMessage());
            return -1;
        }
    }
}
