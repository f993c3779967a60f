/*
 * Adds permission checks and install verification for update packages on top of the vendor layer.
 * checkPermissions launches APIPermission in a new task and blocks the calling thread. It polls
 * the static permissionResult that the activity registers until that state leaves REQUEST.
 * verifyCAPSVersion compares an APK archive with the installed service package by version code,
 * and also against a date read from a properties file in the info directory. installApplication
 * falls back to comparing installed and archive version codes when the vendor call reports
 * failure, and it always tries to delete the archive afterwards.
 */
package ru.valvaza.devices;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.capsutils.Sleep;

public class DeviceAPI extends Vendor {

    private final Context context;
    private static volatile IPermissionResult permissionResult;
    /**
     * The field is volatile and written here from the activity's UI thread, so the polling loop in
     * requestPermission sees the change.
     */
    static synchronized void setIPermissionResult(IPermissionResult permissionResult) {DeviceAPI.permissionResult = permissionResult;}

    public DeviceAPI(Context context) {
        this.context = context;
    }


    public boolean initAPI() {
        init(context);
        return isInit();
    }

    /**
     * Checks again after the request, because requestPermission can return on its show timeout or
     * an exception without any result.
     */
    public boolean checkPermissions() {
        if (hasPermission()) {
            return true;
        } else {
            CAPSLog.i(DeviceAPI.class, "Call request permissions");
            requestPermission();
            if (hasPermission()) {
                return true;
            } else {
                 return false;
            }
        }
    }

