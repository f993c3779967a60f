/*
 * Reads the hard key of the device.t asset to pick a vendor SDK and brings that SDK up with
 * retries. It then routes install, reboot and close calls to that SDK and picks per-vendor update,
 * info and install folders. verifyCAPSVersion accepts an update only with a higher versionCode and
 * a build date the .lncdate file allows. installApplication counts an install as done when the
 * installed versionCode matches the archive. requestPermission waits on the static
 * permissionResult, which is set through setIPermissionResult.
 */
package ru.valvaza.devices;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import com.vanstone.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Properties;

import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.capsutils.Sleep;
import ru.valvaza.capsutils.filesystem.FS;

public abstract class API {

    /**
     * Shared by all instances. It is written through setIPermissionResult, then polled and reset
     * to null by requestPermission; volatile lets the polling loop see a value set on another
     * thread.
     */
    private static volatile IPermissionResult permissionResult = null;
    private final Context context;

    /**
     * Only the field matching the device.t value is built by its init routine; the other stays
     * null, so vendor calls go through the switch on getDevice().
     */
    protected AisinoAPI aisino = null;
    protected PaxAPI pax = null;
    /**
     * Stays DEFAULT unless a vendor init succeeds, so a device.t naming PAX whose SDK never comes
     * up still leaves DEFAULT here.
     */
    private DEVICES device = DEVICES.DEFAULT;
    private File updDir = null;
    private File infoDir = null;
    private File insDir = null;

    /**
     * Order matters: VendorApi_Init sets device, and initPath then reads it to choose folders.
     */
    protected API(Context ctx) {
        context = ctx;
        VendorApi_Init(ctx);
        initPath();
    }

    public String getCurrDeviceName()
    {
        return device.name();
    }

    public File getUpdDir() {
        return updDir;
    }

    public File getInsDir() {
        return insDir;
    }

    static synchronized void setIPermissionResult(IPermissionResult ipRes) {
        permissionResult = ipRes;
    }

    //------------------------------------------------------------------------------------

    interface IPermissionResult {

        enum eState {
            CLOSE,
            REQUEST
        }

        eState getState();
    }

    public boolean installApplication(File pattFile) {
        PackageManager pm = context.getPackageManager();

        // Read before the install call because the file is deleted afterwards. It is null if the
        // archive cannot be parsed, which isFailedInstallation treats as a failure.
        PackageInfo packInfo = pm.getPackageArchiveInfo(pattFile.getPath(), 0);

        // Stays -1 on a DEFAULT device, so the outcome then rests only on the version check below.
        int result = -1;
        switch (getDevice()) {
            case VANSTONE:
                result = aisino.installApp(pattFile.getPath());
                CAPSLog.e(API.class, "AISINO install:" + result + ", path:" + pattFile.getPath());
                break;
            case PAX:
                // Unlike the VANSTONE branch, this goes through the static DAL held by PaxAPI, not
                // through the pax field.
                result = PaxAPI.getDal().getSys().installApp(pattFile.getPath());
                CAPSLog.e(API.class, "PAX install:" + result + ", path:" + pattFile.getPath());
                break;
            default:
                CAPSLog.e(API.class, "Error unknown device");
                break;
        }
        // An error code is ignored when the installed version matches the archive
        if (result != 0)
            if (!isFailedInstallation(packInfo))
                result = 0;

        // The archive is removed whether the install succeeded or not.
        if (!pattFile.delete())
            CAPSLog.e(API.class, "Error delete file:" + pattFile.getPath());

        return result == 0;
    }

