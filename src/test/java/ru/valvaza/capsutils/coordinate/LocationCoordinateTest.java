/*
 * Exercises LocationCoordinate against Robolectric's location manager. Simulated fixes reach
 * listeners only through the main looper, which each test idles before reading the coordinate's
 * text getters. The enable-GPS callback is counted to see when the coordinate asks for GPS to be
 * turned on. The fine and coarse location permissions are granted in setUp, before any
 * LocationCoordinate is built.
 */
package ru.valvaza.capsutils.coordinate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LocationCoordinateTest {
    private Application app;
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Builds a fix for one provider, with the current time as its time.
     */
    private static Location fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void keepsAGpsFixAndDropsAFixOfAnotherProvider() {
        LocationCoordinate coordinate = new LocationCoordinate(app);
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 55.75, 37.62));
        // Idled so that any posted listener callback runs before the values are read.
        shadowOf(app.getMainLooper()).idle();
        // Coordinates come back as strings, here 55.75 and 37.62, and the update time as a
        // 14-character string.
        assertEquals("55.75", coordinate.getLatitude());
        assertEquals("37.62", coordinate.getLongitude());
        assertEquals(14, coordinate.getUpdateTime().length());

        // A fix from the fused provider changes nothing, and the latitude stays at the GPS value.
        locations.simulateLocation(fix("fused", 10.0, 20.0));
        shadowOf(app.getMainLooper()).idle();
        assertEquals("55.75", coordinate.getLatitude());
    }

    @Test
    public void asksToEnableGpsOnlyWhenGpsAndNetworkAreOff() {
        AtomicInteger asked = new AtomicInteger();
        LocationCoordinate coordinate = new LocationCoordinate(app);
        coordinate.setLocationInterface(asked::incrementAndGet);

        // With network on, a read does not ask for GPS; only once both providers are off does a
        // single read ask, exactly once.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        coordinate.getLatitude();
        assertEquals(0, asked.get());

        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        coordinate.getLatitude();
        assertEquals(1, asked.get());
        // Lets anything the request posted to the main looper run before the test ends.
        shadowOf(app.getMainLooper()).idle();
    }
}
