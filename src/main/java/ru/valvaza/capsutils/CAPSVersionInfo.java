/*
 * Reads build version strings once, at construction, from a version.info properties file in the
 * app's assets, decoded as UTF-8. Each getter looks up one fixed key and returns "Unknown" when
 * that key is absent. The same result covers a missing or unreadable file, because the load error
 * is only logged and the properties stay empty.
 */
package ru.valvaza.capsutils;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class CAPSVersionInfo {
    private final Properties versionContainer;
    public CAPSVersionInfo(AssetManager assetManager) {
        versionContainer = new Properties();
        try (InputStream inputStream = assetManager.open("version.info")) {
            Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            // The file uses Properties key=value lines; for example, a line CAPSVersion=2.1 makes
            // getCAPSVersion return "2.1".
            versionContainer.load(reader);
        } catch (IOException e) {
            CAPSLog.e(CAPSVersionInfo.class, "Exception:" + e.getMessage());
        }
    }
    public String getCAPSVersion() {
        return versionContainer.getProperty("CAPSVersion", "Unknown");
    }

    public String getCAPSVerCode() {
        return versionContainer.getProperty("CAPSVerCode", "Unknown");
    }

    public String getCAPSApiVersion() {
        return versionContainer.getProperty("CAPSApiVer", "Unknown");
    }

    public String getMonitoringVersion() {
        return versionContainer.getProperty("MonitoringVer", "Unknown");
    }
    public String getCAPSUtilsVersion() {
        return versionContainer.getProperty("CAPSUtilsVer", "Unknown");
    }

    public String getStandAloneVersion() {
        return versionContainer.getProperty("StandAloneVersion", "Unknown");
    }
    public String getStandAloneVerCode() {
        return versionContainer.getProperty("StandAloneVerCode", "Unknown");
    }
    public String getStoreVersion() {
        return versionContainer.getProperty("StoreVersion", "Unknown");
    }
    public String getStoreVerCode() {
        return versionContainer.getProperty("StoreVerCode", "Unknown");
    }
}