    /**
     * Returns true (failed) when the archive info is null, the package is not installed, any other
     * exception occurs, or the installed versionCode differs. For example, archive 42 and
     * installed 42 give false.
     */
    private boolean isFailedInstallation(PackageInfo archPackInfo) {
        boolean result = true;
        PackageInfo currPackInfo;
        try {
            if (archPackInfo == null) {
                CAPSLog.i(API.class, "Arch PackInfo null");
                return result;
            }
            CAPSLog.i(API.class, "ArchPack:" + archPackInfo.packageName + ", ArchVerCode:" + archPackInfo.versionCode);
            currPackInfo = context.getPackageManager().getPackageInfo(archPackInfo.packageName, 0);
            CAPSLog.i(API.class, "CurrVerCode:" + currPackInfo.versionCode);
            result = currPackInfo.versionCode != archPackInfo.versionCode;
        } catch (PackageManager.NameNotFoundException exc) {
            CAPSLog.e(API.class, "NameNotFoundException:" + exc.getMessage());
            return result;
        } catch (Exception exc) {
            CAPSLog.e(API.class, "Exception:" + exc.getMessage());
            return result;
        }
        return result;
    }

    public void reboot() {
        switch (getDevice()) {
            case VANSTONE:
                aisino.reboot();
                break;

            case PAX:
                PaxAPI.getDal().getSys().reboot();
                break;

            default:
                CAPSLog.e(API.class, "Error unknown device");
                break;
        }
    }

    protected void close() {
        switch (getDevice()) {
            case VANSTONE:
                aisino.close();
                break;

            case PAX:
                pax.Close();
                break;

            default:
                CAPSLog.e(API.class, "Error unknown device");
                break;
        }
    }

    protected DEVICES getDevice() {
        return device;
    }

    /**
     * Returns true only when the candidate APK has a higher versionCode than the installed
     * ru.valvaza.capsservice and also passes verifyBuildDate. For example, installed 10 and
     * candidate 11 with an acceptable date give true, while candidate 10 gives false. If that
     * package is not installed, the update is allowed and any .lncdate file is removed.
     */
    public boolean verifyCAPSVersion(File updFile) {
        boolean result;
        PackageInfo currPackInfo;
        PackageInfo candidatePackInfo;
        File capsInfo = new File(getInfoDir(), ".lncdate");

        // The build date is verified only if there is a file .lncdate in the folder
        try {
            currPackInfo = context.getPackageManager().getPackageInfo("ru.valvaza.capsservice", 0);
            candidatePackInfo = context.getPackageManager().getPackageArchiveInfo(updFile.getPath(), 0);
            // getPackageInfo reports a missing package by throwing, which is handled below;
            // getPackageArchiveInfo returns null for an APK it cannot parse.
            if (currPackInfo == null || candidatePackInfo == null) {
                CAPSLog.e(API.class, "Error get info");
                return false;
            }

            result = verifyVersionCode(currPackInfo, candidatePackInfo);
            CAPSLog.i(API.class, "verifyVersionCode:" + result);

            boolean buildDate = verifyBuildDate(candidatePackInfo, capsInfo);
            CAPSLog.i(API.class, "verifyBuildDate:" + buildDate);
            // Both checks are always evaluated and logged before being combined.
            result &= buildDate;

        } catch (PackageManager.NameNotFoundException exc) {
            CAPSLog.e(API.class, "NameNotFoundException:" + exc.getMessage());
            if (capsInfo.exists()) {
                if (!capsInfo.delete())
                    CAPSLog.e(API.class, "Error delete file:" + capsInfo.getPath());
            }
            return true;
        } catch (Exception exc) {
            CAPSLog.e(API.class, "Error:" + exc.getMessage());
            return false;
        }
        return result;
    }

    /**
     * Returns the LNCDATE property of the given properties file. It returns an empty string if the
     * key is absent or the file cannot be read, which makes verifyBuildDate skip the date check.
     */
    private String getCAPSLicensesInfo(File updFile) {
        String date = "";
        try (InputStream input = new FileInputStream(updFile)) {
            Properties prop = new Properties();

            // load a properties file
            prop.load(input);

            // get the property value
            date = prop.getProperty("LNCDATE", "");
        } catch (Exception e) {
            CAPSLog.e(API.class, "Error:" + e.getMessage());
            return date;
        }
        return date;
    }

