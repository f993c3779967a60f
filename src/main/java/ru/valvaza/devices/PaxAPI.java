/*
 * Holds one NeptuneLite DAL in a static field shared by every PaxAPI instance. The first
 * constructor that succeeds fetches it and later ones reuse it. Close clears it for all callers,
 * including API's static getDal calls.
 */
package ru.valvaza.devices;

import android.content.Context;

import com.pax.dal.IDAL;
import com.pax.neptunelite.api.NeptuneLiteUser;

import ru.valvaza.capsutils.CAPSLog;

public class PaxAPI {
    private static IDAL dal = null;

    public PaxAPI(Context context) {
        try {
            NeptuneLiteUser neptune = NeptuneLiteUser.getInstance();
            // Fetched only once. A failure leaves dal null, so isInit returns false and a later
            // instance tries again.
            if (dal == null) {
                dal = neptune.getDal(context.getApplicationContext());
                CAPSLog.i(PaxAPI.class, "dalProxyClient finished");
            }
        } catch (Exception exc) {
            dal = null;
            CAPSLog.e(PaxAPI.class, "dalProxyClient:" + exc.getMessage());
        }
    }

    public static IDAL getDal() {
        return dal;
    }

    public boolean isInit(){
        CAPSLog.e(PaxAPI.class, "Pax init:" + (dal != null));
        return dal != null;
    }

    public void Close(){
        if (dal == null)
            return;
        dal=null;
    }
}
