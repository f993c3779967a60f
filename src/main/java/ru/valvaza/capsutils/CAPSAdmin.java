/*
 * Installs and starts a payment service package bundled in this app's assets, as one process-wide
 * instance that does the work on its own background thread. Install stores the optional service
 * intent, sets the shared running flag and starts a thread whose run goes through fixed steps: a
 * one-time migration of work files, a device permission check, copying the first bundled APK it
 * finds into the device's update directory, a version check, clearing stale data, installing and
 * then starting the service. Most failure steps post a numbered notification, and each early exit
 * clears running, which isInstalling reports. run fills in infoDir, which getInfoDir then returns.
 */
package ru.valvaza.capsutils;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.SystemClock;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.valvaza.capsutils.filesystem.FS;
import ru.valvaza.devices.API;

public class CAPSAdmin implements Runnable {
    /**
     * Created lazily by getInstance; the Context given on that first call is kept for the life of
     * the process.
     */
    private static CAPSAdmin instance;

    private final Context context;
    private Intent serviceIntent;
    private File infoDir;
    private final NotificationManager notificationManager;
    /**
     * True from Install until run finishes or bails out; it guards against starting a second
     * installer thread.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    private Thread installerTh;
    /**
     * Synchronized so that two threads cannot each create an instance; the ctx argument is ignored
     * on every call after the first.
     */
    public static synchronized CAPSAdmin getInstance(final Context ctx) {
        if (instance == null) {
            instance = new CAPSAdmin(ctx);
        }
        return instance;
    }

    public boolean isInstalling(){
        return running.get();
    }
    private CAPSAdmin(final Context ctx) {
        this.context = ctx;
        serviceIntent = null;
        infoDir = null;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    void showNotification(String title, String msg) {
        try{
            // The same ID is used in hideNotification, so each new notification replaces the
            // previous one and cancel removes whichever is showing.
            final int notesId = 606066;
            notificationManager.notify(notesId, new Notification.Builder(context)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setColor(0xF0A41919)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true).build());
        }catch (Exception e) {
            CAPSLog.e(CAPSAdmin.class, "Exception:" + e.getMessage());
        }
    }


    public CAPSAdmin hideNotification() {
        try {
            final int notesId = 606066;
            notificationManager.cancel(notesId);
        } catch (Exception e) {
            CAPSLog.e(CAPSAdmin.class, "Exception:" + e.getMessage());
        }
        return this;
    }