    /**
     * Passes when no date is recorded or the candidate versionName is null or empty. Otherwise it
     * compares the recorded date with four characters taken from the versionName.
     */
    private boolean verifyBuildDate(PackageInfo candidatePackInfo, File capsInfo) {
        boolean result = true;
        String compareDate;

        // get info from current installed version from file .lncdate
        String lncDate = getCAPSLicensesInfo(capsInfo);
        CAPSLog.i(API.class, "lncDate:[" + lncDate + "]");
        if (lncDate.isEmpty())
            return result;

        // get info from candidate version from apk file
        try {
            CAPSLog.i(API.class, "candidate versionName:[" + candidatePackInfo.versionName + "]");
            // A null versionName throws here and is caught, so the check passes.
            if (candidatePackInfo.versionName.isEmpty())
                return result;
        } catch (Exception exc) {
            CAPSLog.e(API.class, "Error load versionName data:" + exc.getMessage());
            return result;
        }

        // Takes the four characters after the last dot: for versionName 1.5.2301, lastIndexOf('.')
        // is 3, giving substring(4, 8) = 2301. With no dot, it takes the first four characters.
        // With fewer than four characters available, substring throws, and verifyCAPSVersion's
        // general catch returns false.
        compareDate = candidatePackInfo.versionName.substring(candidatePackInfo.versionName.lastIndexOf('.') + 1, candidatePackInfo.versionName.lastIndexOf('.') + 1 + 4);

        CAPSLog.i(API.class, "compareDate:" + compareDate);

        // compare date lncDate from file and date lncDate from versionName in apk file
        result = lncDate.compareToIgnoreCase(compareDate) >= 0;

        return result;
    }

    private boolean verifyVersionCode(PackageInfo currPackInfo, PackageInfo candidatePackInfo) {
        CAPSLog.i(API.class, "curr:" + currPackInfo.versionCode + ", candidate:" + candidatePackInfo.versionCode);
        // Strictly greater, so a candidate with the same versionCode is rejected.
        return candidatePackInfo.versionCode > currPackInfo.versionCode;
    }

    public File getInfoDir() {
        return infoDir;
    }

    /**
     * Only updDir is created here; infoDir and insDir are used as they are.
     */
    private void initPath() {
        switch (getDevice()) {
            case VANSTONE:
                updDir = new File("/sdcard/Download");
                infoDir = new File("/sdcard");
                insDir = new File("/sdcard/Download");
                break;

            case PAX:
                updDir = new File("/cache/data/public");
                infoDir = new File("/cache/data/public");
                insDir = new File("/tmp");
                break;

            default:
                updDir = new File("/tmp");
                infoDir = new File("/tmp");
                insDir = new File("/tmp");
                break;
        }
        if (!FS.createDir(updDir.getPath())) // проверка существует ли папка Download. если нет то создать папку
            CAPSLog.e(API.class, "Error create dir:" + updDir.getPath());
    }

    /**
     * The device.t value only decides which SDK to try. The device field is set inside PaxApi_Init
     * or AisinoApi_Init, and only on success.
     */
    private void VendorApi_Init(Context context) {
        DEVICES device = getDeviceProperty(context);
        CAPSLog.i(API.class, "device type:" + device);

        if (device == DEVICES.PAX)
            PaxApi_Init(context);
        else if (device == DEVICES.VANSTONE)
            AisinoApi_Init(context);
        else {
            CAPSLog.e(API.class, "Unknown device: use default api");
            this.device = DEVICES.DEFAULT;
        }
    }