    /**
     * Passes only when the candidate's version code is strictly higher and its date part does not
     * sort after the stored date. A missing installed package counts as a pass and removes the
     * date file. Missing archive info or any other exception fails.
     */
    public boolean verifyCAPSVersion(File install) {
        final File info = new File(getInfoDir(), ".lncdate");

        try {
            PackageInfo currPack = context.getPackageManager().getPackageInfo("ru.valvaza.capsservice", 0);
            PackageInfo archivePack = context.getPackageManager().getPackageArchiveInfo(install.getPath(), 0);

            if (currPack == null || archivePack == null) {
                CAPSLog.e(DeviceAPI.class, "Error get info");
                return false;
            }

            final boolean verCode = verifyVersionCode(currPack, archivePack);
            final boolean licenses = verifyBuildDate(archivePack, info);

            CAPSLog.i(DeviceAPI.class, "verifyVersionCode:" + verCode);
            CAPSLog.i(DeviceAPI.class, "verifyBuildDate:" + licenses);
            return verCode && licenses;

        } catch (PackageManager.NameNotFoundException e) {
            CAPSLog.e(DeviceAPI.class, "NameNotFoundException:" + e.getMessage());

            if (info.exists() && !info.delete())
                CAPSLog.e(DeviceAPI.class, "Error delete file:" + info.getPath());

            return true;
        } catch (Exception e) {
            CAPSLog.e(DeviceAPI.class, "Exception:" + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean installApplication(File install) {
        // A non-zero vendor code may still mean the package got installed. In that case the
        // installed version code is compared with the archive's.
        boolean result = super.installApplication(install);

        if (!result) {
            PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(install.getPath(), 0);
            result = !isFailedInstallation(packageInfo);
        }

        if (install.exists() && !install.delete())
            CAPSLog.e(DeviceAPI.class, "Error delete file:" + install.getPath());

        return result;
    }

    /**
     * A missing file, unreadable content or an absent LNCDATE key all yield an empty string.
     * verifyBuildDate treats that as a pass.
     */
    private String getCAPSLicensesInfo(File info) {
        try {
            try (InputStream in = new FileInputStream(info)) {
                Properties licenses = new Properties();
                licenses.load(in);
                return licenses.getProperty("LNCDATE", "");
            } catch (Exception e) {
                CAPSLog.e(DeviceAPI.class, "Error:" + e.getMessage());
            }
        } catch (Exception e) {
            CAPSLog.e(DeviceAPI.class, "Error:" + e.getMessage());
        }

        return "";
    }

    private boolean verifyBuildDate(PackageInfo packageInfo, File info) {
        boolean result = true;

        String lncDate = getCAPSLicensesInfo(info);
        CAPSLog.i(DeviceAPI.class, "lncDate:[" + lncDate + "]");

        // With no stored date there is nothing to compare, so the check passes.
        if (lncDate.isEmpty())
            return true;

        try {
            CAPSLog.i(DeviceAPI.class, "candidate versionName:[" + packageInfo.versionName + "]");
            if (packageInfo.versionName.isEmpty())
                return true;
        } catch (Exception e) {
            CAPSLog.e(DeviceAPI.class, "Error load versionName data:" + e.getMessage());
            return true;
        }

        // Takes the four characters after the last dot of versionName. For "1.00.2305" the last
        // dot is at index 4, giving substring(5, 9) = "2305". With fewer than four characters
        // after the dot, substring throws, and verifyCAPSVersion's catch turns that into false.
        final String compareParam = packageInfo.versionName.substring(packageInfo.versionName.lastIndexOf('.') + 1, packageInfo.versionName.lastIndexOf('.') + 1 + 4);
        CAPSLog.i(DeviceAPI.class, "compareDate:" + compareParam);

        // The comparison is a case-insensitive string comparison, not a numeric one. With stored
        // "2305", a candidate "2306" compares less than zero and fails, while "2305" or "2304"
        // passes.
        if (lncDate.compareToIgnoreCase(compareParam) < 0)
            result = false;

        return result;
    }

    private boolean verifyVersionCode(PackageInfo curr, PackageInfo candidate) {
        boolean result = true;

        CAPSLog.i(DeviceAPI.class, "curr:" + curr.versionCode + ", candidate:" + candidate.versionCode);

        // An equal version code fails too, so reinstalling the same build is rejected.
        if (candidate.versionCode <= curr.versionCode)
            result = false;

        return result;
    }

    /**
     * Reports failure (true) for null archive info, an uninstalled package or any exception. It
     * reports success only when the installed version code equals the archive's.
     */
    private boolean isFailedInstallation(PackageInfo archivePackageInfo) {
        boolean result = true;

        try {
            if (archivePackageInfo == null) {
                CAPSLog.i(DeviceAPI.class, "PackInfo null");
                return true;
            }

            CAPSLog.i(DeviceAPI.class, "ArchPack:" + archivePackageInfo.packageName + ", ArchVerCode:" + archivePackageInfo.versionCode);

            PackageInfo currInfo = context.getPackageManager().getPackageInfo(archivePackageInfo.packageName, 0);
            final int currVerCode = currInfo.versionCode;
            CAPSLog.i(DeviceAPI.class, "CurrVerCode:" + currVerCode);

            if (currVerCode == archivePackageInfo.versionCode) {
                result = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            CAPSLog.e(DeviceAPI.class, "NameNotFoundException:" + e.getMessage());
        } catch (Exception e) {
            CAPSLog.e(DeviceAPI.class, "Exception:" + e.getMessage());
        }

        return result;
    }

    /**
     * Synchronized, so concurrent callers run one request at a time. It waits 500 ms, then up to
     * about 5 s for the activity to register. If the activity never registers, it returns without
     * a result. After registration it polls once a second until the state leaves REQUEST.
     */
    private synchronized void requestPermission() {
        try {
            Intent intent = new Intent(context, APIPermission.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

            Sleep.set(500);
            final long startWait = SystemClock.elapsedRealtime();

            while (permissionResult == null) {
                Sleep.set(100);
                CAPSLog.e(DeviceAPI.class, "Wait show request permission");

                final long waitShow = SystemClock.elapsedRealtime();
                if ( (waitShow - startWait) > 5000) {
                    return;
                }
            }

            while (permissionResult.getState() == IPermissionResult.eState.REQUEST) {
                Sleep.set(1000);
                CAPSLog.e(DeviceAPI.class, "Wait result granted permission");
            }

            // Cleared so that the next request waits for a fresh registration instead of reusing
            // the finished activity's CLOSE state.
            permissionResult = null;
        } catch (Exception e) {
            CAPSLog.e(DeviceAPI.class, "Exception:" + e.getMessage());
        }
    }

    private boolean hasPermission() {
        // Matching this vendor string, together with the directory chosen by Vendor, skips the
        // runtime check entirely.
        if ("PAX".equalsIgnoreCase(getCurrDeviceVendor()) && getInfoDir().getPath().equals("/cache/data/public")) {
            return true;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // Between M and O, devices reporting this vendor string are treated as already permitted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if ("PAX".equalsIgnoreCase(getCurrDeviceVendor())) {
                return true;
            }
        }

        ArrayList<String> permissions=new ArrayList<>();
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);

        for (String permission: permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    interface IPermissionResult {
        public enum eState {CLOSE, REQUEST};

        public eState getState();
    }
}
