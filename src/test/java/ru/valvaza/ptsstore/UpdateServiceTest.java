/*
 * Runs UpdateService under Robolectric with intents whose action picks the work and whose
 * "candidate.list" extra carries package file paths. The results are read from log lines through
 * logged, from service states through ServiceManagement, from the files left on disk and from the
 * service's own stop and foreground state. The boolean given to AndroidHost decides whether the
 * storage permission is granted: the permission tests expect a grant for true and a denial for
 * false. The install tests expect each candidate file to be deleted whether it installed or not.
 */
package ru.valvaza.ptsstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.valvaza.PackageFiles.logged;
import static ru.valvaza.PackageFiles.waitFor;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;

import ru.valvaza.PackageFiles;
import ru.valvaza.example.AndroidHost;
import ru.valvaza.serviceutils.CAPS_SERVICE_CONSTANTS;
import ru.valvaza.serviceutils.ServiceManagement;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Paths go in as strings. With no files the extra is an empty list, not a missing one.
     */
    private Intent intent(AndroidHost host, String action, File... files) {
        ArrayList<String> paths = new ArrayList<>();
        for (File file : files) {
            paths.add(file.getPath());
        }
        return new Intent(host.app, UpdateService.class).setAction(action).putStringArrayListExtra("candidate.list", paths);
    }

    private ServiceController<UpdateService> run(AndroidHost host, String action, File... files) throws Exception {
        return host.runService(UpdateService.class, intent(host, action, files));
    }

    @Test
    public void installsThePaymentServiceAndStartsIt() throws Exception {
        AndroidHost host = new AndroidHost(true);
        ServiceManagement manager = new ServiceManagement(host.app);
        // A package file named as the payment app that the host knows, so installing it should
        // lead to CAPSService being started.
        File apk = PackageFiles.make(tmp.getRoot(), AndroidHost.CAPS_PACKAGE, 2, "1.0.2512");

        ServiceController<UpdateService> store = run(host, "INSTALL", apk);

        // By the time run returns, the install has finished and the payment service has reported
        // itself as running through the service manager.
        assertNotNull(host.capsService);
        assertTrue(manager.service_IsRun(CAPS_SERVICE_CONSTANTS.PAYMENT_SERVICE_NAME));
        assertTrue(logged("Is running service:true"));
        assertFalse(apk.exists());
        // The title on UpdateService's foreground notification, read from the Robolectric shadow.
        Notification notification = shadowOf(store.get()).getLastForegroundNotification();
        assertEquals("PTS Store", notification.extras.getString(Notification.EXTRA_TITLE));
        // UpdateService also records its own state in the service manager, and the asserts that
        // follow expect destroy to clear it.
        assertTrue(manager.service_IsRun(UpdateService.class.getName()));

        store.destroy();
        assertFalse(manager.service_IsRun(UpdateService.class.getName()));
    }

    @Test
    public void givesUpOnAServiceThatDoesNotComeUpAndGoesOnWithTheNextFile() throws Exception {
        AndroidHost host = new AndroidHost(true);
        File mcaps = PackageFiles.make(tmp.getRoot(), "ru.valvaza.mcaps", 1, "1.0");
        File caps = PackageFiles.make(tmp.getRoot(), AndroidHost.CAPS_PACKAGE, 2, "1.0.2512");

        // The first file's service never reports itself running, so the log should show false for
        // it and then true for the CAPS package.
        ServiceController<UpdateService> store = run(host, "INSTALL", mcaps, caps);

        assertTrue(shadowOf(store.get()).isStoppedBySelf());
        assertTrue(logged("Is running service:false"));
        assertTrue(logged("Is running service:true"));
        assertNotNull(host.capsService);
        assertFalse(mcaps.exists() || caps.exists());
        store.destroy();
    }

    @Test
    public void stopsOnlyWhenTheLastOfTwoActionsEnds() throws Exception {
        AndroidHost host = new AndroidHost(true);
        File caps = PackageFiles.make(tmp.getRoot(), AndroidHost.CAPS_PACKAGE, 2, "1.0.2512");
        // Built by hand with start id 1 rather than through run, so the install stays pending
        // while a second command arrives.
        ServiceController<UpdateService> store = Robolectric.buildService(UpdateService.class, intent(host, "INSTALL", caps)).create().startCommand(0, 1);
        // The install now waits for CAPSService, which the host starts only when it runs.
        assertTrue(waitFor(() -> shadowOf(host.app).peekNextStartedService() != null, 10000));

        // A second command with start id 2 while the install is still pending.
        store.withIntent(intent(host, "UPDATE")).startCommand(0, 2);
        assertTrue(waitFor(() -> logged("Unknown action:[UPDATE]"), 10000));
        // The unknown action is logged, but the service must not stop within a second because the
        // install from start id 1 has not ended.
        assertFalse(waitFor(() -> shadowOf(store.get()).isStoppedBySelf(), 1000));

        assertTrue(host.runUntil(() -> shadowOf(store.get()).isStoppedBySelf(), 60000));
        assertTrue(logged("Is running service:true"));
        // The stop uses the latest start id, 2, so the stop waited for both commands.
        assertEquals(2, shadowOf(store.get()).getStopSelfId());
        store.destroy();
    }

    @Test
    public void startsNothingForAFileThatIsNoPackageOrAPackageOfAnotherName() throws Exception {
        AndroidHost host = new AndroidHost(true);
        File junk = tmp.newFile("junk.apk");
        File other = PackageFiles.make(tmp.getRoot(), "com.example.other", 1, "1.0");

        // The junk file is not a package archive and gives rc -1. The other file installs with rc
        // 0, but its name is not one the service knows, so nothing is started.
        run(host, "INSTALL", junk, other).destroy();

        assertTrue(logged("Install rc:-1"));
        assertTrue(logged("Install rc:0"));
        assertTrue(logged("Unknown application package name:[com.example.other]"));
        assertNull(shadowOf(host.app).getNextStartedService());
        assertNull(host.capsService);
        assertFalse(junk.exists() || other.exists());
    }

    @Test
    public void asksForStoragePermissionsAndTakesTheGrant() throws Exception {
        AndroidHost host = new AndroidHost(true);
        run(host, "PERMISSIONS").destroy();

        assertEquals(PackageManager.PERMISSION_GRANTED, host.app.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // The request code 333 appears in the log when the service asks for the storage
        // permissions.
        assertTrue(logged("reqCode:333"));
        assertFalse(logged("Permission denied"));
    }

    @Test
    public void reportsTheDenial() throws Exception {
        run(new AndroidHost(false), "PERMISSIONS").destroy();
        assertTrue(logged("Not all permissions granted"));
        assertTrue(logged("Permission denied"));
    }

    @Test
    public void logsAnUnknownActionAndStops() throws Exception {
        // An unknown action given on its own ends the service at once, because no other work is
        // pending.
        ServiceController<UpdateService> store = run(new AndroidHost(true), "UPDATE");
        assertTrue(shadowOf(store.get()).isStoppedBySelf());
        assertTrue(logged("Unknown action:[UPDATE]"));
    }
}
