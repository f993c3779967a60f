/*
 * Stand-in for the PAX NeptuneLite SDK (a device): only the members that this project calls.
 * It gives a device access layer over this Android's package manager.
 */
package com.pax.neptunelite.api;

import android.content.Context;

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
        ISys sys = path -> context.getPackageManager().getPackageArchiveInfo(path, 0) != null ? 0 : -1;
        return () -> sys;
    }
}
