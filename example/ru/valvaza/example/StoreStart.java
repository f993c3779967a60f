package ru.valvaza.example;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.ptsstore.UpdateService;

/**
 * Starts the PTS Store's UpdateService as Android does, with the action and its input from the
 * command line, and prints the store's log:
 * mvn -q test -Dtest=StoreStart -Daction=INSTALL -Dfiles=a.apk,b.apk
 * mvn -q test -Dtest=StoreStart -Daction=PERMISSIONS -Danswer=grant
 */
@RunWith(RobolectricTestRunner.class)
public class StoreStart {
    @Test
    public void start() throws Exception {
        CAPSLog.setILog(System.out::println);
        AndroidHost host = new AndroidHost(!"deny".equals(System.getProperty("answer")));
        ArrayList<String> files = new ArrayList<>();
        for (String file : System.getProperty("files", "").split(",")) {
            if (!file.isEmpty()) {
                files.add(new File(file).getAbsolutePath());
            }
        }
        Intent intent = new Intent(host.app, UpdateService.class)
                .setAction(System.getProperty("action", "INSTALL"))
                .putStringArrayListExtra("candidate.list", files);
        host.runService(UpdateService.class, intent).destroy();
    }
}
