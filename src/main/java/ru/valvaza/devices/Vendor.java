/*
 * Provides the vendor hardware layer. It picks storage directories at construction and obtains the
 * device DAL handle through NeptuneLiteUser. The handle is kept in a static field shared by all
 * instances. init makes up to five attempts, sleeping 1, 2, 3, 4 and then 5 s after each failure,
 * about 15 s in all. installApplication needs a prior successful init; otherwise the null handle
 * throws, is caught, and the call returns false.
 */
package ru.valvaza.devices;

import android.content.Context;

import com.pax.dal.IDAL;
import com.pax.neptunelite.api.NeptuneLiteUser;

import java.io.File;

import ru.valvaza.capsutils.CAPSLog;
import ru.valvaza.capsutils.Sleep;

class Vendor implements IVendorHAL {

    private final File updateDir;
    private final File infoDir;
    private static IDAL dal;

    Vendor() {
        // Both directories depend on whether that path exists when the instance is built.
        // Otherwise they fall back to the download folder and storage root.
        if (new File("/cache/data/public").exists()) {
            updateDir = new File("/cache/data/public");
            infoDir = new File("/cache/data/public");
        } else {
            updateDir = new File("/sdcard/Download");
            infoDir = new File("/sdcard");
        }
    }

    protected void init(Context context) {
        init(context, 1);
    }

    private void init(Context context, int iteration) {
        if (iteration > 5) {
            return;
        }

        init_DAL(context);

        if ( isInit() ) {
            return;
        }

        Sleep.set(1000*iteration);
        init(context, iteration + 1);
    }

    private void init_DAL(Context context) {
        try {
            NeptuneLiteUser neptuneLiteUser = NeptuneLiteUser.getInstance();
            // The handle is static, so once acquired, later init calls reuse it without asking
            // again.
            if (dal == null) {
                dal = neptuneLiteUser.getDal(context.getApplicationContext());
                CAPSLog.i(Vendor.class, "dalProxyClient finished");
            }
        } catch (Exception e) {
            // Reset on failure so that isInit reports false and the next attempt starts clean.
            dal = null;
            CAPSLog.e(Vendor.class, "Exception:" + e.getMessage());
        }
    }

    protected boolean isInit() {
        CAPSLog.i(Vendor.class, "Pax init: DAL[" + (dal != null) + "]");
        return dal != null;
    }


    @Override
    public File getInfoDir() {
        return infoDir;
    }

    @Override
    public File getUpdateDir() {
        return updateDir;
    }


    @Override
    public boolean installApplication(File install) {
        try {
            int rc = dal.getSys().installApp(install.getPath());
            CAPSLog.i(Vendor.class, "Install rc:" + rc);
            // Only return code 0 counts as success.
            return rc == 0;
        } catch (Exception e) {
            CAPSLog.e(Vendor.class, "Exception:" + e.getMessage());
            return false;
        }
    }

    @Override
    public String getCurrDeviceVendor() { return "PAX"; }
}
