package ru.valvaza;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLog;

/**
 * Package files made by aapt, as the README says, a look into the log, and a wait while Android
 * stands still.
 */
public class PackageFiles {
    public static File make(File dir, String packageName, int versionCode, String versionName) throws Exception {
        return make(dir, packageName, versionCode, versionName, null);
    }

    /**
     * A package file with the files of the assets folder as its assets.
     */
    public static File make(File dir, String packageName, int versionCode, String versionName, File assets) throws Exception {
        File manifest = new File(dir, packageName + versionCode + "/AndroidManifest.xml");
        manifest.getParentFile().mkdirs();
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + packageName + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"" + versionName + "\"/>")
                .getBytes(StandardCharsets.UTF_8));
        File apk = new File(dir, packageName + versionCode + ".apk");
        List<String> command = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()));
        if (assets != null) {
            command.addAll(Arrays.asList("-A", assets.getPath()));
        }
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
        return apk;
    }

    public static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains(text));
    }

    /**
     * Waits for the app's own threads, without moving Android's clock or main looper; false when
     * done did not come within timeoutMs.
     */
    public static boolean waitFor(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        final long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }
}
