/*
 * Drives the CAPS client library end to end against the payment service inside Robolectric, with
 * AndroidHost installing the service package, starting and binding it, and idling the main looper.
 * Each test builds a CAPS client whose event callback collects results and display codes into
 * shared lists. It then sends commands and waits through runUntil until a new result arrives. The
 * pending end-transaction file, the licence file and the service's unavailable flag are shared
 * between tests, so they are cleared around each one to keep tests independent.
 */
package ru.valvaza.capsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.valvaza.PackageFiles.logged;
import static ru.valvaza.PackageFiles.waitFor;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import ru.valvaza.PackageFiles;
import ru.valvaza.capsapi.CAPS.CommandRequest;
import ru.valvaza.capsapi.CAPS.CommandResult;
import ru.valvaza.capsapi.CAPS.eOperType;
import ru.valvaza.capsservice.CAPSService;
import ru.valvaza.example.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class CAPSTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * File in which an end transaction that could not be delivered is kept; tests assert its
     * existence to see that the command is still held.
     */
    private final File pending = new File("/sdcard/trans.delay");
    /**
     * Licence file that one test writes so that the bundled service's build date check fails.
     */
    private final File licence = new File("/sdcard/.lncdate");
    /**
     * Copy-on-write lists let the callbacks add entries while runUntil's condition reads their
     * sizes, whichever thread the callbacks run on.
     */
    private final List<CommandResult> results = new CopyOnWriteArrayList<>();
    private final List<Integer> displays = new CopyOnWriteArrayList<>();
    private final CAPS.CAPSEvent event = new CAPS.CAPSEvent() {
        @Override
        public void resultCommand(CommandResult result) {
            results.add(result);
        }

        @Override
        public void displayMessage(int coding) {
            displays.add(coding);
        }
    };
    private AndroidHost host;
    private CAPS caps;

    @Before
    public void setUp() {
        pending.delete();
        host = new AndroidHost(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() throws Exception {
        // A test that closed its client itself sets caps to null, so Close runs here only for a
        // client still open.
        if (caps != null) {
            caps.Close();
        }
        // The flag is set through a static method of CAPSService, so it is reset here or it would
        // carry into the next test.
        CAPSService.setPaymentServiceUnavailable(false);
        pending.delete();
        licence.delete();
    }

    /**
     * Fails the test when the condition has not held after one minute of host turns.
     */
    private void await(BooleanSupplier condition) throws Exception {
        assertTrue(host.runUntil(condition, 60000));
    }

    /**
     * The result count is taken before sending, so the wait ends on the first new result; with one
     * command in flight at a time, the last result is this command's answer.
     */
    private CommandResult command(CommandRequest request) throws Exception {
        int sent = results.size();
        caps.CAPSCommand(request);
        await(() -> results.size() > sent);
        return results.get(results.size() - 1);
    }

    @Test
    public void connectsRunsASaleAndSaysGoodbyeOnClose() throws Exception {
        host.installCapsService(1, "1.0.2512");
        caps = new CAPS(host.app, "Kassa", event);

        CommandResult sale = command(new CommandRequest(eOperType.SALE).setAmount("1000").setCurrency("643").setRRN("123456789012"));

        assertEquals(eOperType.SALE, sale.getCommandType());
        assertEquals(0, sale.getErrCode());
        assertEquals(eOperType.SALE, sale.getTransactionData().getTransactionOperType());
        assertEquals("1000", sale.getTransactionData().getAmount());
        assertEquals("643", sale.getTransactionData().getCurrency());
        assertEquals("123456789012", sale.getTransactionData().getRRN());
        assertEquals(Arrays.asList(1), displays);
        assertEquals(1, host.capsService.getClients().getAllId().size());

        caps.Close();
        caps = null;
        // With a condition already true, runUntil skips its loop but still idles the main looper
        // once, which lets the close reach the service before its client list is checked.
        await(() -> true);
        assertTrue(host.capsService.getClients().getAllId().isEmpty());
    }

    /**
     * Builds a caller context whose assets hold a real CAPS service package, for versionCode 3
     * named capsservice_3.apk, packed by aapt into a second package file; the wrapper returns that
     * AssetManager, so the library finds the bundled package there.
     */
    private Context callerWithBundledService(int versionCode) throws Exception {
        File assets = tmp.newFolder();
        File apk = PackageFiles.make(tmp.newFolder(), AndroidHost.CAPS_PACKAGE, versionCode, "1.0.2512");
        Files.copy(apk.toPath(), new File(assets, "capsservice_" + versionCode + ".apk").toPath());
        AssetManager assetManager = new AssetManager();
        assetManager.addAssetPath(PackageFiles.make(tmp.newFolder(), "ru.valvaza.kassa", 1, "1.0", assets).getPath());
        return new ContextWrapper(host.app) {
            @Override
            public AssetManager getAssets() {
                return assetManager;
            }
        };
    }

    /**
     * Installs service version installed, connects with a caller bundling version bundled and
     * waits until the log shows awaited and a client is registered, then closes and idles once.
     * The log is cleared first, so the logged checks see only this round.
     */
    private void connectWithBundledService(int installed, int bundled, String awaited) throws Exception {
        ShadowLog.clear();
        host.installCapsService(installed, "1.0.2501");
        caps = new CAPS(callerWithBundledService(bundled), "Kassa", event);
        await(() -> logged(awaited) && host.capsService != null && !host.capsService.getClients().getAllId().isEmpty());
        caps.Close();
        caps = null;
        await(() -> true);
    }

    @Test
    public void installsABundledServiceOnlyWhenNewerAndWithinTheLicenceDate() throws Exception {
        // Bundled 2 over installed 1 passes the version check and is installed.
        connectWithBundledService(1, 2, "Install rc:0");
        assertTrue(logged("verifyVersionCode:true"));

        // Equal versions fail the version check, so no install runs.
        connectWithBundledService(2, 2, "Exit update");
        assertTrue(logged("verifyVersionCode:false"));
        assertFalse(logged("Install rc:"));

        // With this licence file the build date check fails, although the bundled version is
        // newer.
        Files.write(licence.toPath(), "LNCDATE=2401\n".getBytes());
        connectWithBundledService(1, 2, "Exit update");
        assertTrue(logged("verifyBuildDate:false"));
        assertFalse(logged("Install rc:"));
    }

    @Test
    public void installsTheBundledServiceOnATerminalWithoutOneAndRunsASale() throws Exception {
        // No service package is installed here, so the test later checks that the bundled package
        // was installed with version 3 before the sale was answered.
        caps = new CAPS(callerWithBundledService(3), "Kassa", event);

        CommandResult sale = command(new CommandRequest(eOperType.SALE).setAmount("300"));

        assertTrue(logged("Install rc:0"));
        assertEquals(3, host.app.getPackageManager().getPackageInfo(AndroidHost.CAPS_PACKAGE, 0).versionCode);
        assertEquals(0, sale.getErrCode());
        assertEquals("300", sale.getTransactionData().getAmount());
        assertEquals(1, host.capsService.getClients().getAllId().size());
    }

    @Test
    public void closesAtOnceWhileTheServiceIsStillStartingAndBindsNothingAfter() throws Exception {
        host.installCapsService(1, "1.0.2512");
        caps = new CAPS(host.app, "Kassa", event);
        // The updater now waits for the service to run, which the host starts only when it runs.
        assertTrue(waitFor(() -> shadowOf(host.app).peekNextStartedService() != null, 10000));

        // Close runs on its own thread so the test can see it return within five seconds while the
        // service is still starting; caps is nulled so tearDown does not close it again.
        FutureTask<Void> close = new FutureTask<>(caps::Close, null);
        caps = null;
        new Thread(close).start();
        boolean closedAtOnce = waitFor(close::isDone, 5000);
        // The host then starts the service, and the wait lasts until the library logs either
        // outcome of the pending connection, so the checks below see no binding left in either
        // case.
        await(() -> close.isDone() && (logged("] connected") || logged("] cleared, no binding")));

        assertTrue(closedAtOnce);
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        assertTrue(host.capsService.getClients().getAllId().isEmpty());
    }

    @Test
    public void keepsAnEndTransactionUntilItIsAnsweredAndSendsItAheadOfTheNextCommand() throws Exception {
        caps = new CAPS(host.app, "Kassa", event);

        // With no service installed, the end transaction is answered with -108 and kept in the
        // pending file.
        CommandResult unbound = command(new CommandRequest(eOperType.END_TRANSACTION).setFiscalResult(true));
        assertEquals(eOperType.END_TRANSACTION, unbound.getCommandType());
        assertEquals(-108, unbound.getErrCode());
        assertTrue(pending.exists());

        // A later sale is refused with -108 too, while the end transaction stays held.
        CommandResult held = command(new CommandRequest(eOperType.SALE).setAmount("500"));
        assertEquals(eOperType.SALE, held.getCommandType());
        assertEquals(-108, held.getErrCode());
        assertTrue(pending.exists());

        // Once the service exists, the next sale succeeds, the log shows the held end transaction
        // answered with 0 and the file is gone, yet only three results reach the callback, so the
        // resent end transaction is not reported to it.
        host.installCapsService(1, "1.0.2512");
        CommandResult sale = command(new CommandRequest(eOperType.SALE).setAmount("700"));
        assertEquals(0, sale.getErrCode());
        assertEquals("700", sale.getTransactionData().getAmount());
        assertTrue(logged("command:[END_TRANSACTION], errCode:[0]"));
        assertFalse(pending.exists());
        assertEquals(3, results.size());
    }

    @Test
    public void answersTheDeprecatedMessengerInTheOldFormat() throws Exception {
        host.installCapsService(1, "1.0.2512");
        List<Message> messages = new CopyOnWriteArrayList<>();
        // Deprecated constructor: replies arrive as Messages on a main-looper Handler, and each is
        // copied with Message.obtain because the framework recycles the original after dispatch.
        caps = new CAPS(host.app, new Messenger(new Handler(Looper.getMainLooper(), message -> messages.add(Message.obtain(message)))), "Kassa");

        caps.ShiftOpen();
        await(() -> messages.size() == 1);
        caps.TransactionStart(eOperType.SALE, "1000", "643", "42");
        await(() -> messages.size() == 2);
        caps.CAPSCommand(eOperType.BALANCE, "", "", "", "", false);
        await(() -> messages.size() == 3);

        // The what code tells the kind of reply, and obj carries TransactionData or CommandResult
        // to match.
        assertEquals(2001, messages.get(0).what);
        assertEquals(0, messages.get(0).arg1);
        assertEquals(2003, messages.get(1).what);
        assertEquals("1000", ((CAPS.TransactionData) messages.get(1).obj).getAmount());
        assertEquals(2103, messages.get(2).what);
        assertEquals(eOperType.BALANCE, ((CommandResult) messages.get(2).obj).getCommandType());
    }

    @Test
    public void refusesRequestsOnceTheServiceSaysItIsUnavailable() throws Exception {
        host.installCapsService(1, "1.0.2512");
        caps = new CAPS(host.app, "Kassa", event);
        // The flag is set after connecting: the first sale still succeeds and the following
        // request is refused with -106.
        CAPSService.setPaymentServiceUnavailable(true);

        assertEquals(0, command(new CommandRequest(eOperType.SALE).setAmount("100")).getErrCode());
        CommandResult refused = command(new CommandRequest(eOperType.BALANCE));
        assertEquals(eOperType.BALANCE, refused.getCommandType());
        assertEquals(-106, refused.getErrCode());
    }
}
