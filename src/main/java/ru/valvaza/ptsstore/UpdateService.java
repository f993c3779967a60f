/*
 * Runs install and permission actions from intents on worker threads of a ThreadGroupEx, as a
 * foreground service. Each start or bind calls parseAction, which counts the action and returns a
 * Runnable. The Runnable dispatches on the intent action to checkPermission or updateApplications.
 * It then decrements the count and calls stopSelf with the latest start id once the count reaches
 * zero. updateApplications initializes the vendor API and installs each listed APK through
 * DeviceAPI. It starts the matching companion service for each installed package and removes the
 * file. Service status is reported to ServiceManagement on start and on destroy.
 */
package ru.valvaza.ptsstore;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.capsutils.CAPSVersionInfo;
import ru.valvaza.capsutils.constants.UPDATE_SERVICE_CONSTANTS;
import ru.valvaza.capsutils.thread_manager.ThreadGroupEx;
import ru.valvaza.devices.DeviceAPI;
import ru.valvaza.serviceutils.ServiceManagement;

public class UpdateService extends Service {

    private DeviceAPI deviceApi;
    private ServiceManagement servicesManager;
    private NotificationManager notificationManager;
    private ThreadGroupEx threadGroupEx;
    // Actions under way and the latest start's id, guarded by this service's lock: the last action
    // to end stops the service, and a start that came meanwhile keeps it running.
    private int runningActions = 0;
    private int lastStartId = -1;

    @Override
    public IBinder onBind(Intent intent) {
        CAPSLog.i(UpdateService.class, "Action:" + intent.getAction());

        // The action runs here as well, but null is returned, so a binding client gets no
        // interface.
        threadGroupEx.startNewThread(parseAction(intent), "ACTION:" + intent.getAction(), true);
        return null;
    }

