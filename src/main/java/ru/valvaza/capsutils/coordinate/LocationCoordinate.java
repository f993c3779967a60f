/*
 * Registers one listener with the Android LocationManager for the GPS, network and passive
 * providers, and keeps the latest GPS or network fix as latitude, longitude and timestamp strings.
 * The constructor runs initLocationManager, and the latitude and longitude getters run it again,
 * so a failed or closed setup is retried on the next read. Listener callbacks pass fixes to
 * saveLocation, which writes the shared string fields through saveCoordinates. enableLocation asks
 * the host, through ILocation, to turn location on when both GPS and network are off. close
 * removes the updates and resets the flags so that a later getter registers again.
 */
package ru.valvaza.capsutils.coordinate;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.text.format.DateFormat;

import ru.valvaza.capsutils.CAPSLog;

public class LocationCoordinate {

    /**
     * Callback the host supplies to prompt the user to enable location; enableLocation calls it
     * only when neither GPS nor network is enabled.
     */
    public interface ILocation {
        void enableGPS();
    }

    private final Context ctx;
    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * Bits of mapProviders: 1 for GPS and 2 for network; the passive provider sets bit 4 as a
     * literal in initProviders.
     */
    private final int PR_GPS=1;
    private final int PR_NETWORK=2;
    /**
     * A bit is set only when registration for that provider succeeded; a mask of zero after
     * initProviders makes init give up and retry on a later getter call.
     */
    private int mapProviders;           //маска для учета каких провайдеров доступны

    private String outData = "";
    /**
     * All three stay empty until the first GPS or network fix arrives, so the getters return ""
     * before then.
     */
    private String updateTime = "";
    private String latitude = "";       //Широта
    private String longitude = "";      //Долгота
    /**
     * Becomes true only after at least one provider registered, and stops initLocationManager from
     * registering a second listener.
     */
    private boolean locationManagerInit;
    private ILocation iLocation;

    public LocationCoordinate(final Context context){
        this.ctx=context;
        locationManagerInit = false;
        mapProviders=0;
        initLocationManager();
    }

    /**
     * установим интерфейс для запуска диалога на включение GPS
     *
     * @param l
     */
    public void setLocationInterface(ILocation l){
        // The constructor's enableLocation call runs before this can be set, so only later
        // getLatitude calls can reach the callback.
        this.iLocation =l;
    }

    /**
     * создадим провайдеры для получения геолокации
     */
    private void initProviders(){
        //создаем провайдер для GPS
        try {
            // Each provider has its own try, so a missing or refused provider does not stop the
            // others; updates come at most every 300000 ms and only after a 50 m move.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 300000, 50, locationListener);
            //добавили флаг что создали GPS
            mapProviders|=PR_GPS;
        } catch (Exception e) {
            CAPSLog.e(LocationCoordinate.class, "Exception(GPS_PROVIDER):" + e.getMessage());
        }

        try {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 300000, 50, locationListener);
            //добавили флаг что создали NETWORK
            mapProviders|=PR_NETWORK;
        } catch (Exception e) {
            CAPSLog.e(LocationCoordinate.class, "Exception(NETWORK_PROVIDER):" + e.getMessage());
        }

