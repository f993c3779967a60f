package ru.valvaza;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.shadows.ShadowLog;

/**
 * Package files made by aapt, as the README says, and a look into the log.
 */
public class PackageFiles {
    public static File make(File dir, String packageName, int versionCode, String versionName) throws Exception {
        File manifest = new File(dir, packageName + versionCode + "/AndroidManifest.xml");
        manifest.getParentFile().mkdirs();
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + packageName + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"" + versionName + "\"/>")
                .getBytes(StandardCharsets.UTF_8));
        File apk = new File(dir, packageName + versionCode + ".apk");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
        return apk;
    }

    public static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains(text));
    }
}
