package net.fentalio.framework.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Fixes from the device's GPS reach BaiduLocation's listener (through the Baidu SDK stand-in). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaiduLocationTest {
    private final List<LocationEx> received = new ArrayList<>();
    private android.location.LocationManager systemLocation;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        systemLocation = (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(systemLocation).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        LocationManager.setEnableSimulateGps(false);
        new BaiduLocation(app).beginGetLocation(-1, (requester, location) -> received.add(location));
    }

    @After
    public void tearDown() {
        LocationManager.setEnableSimulateGps(true);
    }

    /** Fixes carry no address, so BaiduLocation lets the fourth one through. */
    private void sendFourFixes(boolean mock) {
        for (int i = 0; i < 4; i++) {
            Location fix = new Location(android.location.LocationManager.GPS_PROVIDER);
            fix.setLatitude(30.25);
            fix.setLongitude(120.16);
            fix.setAccuracy(8);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            fix.setMock(mock);
            shadowOf(systemLocation).simulateLocation(fix);
            // The updates were asked for once a second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    @Test
    public void gpsFixArrivesInGcj02() {
        sendFourFixes(false);
        assertEquals(1, received.size());
        LocationEx fix = received.get(0);
        assertEquals("GPS", fix.getLocationType());
        // GCJ-02 moves a point in Hangzhou by a few hundred metres from WGS-84.
        assertTrue(Math.abs(fix.getLatitude() - 30.25) > 0.001 && Math.abs(fix.getLatitude() - 30.25) < 0.01);
        assertTrue(Math.abs(fix.getLongitude() - 120.16) > 0.001 && Math.abs(fix.getLongitude() - 120.16) < 0.01);
    }

    @Test
    public void mockFixIsDroppedWhenSimulatedGpsIsOff() {
        sendFourFixes(true);
        assertEquals(0, received.size());
    }
}
