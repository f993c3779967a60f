package ru.valvaza.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import ru.valvaza.capsservice.CAPSService;
import ru.valvaza.capsservice.ServiceManagerProvider;
import ru.valvaza.devices.APIPermission;
import ru.valvaza.serviceutils.CAPS_SERVICE_CONSTANTS;

/**
 * Android's part, which on a terminal Android does and Robolectric only records: the service manager
 * provider, the CAPSService stand-in's package, the start of that service when it is asked for and
 * its binder for bindService, the launch of APIPermission from a recorded start with the user's
 * answer, and the main looper idled while the app's workers run. Android's clock runs on meanwhile,
 * CLOCK_STEP_MS a turn of about 10 ms, so that the app's waits on it end as on a terminal, only sooner.
 */
public class AndroidHost {
    public static final String CAPS_PACKAGE = "ru.valvaza.capsservice";
    private static final long CLOCK_STEP_MS = 100;
    public final Application app = RuntimeEnvironment.getApplication();
    public CAPSService capsService;
    private final boolean grantPermissions;

    /**
     * @param grantPermissions the user's answer when the app asks for permissions
     */
    public AndroidHost(boolean grantPermissions) {
        this.grantPermissions = grantPermissions;
        Robolectric.setupContentProvider(ServiceManagerProvider.class, CAPS_SERVICE_CONSTANTS.CAPS_SERVICE_MANAGEMENT_URI);
    }

    /**
     * Installs the package of the CAPS payment service, as a terminal that has it.
     */
    public void installCapsService(int versionCode, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = CAPS_PACKAGE;
        info.versionCode = versionCode;
        info.versionName = versionName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Runs a service as Android does: creates it and starts it with the intent, then does Android's
     * part until it has stopped itself. The caller destroys it.
     */
    public <T extends Service> ServiceController<T> runService(Class<T> service, Intent intent) throws InterruptedException {
        ServiceController<T> controller = Robolectric.buildService(service, intent).create().startCommand(0, 1);
        if (!runUntil(() -> shadowOf(controller.get()).isStoppedBySelf(), 120000)) {
            System.out.println("Host: " + service.getSimpleName() + " did not stop within two minutes");
        }
        return controller;
    }

    /**
     * Does Android's part until done says so; false when that took longer than timeoutMs.
     */
    public boolean runUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        final long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CLOCK_STEP_MS));
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                startService(service);
            }
            Intent activity = shadowOf(app).getNextStartedActivity();
            if (activity != null) {
                startActivity(activity);
            }
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    private void startService(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null || !CAPSService.class.getName().equals(component.getClassName())) {
            System.out.println("Host: no such service on this terminal: " + intent);
            return;
        }
        if (capsService == null) {
            System.out.println("Host: starts " + component.getClassName());
            capsService = Robolectric.buildService(CAPSService.class, intent).create().startCommand(0, 1).get();
            shadowOf(app).setComponentNameAndServiceForBindService(component, capsService.onBind(intent));
        }
    }

    private void startActivity(Intent intent) {
        if (intent.getComponent() == null || !APIPermission.class.getName().equals(intent.getComponent().getClassName())) {
            return;
        }
        ActivityController<APIPermission> controller = Robolectric.buildActivity(APIPermission.class, intent).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        if (request == null) {
            return;
        }
        System.out.println("Host: permission request " + Arrays.toString(request.requestedPermissions)
                + ", the user " + (grantPermissions ? "grants" : "denies"));
        int[] results = new int[request.requestedPermissions.length];
        if (grantPermissions) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }
}