    // assets must has a file device.t that includes a string hard=<Name>. Where name is "PAX" or "VANSTONE"
    private DEVICES getDeviceProperty(Context ctx) {
        DEVICES device = DEVICES.DEFAULT;
        try (InputStream is = ctx.getAssets().open("device.t")) {
            Properties props = new Properties();
            props.load(new InputStreamReader(is, StandardCharsets.UTF_8));

            // A missing hard key yields unknown, and any value other than PAX or VANSTONE (case
            // ignored) keeps DEFAULT.
            String hardware = props.getProperty("hard", "unknown");

            CAPSLog.i(API.class, "[" + hardware + "]");
            if (hardware.equalsIgnoreCase("PAX"))
                device = DEVICES.PAX;
            if (hardware.equalsIgnoreCase("VANSTONE"))
                device = DEVICES.VANSTONE;
        } catch (IOException e) { // Like file not exists.
            CAPSLog.e(API.class, "Error:" + e.getMessage());
            device = DEVICES.DEFAULT;
        }
        return device;
    }

    /**
     * Makes up to five attempts; after each failure Sleep.set gets 0, 1000, 2000, 3000, then 4000
     * ms. If all fail, device stays DEFAULT while pax holds the last instance.
     */
    private void PaxApi_Init(Context context) {
        int count = 0;
        while (count < 5) {
            pax = new PaxAPI(context);
            if (pax.isInit()) {
                device = DEVICES.PAX;
                break;
            }
            Sleep.set(1000 * count++);
        }
    }

    /**
     * Creates up to five SDK instances and polls each every 100 ms for up to 5000 ms, so this can
     * block about 25 seconds when every attempt fails.
     */
    private void AisinoApi_Init(Context context) {
        int count = 0;
        while (count < 5) {
            aisino = new AisinoAPI(context);
            // The SDK reports its init through a callback: wait up to 5 sec, then try again
            long startTime = SystemClock.elapsedRealtime();
            while (!aisino.isInit() && (SystemClock.elapsedRealtime() - startTime) < 5000)
                Sleep.set(100);

            if (aisino.isInit()) {
                device = DEVICES.VANSTONE;
                // Log redirection and the permission request run only once the SDK is up;
                // requestPermission can block until the user answers.
                redirectLogCat();
                requestPermission();
                CAPSLog.i(API.class, "VANSTONE OK");
                break;
            }
            count++;
        }
    }

    // redirect log to the vendor logger
    private void redirectLogCat() {
        try {
            Log.setLogFlag(true);
            // From here on, CAPSLog output goes through the vendor Log.writeLog.
            CAPSLog.setILog(Log::writeLog);
        } catch (Exception exc) {
            CAPSLog.e(API.class, "Exception:" + exc.getMessage());
        }
    }

    private void requestPermission() {
        // Serializes requests on this instance, since every request waits on the single static
        // permissionResult.
        synchronized (this) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                return;
            try {
                if (hasPermission())
                    return;

                Intent perm = new Intent(context, APIPermission.class);
                perm.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(perm);
                // Gives the activity time to start before polling begins.
                Sleep.set(500);

                long startTime = SystemClock.elapsedRealtime();

                // Waiting for result
                while (true) {
                    if (permissionResult != null)
                        break;
                    Sleep.set(100);
                    CAPSLog.e(API.class, "Wait show request permission");

                    if ((SystemClock.elapsedRealtime() - startTime) > 5000) // 5 sec
                        return;
                }

                // Waiting for request done
                while (permissionResult.getState() == IPermissionResult.eState.REQUEST) {
                    Sleep.set(1000);
                    CAPSLog.e(API.class, "Wait result granted permission");
                }
                // Cleared so that a later request waits for a fresh result instead of reading this
                // finished one.
                permissionResult = null;
            } catch (Exception exc) {
                CAPSLog.e(API.class, "Exception:" + exc.getMessage());
            }
        }
    }

    /**
     * True only if both storage permissions are granted, and always true below Android M, where
     * these are granted at install time.
     */
    public boolean hasPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        boolean ok = true;
        for (String perm : permissions)
            ok &= (context.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED);
        return ok;
    }
}