    @Override
    public void onDestroy() {
        CAPSLog.i(UpdateService.class, "Destroy");
        servicesManager.updateStatusService(UpdateService.class.getName(), false);

        threadGroupEx.PrintWorkers();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        CAPSLog.setLogTag("STORE");

        servicesManager = new ServiceManagement(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        final CAPSVersionInfo versionInfo = new CAPSVersionInfo(getAssets());
        CAPSLog.i(UpdateService.class, "Version:" + versionInfo.getStoreVersion() + ", VerCode:" + versionInfo.getStoreVerCode());

        deviceApi = new DeviceAPI(this);
        threadGroupEx = new ThreadGroupEx("CAPS_STORE");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CAPSLog.i(UpdateService.class, "flags:" + flags + ", startId:" + startId);

        // Keeps the service in the foreground while its actions run. The notification is rebuilt
        // on every start.
        startForeground(getNotifyId(), getServiceNotification());
        servicesManager.updateStatusService(UpdateService.class.getName(), true);

        // Recording the start id and counting the action under one lock lets a start that arrives
        // mid-action stay ahead of stopSelf. stopSelf(int) does nothing if a newer start id has
        // arrived since.
        synchronized (this) {
            lastStartId = startId;
            threadGroupEx.startNewThread(parseAction(intent), "ACTION:" + intent.getAction(), true);
        }
        // Not restarted if the system kills the service, so pending actions are lost.
        return START_NOT_STICKY;
    }

    protected NotificationChannel getChannel() {
        // The channel id is the notification id as a string. Creating a channel that already has
        // this id does not duplicate it.
        NotificationChannel channel = new NotificationChannel(String.valueOf(getNotifyId()), "CAPS_Store", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Update service channel description");
        channel.enableLights(true);
        channel.enableVibration(false);
        notificationManager.createNotificationChannel(channel);
        return channel;
    }

    protected Notification getServiceNotification() {
        Notification.Builder builder = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, getChannel().getId());
        } else {
            builder = new Notification.Builder(this);
        }

        return builder.setContentTitle(getResources().getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_stat_name)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_store_icon, new BitmapFactory.Options()))
                .build();
    }


    /**
     * A null list returns early. An exception stops the loop and leaves the remaining candidates
     * unprocessed.
     */
    private void updateApplications(ArrayList<String> candidates) {
        try {
            if (candidates == null) {
                CAPSLog.i(UpdateService.class, "Application list null");
                return;
            }

            if (!deviceApi.initAPI()) {
                CAPSLog.e(UpdateService.class, "Error init vendor API");
                return;
            }

            CAPSLog.i(UpdateService.class, "Application list size:[" + candidates.size() + "]");

            // iterate
            for (String filePath : candidates) {
                CAPSLog.i(UpdateService.class, "Path:[" + filePath + "]");
                File install = new File(filePath);

                // The package name is read before installing, because DeviceAPI.installApplication
                // deletes the archive.
                final String packName = getFilePackName(install.getPath());

                if (deviceApi.installApplication(install)) {
                    startApplication(packName);
                }

                // Usually already gone by now. This only catches a file that DeviceAPI's delete
                // left behind.
                if (install.exists()) {
                    if (!install.delete())
                        CAPSLog.i(UpdateService.class, "Error delete file:" + install.getPath());
                }
            }
        } catch (Exception e) {
            CAPSLog.e(UpdateService.class, "Exception:" + e.getMessage());
        }
    }

    private void checkPermission() {
        try {
            if (!deviceApi.initAPI()) {
                CAPSLog.e(UpdateService.class, "Error init vendor API");
                return;
            }

            if (!deviceApi.checkPermissions()) {
                CAPSLog.e(UpdateService.class, "Permission denied");
            }
        } catch (Exception e) {
            CAPSLog.e(UpdateService.class, "Exception:" + e.getMessage());
        }
    }

    /**
     * The count rises here on the caller's thread, before the worker starts. An earlier action
     * that finishes meanwhile therefore cannot drop the count to zero and stop the service.
     */
    private Runnable parseAction(Intent intent) {
        synchronized (this) {
            runningActions++;
        }
        return () -> {
            final String action = intent.getAction();
            CAPSLog.e(UpdateService.class, "action:[" + action + "]");

            if (UPDATE_SERVICE_CONSTANTS.ACTIONS.PERMISSIONS.name().equals(action)) {
                checkPermission();
            } else {
                if (UPDATE_SERVICE_CONSTANTS.ACTIONS.INSTALL.name().equals(action)) {
                    ArrayList<String> candidates = intent.getStringArrayListExtra("candidate.list");
                    updateApplications(candidates);
                } else {
                    CAPSLog.e(UpdateService.class, "Unknown action:[" + action + "]");
                }
            }

            synchronized (UpdateService.this) {
                // stopSelf uses the latest start id, so it only takes effect if no newer start has
                // arrived.
                if (--runningActions == 0)
                    stopSelf(lastStartId);
            }
        };
    }

    /**
     * Returns an empty string when the archive can't be parsed. startApplication then logs it as
     * unknown.
     */
    private String getFilePackName(String filePath) {
        String result = "";

        try {
            PackageInfo archivePack = getPackageManager().getPackageArchiveInfo(filePath, 0);
            if (archivePack != null)
                return archivePack.packageName;

        } catch (Exception e) {
            CAPSLog.e(UpdateService.class, "Exception:" + e.getMessage());
            result = "";
        }

        return result;
    }

    /**
     * Only four known package names map to a service class. Any other name is logged and nothing
     * is started.
     */
    private void startApplication(String packName) {
        Intent intent = new Intent();

        if (packName.equalsIgnoreCase("ru.valvaza.capsservice")) {
            CAPSLog.i(UpdateService.class, "Call run CAPSService");
            intent.setComponent(new ComponentName(packName, "ru.valvaza.capsservice.CAPSService"));

        } else if (packName.equalsIgnoreCase("by.alfabank.capsserv")) {
            CAPSLog.i(UpdateService.class, "Call run CAPSService(Alfa)");
            intent.setComponent(new ComponentName(packName, "by.alfabank.capsserv.CAPSService"));

        } else if (packName.equalsIgnoreCase("ru.valvaza.mcaps")) {
            CAPSLog.i(UpdateService.class, "Call run CAPSM");
            intent.setComponent(new ComponentName(packName, "ru.valvaza.mcaps.MCAPSService"));

        } else if (packName.equalsIgnoreCase("ru.valvaza.storeclient")) {
            CAPSLog.i(UpdateService.class, "Call run ClientMonitor");
            intent.setComponent(new ComponentName(packName, "ru.valvaza.storeclient.ClientService"));

        } else {
            CAPSLog.e(UpdateService.class, "Unknown application package name:[" + packName + "]");
            return;
        }

        startApplicationService(intent);
    }

    /**
     * A status of 1 means the service is already running and nothing is done. A status of 0
     * triggers a start. A status of -1 skips the first start, but the loop retries. The loop polls
     * every 500 ms for up to 60 s until the service runs. After one start call succeeds, no
     * further starts are made; a start that throws is retried on the next 0.
     */
    private void startApplicationService(Intent intent) {
        try {
            int running;
            boolean starter = false;

            running = isRunningService(intent.getComponent().getClassName());
            CAPSLog.e(UpdateService.class, "running:" + running);

            if (running == 1)
                return;

            if (running == 0)
                starter = starterService(intent);

            long startWait = SystemClock.elapsedRealtime();
            while (SystemClock.elapsedRealtime() - startWait < 60*1000) {
                running = isRunningService(intent.getComponent().getClassName());
                CAPSLog.e(UpdateService.class, "while running:" + running);

                if (running == 1)
                    break;

                if (running == 0 && !starter)
                    starter = starterService(intent);

                Thread.sleep(500);
            }

            CAPSLog.i(UpdateService.class, "Is running service:" + (isRunningService(intent.getComponent().getClassName()) == 1));

        } catch (Exception e) {
            CAPSLog.e(UpdateService.class, "Exception:" + e.getMessage());
        }
    }

    /**
     * Returns 1 if running, 0 if not, and -1 on an exception. On O and later it asks
     * ServiceManagement. Earlier versions scan the running services for a case-insensitive
     * class-name match.
     */
    private synchronized int isRunningService(String serviceName) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return servicesManager.service_IsRun(serviceName) ? 1 : 0 ;
            } else {
                ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningServiceInfo> list = manager.getRunningServices(Integer.MAX_VALUE);

                for (ActivityManager.RunningServiceInfo info : list) {
                    if (serviceName.equalsIgnoreCase(info.service.getClassName())) {
                        CAPSLog.i(UpdateService.class, "Service run");
                        return 1;
                    }
                }
            }
        } catch (Exception e) {
            CAPSLog.e(UpdateService.class, "Exception:" + e.getMessage());
            return -1;
        }

        return 0;
    }

    /**
     * On O and later a service must be started in the foreground. Returns false only when the
     * start call throws.
     */
    private boolean starterService(Intent intent) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CAPSLog.i(UpdateService.class, "Call start foreground");
                startForegroundService(intent);
            } else {
                CAPSLog.i(UpdateService.class, "Call start");
                startService(intent);
            }
        } catch (Exception e) {
            CAPSLog.e(UpdateService.class, "Exception:" + e.getMessage());
            return false;
        }

        return true;
    }

    private int getNotifyId() { return 153; }
}
