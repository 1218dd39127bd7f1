/*
 * Records a GPS session with location logging turned on in sys.txt, then plays it back by renaming
 * the recording to the play-back log and restarting the GPS listener. The helpers build fixes,
 * read the last position handed to the engine and list the recordings on the card. The test first
 * drives two positions and an off-and-on of the GPS into one recording. It then checks that
 * playback delivers the second latitude last, with the GPS ending enabled and each fix's provider
 * and accuracy kept.
 */
package com.cyvotor.igo.javaclient;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.cyvotor.host.Device;
import com.cyvotor.host.ShadowDeviceLocationManager;
import com.cyvotor.host.ShadowNNG;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** With [gps] location_log on, a GPS session is recorded, and a recorded one is played back. */
@RunWith(RobolectricTestRunner.class)
public class GpsLogTest {
	@BeforeClass
	public static void freshDevice() {
		Device.installFresh();
		Device.writeSysTxt("[gps]\nlocation_log = 1\nlocation_log_repeat = 0\n");
	}

	/**
	 * The longitude and the accuracy of 5 are fixed, so only the latitude tells fixes apart. The
	 * elapsed-realtime stamp follows the Robolectric clock, so a fix built after idleFor carries a
	 * later stamp.
	 */
	private static Location at(double latitude) {
		final Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(19.25);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return fix;
	}

	/**
	 * Before any onLocationChanged call this gives null, which the wait at the end of the test
	 * relies on.
	 */
	private static Location lastPlayed() {
		final Object[] call = ShadowNNG.lastCall("onLocationChanged");
		return call == null ? null : (Location) call[0];
	}

	private static File[] recordings() {
		// The pattern needs exactly twelve digits after the dash, so the renamed play-back file
		// LocationManager.log never counts as a recording.
		return Device.cardFolder().listFiles((dir, name) -> name.matches("LocationManager-\\d{12}\\.log"));
	}

	@Test
	public void sessionIsRecordedAndPlayedBack() {
		Device.start();
		final ShadowDeviceLocationManager gps = Shadow.extract(Device.app().getSystemService(Context.LOCATION_SERVICE));
		assertTrue(Device.runUntil(LocationListenerImpl::isListening, 10000));
		assertEquals(1, recordings().length);

		// a drive: two positions a second apart, the GPS off and on again; the first position
		// reaches the recorder, on the thread that listens, before the clock moves on
		gps.simulateLocation(at(47.1));
		final CountDownLatch recorded = new CountDownLatch(1);
		ServerRunner.runOnHandlerThread(recorded::countDown);
		// The count reaching zero shows that the handler thread has run this task, and so the
		// tasks it holds before it, in order.
		assertTrue(Device.runUntil(() -> recorded.getCount() == 0, 5000));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		gps.simulateLocation(at(47.2));
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		assertTrue(Device.runUntil(() -> ShadowNNG.lastCall("GpsEnabled") != null, 10000));

		// the recording becomes the log to play: it replays the drive in its order
		assertTrue(recordings()[0].renameTo(new File(Device.cardFolder(), "LocationManager.log")));
		// The listener is turned off and on so that it starts again with the log in place; calls
		// are cleared in between so only playback is seen afterwards.
		ShadowNNG.callFunctor("android.wantGpsListener", 0);
		assertTrue(Device.runUntil(() -> !LocationListenerImpl.isListening(), 10000));
		ShadowNNG.clearCalls();
		ShadowNNG.callFunctor("android.wantGpsListener", 1);
		// lastIndexOf gives -1 for a name not called, so the check passes once GpsEnabled has come
		// and any GpsDenied came before it, the recorded off-then-on order.
		assertTrue(Device.runUntil(() -> lastPlayed() != null && lastPlayed().getLatitude() == 47.2
				&& ShadowNNG.nativeCalls.lastIndexOf("GpsEnabled") > ShadowNNG.nativeCalls.lastIndexOf("GpsDenied"), 15000));
		// The condition never holds, so this just lets one more second run before the final
		// checks.
		Device.runUntil(() -> false, 1000);
		assertTrue("the GPS ends on", ShadowNNG.nativeCalls.lastIndexOf("GpsEnabled") > ShadowNNG.nativeCalls.lastIndexOf("GpsDenied"));
		assertEquals(LocationManager.GPS_PROVIDER, lastPlayed().getProvider());
		assertEquals(5f, lastPlayed().getAccuracy(), 0);
	}
}