        try {
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 300000, 50,
                    locationListener);
            //добавили флаг что создали PASSIVE
            mapProviders|=4;
        } catch (Exception e) {
            CAPSLog.e(LocationCoordinate.class, "Exception(PASSIVE_PROVIDER):" + e.getMessage());
        }
    }

    /**
     * Включить GPS, если он не включен
     */
    private void enableLocation(){
        // The prompt appears only when both are off; an enabled network provider alone is enough
        // to skip it.
        if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            //не включен ни один из провайдов, будем запрашивать у пользователя
            if (iLocation!=null)
                iLocation.enableGPS();
        }
    }

    /**
     * создадим locationManager
     */
    private void initLocationManager(){
        try {
            // A failed earlier attempt leaves the flag false, so this runs again from scratch and
            // replaces the manager and listener.
            if (locationManagerInit)
                return;
            locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            enableLocation();

            locationListener = new LocationListener() {
                // Called when a new location is found.
                public void onLocationChanged(Location location) {
                    saveLocation(location);
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                    CAPSLog.i(LocationCoordinate.class, "changed:" + provider);
                    String status_str=String.valueOf(status);

                    // A status other than these three is logged as its number.
                    if (status==LocationProvider.OUT_OF_SERVICE)
                        status_str="OUT_OF_SERVICE";
                    if (status==LocationProvider.TEMPORARILY_UNAVAILABLE)
                        status_str="TEMPORARILY_UNAVAILABLE";
                    if (status==LocationProvider.AVAILABLE)
                        status_str="AVAILABLE";

                    if (provider.equals(LocationManager.GPS_PROVIDER)) {
                        CAPSLog.i(LocationCoordinate.class, "GPS_PROVIDER:"+status_str);
                    }else
                    if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
                        CAPSLog.i(LocationCoordinate.class, "NETWORK_PROVIDER:"+status_str);
                    }
                }

                public void onProviderEnabled(String provider) {
                    try {
                        CAPSLog.i(LocationCoordinate.class, "Provider:" + provider);
                        checkProviders();
                        Location location;
                        // Takes the newly enabled provider's cached fix at once instead of waiting
                        // for the next timed update; saveLocation ignores a null result.
                        location = locationManager.getLastKnownLocation(provider);
                        saveLocation(location);
                    } catch (Exception e) {
                        CAPSLog.i(LocationCoordinate.class, "Exception:" + e.getMessage());
                    }
                }

                public void onProviderDisabled(String provider) {
                    CAPSLog.i(LocationCoordinate.class, "Provider:" + provider);
                    checkProviders();
                }
            };
            // Registration has to follow the listener's creation, because each
            // requestLocationUpdates call passes it.
            initProviders();
            //Если ни один провайдер не создался, то выйдем
            if (mapProviders==0)
                return;
            checkProviders();
            // Set only after at least one provider registered, so later getters skip
            // re-registration.
            locationManagerInit = true;
        }catch (Exception e){
            CAPSLog.e(LocationCoordinate.class, "Exception:" + e.getMessage());
        }
    }

    /**
     * получим широту
     *
     * @return String
     */
    public String getLatitude() {
        // Every read of latitude may prompt the user again. The returned value is the last stored
        // one, not a fresh fix.
        enableLocation();
        initLocationManager();
        return latitude;
    }

    /**
     * получим долготу
     *
     * @return String
     */
    public String getLongitude() {
        initLocationManager();
        return longitude;
    }

    /**
     * получим время утановки пзблдних корфдтат
     *
     * @return String
     */
    public String getUpdateTime() {
        // Fourteen digits in yyyyMMddHHmmss form taken from the fix's own time, or empty before
        // the first fix.
        return updateTime;
    }

    /**
     * Следим за включенностью GPS и NETWORK
     */
    private void checkProviders(){
        try {
            boolean enabled;
            // Only logs the enabled state of providers that registered; bit 4, the passive one, is
            // not checked.
            if ((mapProviders&PR_GPS) == PR_GPS) {
                enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                CAPSLog.i(LocationCoordinate.class, "GPS_enabled:" + enabled);
            }
            if ((mapProviders&PR_NETWORK) == PR_NETWORK){
                enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                CAPSLog.i(LocationCoordinate.class, "NETWORK_enabled:" + enabled);
            }
        } catch (Exception e) {
            CAPSLog.e(LocationCoordinate.class, "Exception:"+e.getMessage());
        }
    }

    /**
     * провверяем провайдер, если это GPS или NETWORK, то записываем координаты
     *
     * @param location - Location
     * */
    private void saveLocation(Location location){
        if (location==null)
            return;

        try {
            // A fix is stored only when its provider name is gps or network; any other name is
            // logged and dropped.
            if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                outData = saveCoordinates(location);
                CAPSLog.i(LocationCoordinate.class, "GPS_PROVIDER update:" + outData);
            } else if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
                outData = saveCoordinates(location);
                CAPSLog.i(LocationCoordinate.class, "NETWORK_PROVIDER update:" + outData);
            } else {
                CAPSLog.e(LocationCoordinate.class, "unknown provider:" + location.getProvider());
            }
        }catch (Exception e){
            CAPSLog.i(LocationCoordinate.class, "Exception:" + e.getMessage());
        }
    }

    /**
     * сохраним свои координаты в виде строки
     *
     * @param location - Location
     * @return String
     */
    private String saveCoordinates(Location location){
        // Concatenation gives Java's default double text, so 55.75 becomes "55.75" but 0.0001
        // becomes "1.0E-4".
        latitude=""+location.getLatitude();
        longitude=""+location.getLongitude();
        // getTime is in milliseconds since the epoch, and DateFormat renders it in the device's
        // time zone.
        updateTime = String.valueOf(DateFormat.format("yyyyMMddHHmmss", location.getTime()));
        return "latitude=" + latitude + ", longitude=" + longitude + ", time=" + updateTime;

    }

    /**
     * геолокация больше не нужна
     */
    public void close(){
        try {
            // The flag and mask are reset before removeUpdates, so they are cleared even if that
            // call throws, and the next getter re-runs initLocationManager.
            locationManagerInit = false;
            mapProviders=0;
            locationManager.removeUpdates(locationListener);
        } catch (Exception e) {
            CAPSLog.e(LocationCoordinate.class, "Exception:" + e.getMessage());
        }
    }

}