    @Override
    public void run() {
        try{
            // installerTh is assigned in Install before start() is called, so it is already set
            // when this thread reaches here.
            long ID = installerTh.getId();
            CAPSLog.i(CAPSAdmin.class, "run id:" + ID);

            // migration returns true on failure, but the install goes on anyway and the failure is
            // only logged.
            if(migration()){
                CAPSLog.e(CAPSAdmin.class, "Error migration");
            }
            final Device dev =  new Device(context);

            // The permission check applies only when the device name is "VANSTONE"
            // (case-insensitive); other devices skip it.
            if(dev.getCurrDeviceName().equalsIgnoreCase("VANSTONE") && !dev.hasPermission()){
                showNotification("Installing:-5", "Permission denied");
                CAPSLog.e(CAPSAdmin.class, "Permission denied");
                running.set(false);
                return;
            }
            infoDir = dev.getInfoDir();

            if(!FS.createDir(dev.getUpdDir().getPath())) {
                showNotification("Installing:-1","Error create upd dir");
                CAPSLog.e(CAPSAdmin.class, "Error create dir");
                running.set(false);
                return;
            }

            // Asset names are tried in a fixed order: BY, KZ, sign, kkm_BY, kkm_KZ, kkm_sign. The
            // first one that copies is used and apkFile keeps its path; for example, if only
            // capsservice_KZ.apk is bundled, the BY copy fails and the KZ file is installed.
            File apkFile = new File(dev.getUpdDir(),"capsservice_BY.apk");
            if(!FS.copyAssetsFile(context,apkFile.getName(),apkFile)) {
                apkFile = new File(dev.getUpdDir(),"capsservice_KZ.apk");
                if(!FS.copyAssetsFile(context,apkFile.getName(),apkFile)) {
                    apkFile = new File(dev.getUpdDir(),"capsservice_sign.apk");
                    if(!FS.copyAssetsFile(context,apkFile.getName(),apkFile)) {
                        apkFile = new File(dev.getUpdDir(),"capsservice_kkm_BY.apk");
                        if(!FS.copyAssetsFile(context,apkFile.getName(),apkFile)) {
                            apkFile = new File(dev.getUpdDir(),"capsservice_kkm_KZ.apk");
                            if(!FS.copyAssetsFile(context,apkFile.getName(),apkFile)) {
                                apkFile = new File(dev.getUpdDir(),"capsservice_kkm_sign.apk");
                                if(!FS.copyAssetsFile(context,apkFile.getName(),apkFile)) {
                                    showNotification("Installing:-2", "Error copy or apk not found");
                                    CAPSLog.e(CAPSAdmin.class, "Error copy or apk not found");
                                    running.set(false);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
            modifyFilePermission(apkFile);

            // If the version check fails, the copied file is deleted and the run stops without any
            // notification.
            if(!dev.verifyCAPSVersion(apkFile)){
                if(!apkFile.delete())
                    CAPSLog.e(CAPSAdmin.class,"Error delete file:" + apkFile.getPath());
                running.set(false);
                return;
            }
            // This must come before installApplication, because clearOldData does nothing once the
            // package counts as installed.
            clearOldData(infoDir);
            if (dev.installApplication(apkFile)) {
                // A null intent passed to Install means install only, without starting the
                // service.
                if(serviceIntent != null) {
                    if(!startPaymentService(serviceIntent)){
                        showNotification("Installing:-3", "Start error");
                    }
                }
            } else {
                showNotification("Installing:-4", "Hw_Install error");
                CAPSLog.e(CAPSAdmin.class, "Install error");
            }

        }catch (Exception e) {
            CAPSLog.e(CAPSAdmin.class, "Exception:" + e.getMessage());
        }
        // Reached after a successful run and after any caught exception; the early returns above
        // clear the flag themselves.
        running.set(false);
    }

    /**
     * Starts a new installer thread only when none is running; otherwise it only logs. It returns
     * this so calls can be chained, for example with hideNotification.
     */
    public CAPSAdmin Install(Intent serviceIntent) {
        if(!running.get()) {
            running.set(true);
            this.serviceIntent = serviceIntent;
            installerTh = new Thread(this);
            installerTh.start();
        }else{
            CAPSLog.e(CAPSAdmin.class, "Already run");
        }
        return this;
    }
    /**
     * Treats the service as installed when the package manager has an entry for its package name.
     */
    public boolean isInstalled(){
        try {
            context.getPackageManager().getPackageInfo("ru.valvaza.capsservice", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Scans the running services for the service's class name; any exception is logged and counted
     * as not running.
     */
    boolean isRunningPaymentService() {
        synchronized (this) {
            try {
                ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                    if ("ru.valvaza.capsservice.CAPSService".equals(service.service.getClassName())) {
                        CAPSLog.i(CAPSAdmin.class, "Payment service:" + "ru.valvaza.capsservice.CAPSService" + ", RUN");
                        return true;
                    }
                }
                CAPSLog.e(CAPSAdmin.class, "Payment service:" + "ru.valvaza.capsservice.CAPSService" + ", NOT RUN");
            } catch (Exception e) {
                CAPSLog.e(CAPSAdmin.class, "Exception:" + e.getMessage());
            }
            return false;
        }
    }

    /**
     * Returns false at once if the package is missing, and true at once if the service is already
     * running. Otherwise it starts the service and polls until it shows up.
     */
    public synchronized boolean startPaymentService(Intent intent){
        try{
            if(!isInstalled()) return false;
            if(isRunningPaymentService()) return true;//Уже запущен раннее
            context.startService(intent);
            long startTime = SystemClock.elapsedRealtime();
            // Wait up to 5 seconds for the service to come up
            while ((SystemClock.elapsedRealtime() - startTime) < 5000L) {
                if(isRunningPaymentService())
                    return true;
                Sleep.set(500L);
            }
            return isRunningPaymentService();
        }catch (Exception e) {
            CAPSLog.e(CAPSAdmin.class, "Exception:" + e.getMessage());
        }
        return false;
    }
    /**
     * Until run has reached the device info step, this returns a File with an empty path instead
     * of null.
     */
    public File getInfoDir() {
        return infoDir == null ? new File("") : infoDir;
    }
    /**
     * All calls made on dev are inherited from API; this subclass only exposes its protected
     * constructor here.
     */
    private static class Device extends API {
        protected Device(Context ctx) {
            super(ctx);
        }
    }

    // Readable for the device's installer; writable and executable only for this app, so that no
    // other app can change the package before it is installed.
    private void modifyFilePermission(File file) {
        // Failures here are only logged; the install continues either way.
        if(!file.setReadable(true,false)){
            CAPSLog.e(CAPSAdmin.class,"Error set readable:" + file.getPath());
        }
        if(!file.setWritable(true,true)){
            CAPSLog.e(CAPSAdmin.class,"Error set writable:" + file.getPath());
        }
        if(!file.setExecutable(true,true)){
            CAPSLog.e(CAPSAdmin.class,"Error set executable:" + file.getPath());
        }
    }
    /**
     * Deletes trans.delay from the given directory, but only while the service package is not
     * installed. A missing file is a no-op.
     */
    private void clearOldData(File dir){
        try{
            if(isInstalled()) return;
            File tmpFile = new File(dir,"trans.delay");
            if(!tmpFile.exists()) return;
            if(!tmpFile.delete())
                CAPSLog.e(CAPSAdmin.class,"Error delete file:" + tmpFile.getPath());
        }catch (Exception e) {
            CAPSLog.e(CAPSAdmin.class, "Exception:" + e.getMessage());
        }
    }

    /**
     * Returns true on failure and false when it succeeded or had nothing to do. It does nothing
     * when the marker file already exists or when there is no config.sys in the work directory.
     */
    private boolean migration(){
        // The work directory path is built from the hard-coded /data/data/<package>/files/ layout.
        String wdir = "/data/data/" + context.getPackageName() + "/files/";
        CAPSLog.i(CAPSAdmin.class,"workDir:" + wdir);
        try{
            File mFile = new File(wdir,"migrationcomplete.caps");
            if(mFile.exists()) return false;
            File cfgFile = new File(wdir,"config.sys");
            if(!cfgFile.exists()) return false;
            CAPSLog.i(CAPSAdmin.class,"Run migration");
            File mFalseDir = new File("/cache/data/public/mig");
            // The target is deleted first so that leftovers from an earlier failed attempt are not
            // mixed with the new copies.
            FS.deleteDir(mFalseDir.getPath());
            if(!FS.createDir(mFalseDir.getPath())) {
                CAPSLog.e(CAPSAdmin.class,"Error create dir:" + mFalseDir.getPath());
                return true;
            }

            File[] files = new File(wdir).listFiles();
            for(File f : files) {
                // Only plain files with names of up to 14 characters are copied; for example,
                // config.sys (10 characters) qualifies, while longer names and subdirectories are
                // skipped.
                if(f.getName().length() <= 14 && !f.isDirectory()) {
                    File to = new File("/cache/data/public/mig",f.getName());
                    if(!FS.copyFile(f,to)){
                        CAPSLog.e(CAPSAdmin.class,"Error copy:" + f.getPath());
                        FS.deleteDir(mFalseDir.getPath());
                        return true;
                    }
                    // Readable for the payment service that takes the copies over; writable and
                    // executable only for this app.
                    if(!to.setExecutable(true,true))
                        CAPSLog.e(CAPSAdmin.class,"Error set executable:" + to.getPath());
                    if(!to.setReadable(true,false))
                        CAPSLog.e(CAPSAdmin.class,"Error set readable:" + to.getPath());
                    if(!to.setWritable(true,true))
                        CAPSLog.e(CAPSAdmin.class,"Error set writable:" + to.getPath());
                }
            }
            // The marker is created only after every copy has succeeded, so a run that fails
            // part-way is retried next time.
            if(!mFile.createNewFile()){
                CAPSLog.e(CAPSAdmin.class,"Error create mig file:" + mFile.getPath());
                FS.deleteDir(mFalseDir.getPath());
                return true;
            }

        }catch (Exception e) {
            CAPSLog.e(CAPSAdmin.class, "Exception:" + e.getMessage());
            return true;
        }
        CAPSLog.i(CAPSAdmin.class,"All files copied");
        return false;
    }
}
