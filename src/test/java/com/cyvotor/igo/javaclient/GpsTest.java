package com.cyvotor.igo.javaclient;

import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.cyvotor.host.Device;
import com.cyvotor.host.ShadowDeviceLocationManager;
import com.cyvotor.host.ShadowNNG;
import com.cyvotor.igo.javaclient.gps.GpsHacks;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The GPS feed: positions, satellites, NMEA and the GPS's state reach the engine. */
@RunWith(RobolectricTestRunner.class)
public class GpsTest {
	@BeforeClass
	public static void freshDevice() {
		Device.installFresh();
		// The accuracy is taken from the HDOP of GGA sentences.
		Device.writeSysTxt("[gps]\naccuracy_workaround = 1\n");
	}

	private static boolean called(String method) {
		return Device.runUntil(() -> ShadowNNG.lastCall(method) != null, 10000);
	}

	@Test
	public void gpsFeedReachesTheEngine() {
		Device.start();
		final LocationManager lm = (LocationManager) Device.app().getSystemService(Context.LOCATION_SERVICE);
		final ShadowDeviceLocationManager gps = Shadow.extract(lm);
		assertTrue(Device.runUntil(() -> LocationListenerImpl.isListening() && NmeaListenerImpl.isListening(), 10000));
		assertEquals(true, ShadowNNG.callFunctorForValue("android.gps.is_gps_enabled"));

		// a position: the GPS counts as connected, and the position reaches the engine
		final Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(47.5);
		fix.setLongitude(19.25);
		fix.setTime(System.currentTimeMillis());
		gps.simulateLocation(fix);
		assertTrue(called("onLocationChanged"));
		assertEquals(47.5, ((Location) ShadowNNG.lastCall("onLocationChanged")[0]).getLatitude(), 1e-9);
		assertTrue(called("GpsConnect"));
		// GpsConnect gets a single argument, true.
		assertArrayEquals(new Object[] { true }, ShadowNNG.lastCall("GpsConnect"));

		// satellites: five numbers each, as the engine reads them, in the order of their numbers
		gps.simulateSatellites(new GnssStatus.Builder()
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 12, 31.6f, 45.5f, 120.4f, true, true, true, false, 0, false, 0)
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 18f, 10f, 300f, false, false, false, false, 0, false, 0).build());
		assertTrue(called("onSatellitesChanged"));
		// Each satellite gives five ints: its number, used in fix as 0 or 1, signal, azimuth and
		// elevation, rounded to nearest. For satellite 12, 31.6 gives 32, 120.4 gives 120 and 45.5
		// gives 46. Satellite 7 comes first because its number is lower.
		assertArrayEquals(new int[] { 7, 0, 18, 300, 10, 12, 1, 32, 120, 46 }, (int[]) ShadowNNG.lastCall("onSatellitesChanged")[0]);

		// an NMEA sentence from the GPS; the accuracy workaround takes the accuracy from its HDOP
		gps.simulateNmeaMessage("$GPGGA,120000,4730.000,N,01915.000,E,1,08,0.9,100,M,,,,*47", 1234L);
		assertTrue(called("onNmeaReceived"));
		// The engine gets the NMEA timestamp exactly as passed.
		assertEquals(1234L, ShadowNNG.lastCall("onNmeaReceived")[0]);
		assertTrue(GpsHacks.getOvrHasAccuracy());
		assertEquals(GpsHacks.convertHdopToMeters(0.9f), GpsHacks.getOvrFlAccuracy(), 1e-6);
		// a sentence before the GPS has a fix, with its fields empty, is passed on as it is
		gps.simulateNmeaMessage("$GPGGA,120001,,,,,,,,,,M,,,,*47", 1235L);
		// Waits on the timestamp, because onNmeaReceived was already called for the first
		// sentence.
		assertTrue(Device.runUntil(() -> ShadowNNG.lastCall("onNmeaReceived")[0].equals(1235L), 10000));

		// the user turns the GPS off, and on again
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertTrue(called("GpsDenied"));
		assertEquals(false, ShadowNNG.callFunctorForValue("android.gps.is_gps_enabled"));
		// While the GPS is off, the engine can open the location settings.
		ShadowNNG.callFunctor("android.gps.open_location_settings_dialog");
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, Device.lastStartedActivity().getAction());
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		assertTrue(called("GpsEnabled"));

		// the engine does not want the GPS: the listeners go, and come back
		ShadowNNG.callFunctor("android.wantGpsListener", 0);
		assertTrue(Device.runUntil(() -> !LocationListenerImpl.isListening(), 10000));
		ShadowNNG.callFunctor("android.wantGpsListener", 1);
		assertTrue(Device.runUntil(LocationListenerImpl::isListening, 10000));
		// The provider was enabled again above, so the new listener does not start out denied.
		assertFalse(LocationListenerImpl.isGpsDenied());
	}
}
