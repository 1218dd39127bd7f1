/*
 * Launches the main activity on a booted device whose Android id is cleared while an IMEI is set.
 * It then checks that the activity finishes, that an alert with the imei_error text is started,
 * that the engine gets neither a device id nor a start, and that the app is marked to exit.
 */
package com.cyvotor.igo.javaclient;

import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.content.Context;

import com.cyvotor.host.Device;
import com.cyvotor.host.ShadowNNG;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The licence lock is the Android id: without one the engine does not start, whatever else the device has. */
@RunWith(RobolectricTestRunner.class)
public class NoDeviceIdTest {
	@BeforeClass
	public static void freshDevice() {
		Device.installFresh();
	}

	@Test
	public void withoutAnAndroidIdTheUserIsToldAndTheAppExits() {
		Device.boot();
		// The id is cleared after boot and before the launch, so the launch finds none.
		Settings.Secure.putString(Device.app().getContentResolver(), Settings.Secure.ANDROID_ID, null);
		// An IMEI is present so that the test shows it does not take the missing id's place.
		shadowOf((TelephonyManager) Device.app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		final MainActivity activity = Device.launch().get();

		assertTrue(Device.runUntil(activity::isFinishing, 10000));
		final Intent alert = Device.lastStartedActivity();
		assertEquals(WarnerBrothers.ACTION_DEFAULT, alert.getAction());
		assertEquals(activity.getString(R.string.imei_error), alert.getStringExtra(Intent.EXTRA_TEXT));
		assertNull(ShadowNNG.lastCall("SetDeviceId"));
		assertNull(ShadowNNG.lastCall("StartEngine"));
		assertTrue(Application.exitOnDestroy);
	}
}
