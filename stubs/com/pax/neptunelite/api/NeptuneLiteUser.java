/*
 * Stand-in for the PAX NeptuneLite SDK (a device): only the members that this project calls.
 * It gives a device access layer whose installApp installs a package file on this Android, as the
 * device does: this Android is Robolectric, so the package goes to its ShadowPackageManager, which
 * then answers for it with the archive's version (a newer file replaces the older one).
 */
package com.pax.neptunelite.api;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.pax.dal.IDAL;
import com.pax.dal.ISys;

public class NeptuneLiteUser {
    private static NeptuneLiteUser instance;

    public static synchronized NeptuneLiteUser getInstance() {
        if (instance == null) {
            instance = new NeptuneLiteUser();
        }
        return instance;
    }

    public IDAL getDal(Context context) {
        ISys sys = path -> {
            PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(path, 0);
            if (archive == null) {
                return -1;
            }
            shadowOf(context.getPackageManager()).installPackage(archive);
            return 0;
        };
        return () -> sys;
    }
}
