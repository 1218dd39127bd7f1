/*
 * Checks, on a fresh device, that the functors and observers the engine joins at start answer from
 * the device's state, using shadows of the system services to set that state. Telephony answers
 * depend on SIM state and phone type. The network functors list interface addresses, give the
 * Bluetooth name and hold a multicast lock. The OS time format reaches a regional model and
 * follows a settings change once the change notification is processed. Expansion file names are
 * chosen among files in the obb folder, and two broadcasts are checked: one restarts the
 * downloader service, the other brings the app to the front.
 */
package com.cyvotor.igo.javaclient.functors;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.cyvotor.host.Device;
import com.cyvotor.host.ShadowNNG;
import com.cyvotor.igo.javaclient.googleplay.ExpansionFileAlarmReceiver;
import com.cyvotor.igo.javaclient.googleplay.ExpansionFileDownloaderService;
import com.cyvotor.igo.javaclient.observer.OSTimeFormatChangeObserver;
import com.cyvotor.igo.javaclient.receiver.BringToFrontReceiver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The functor collections and observers that the engine start joins: telephony, networks, OS formats, expansion files. */
@RunWith(RobolectricTestRunner.class)
public class PlatformFunctorsTest {
	@BeforeClass
	public static void freshDevice() {
		Device.installFresh();
	}

	@Test
	public void platformFunctorsAnswerFromTheDevice() throws Exception {
		Device.start();
		final Context app = Device.app();

		// telephony: the SIM operator only with a ready SIM, the network operator only on GSM
		final TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// With the SIM absent, the operator is not read, and the fixed "SIM_NA" answer comes back
		// instead.
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		assertEquals("SIM_NA", ShadowNNG.callFunctorForValue("android.telephony.getSimOperator"));
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setSimOperator("21630");
		assertEquals("21630", ShadowNNG.callFunctorForValue("android.telephony.getSimOperator"));
		// The network operator is only reported for GSM phones. A CDMA phone type gives "NOT_GSM"
		// whatever operator is set.
		shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
		assertEquals("NOT_GSM", ShadowNNG.callFunctorForValue("android.telephony.getGsmNetworkOperator"));
		shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		shadowOf(tm).setNetworkOperator("21670");
		assertEquals("21670", ShadowNNG.callFunctorForValue("android.telephony.getGsmNetworkOperator"));

		// navfusion: addresses with their broadcast addresses, the device's name, the multicast lock
		final String addresses = (String) ShadowNNG.callFunctorForValue("android.navfusion.get_interface_addresses");
		// Each address is followed by a comma, so the list always ends with one, and the loopback
		// address is left out.
		assertTrue(addresses, addresses.endsWith(",") && !addresses.contains("127.0.0.1"));
		// The friendly name is whatever name the Bluetooth adapter has.
		BluetoothAdapter.getDefaultAdapter().setName("Car kit");
		assertEquals("Car kit", ShadowNNG.callFunctorForValue("android.navfusion.get_friendly_name"));
		final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// One acquire holds one lock. The two releases that follow leave the count at 0, so a
		// release with nothing held does not drop the count below zero.
		ShadowNNG.callFunctor("android.navfusion.set_multicast_lock", true);
		assertEquals(1, shadowOf(wifi).getActiveLockCount());
		ShadowNNG.callFunctor("android.navfusion.set_multicast_lock", false);
		ShadowNNG.callFunctor("android.navfusion.set_multicast_lock", false);
		assertEquals(0, shadowOf(wifi).getActiveLockCount());

		// the OS date and time formats reach the regional models, and follow a change
		assertEquals(8, ShadowNNG.model("regional.dateformat")); // d first, "/" in the locale's dates
		// Before any change, the 12-hour format is what reaches the model.
		assertEquals(OSTimeFormatChangeObserver.TIME_FORMAT_ID_12H, ShadowNNG.model("regional.timeformat"));
		// Writing the setting alone is not enough: the notification on the observer's URI,
		// processed by Device.step, is what updates the model.
		Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
		app.getContentResolver().notifyChange(OSTimeFormatChangeObserver.CONTENT_URI, null);
		Device.step();
		assertEquals(OSTimeFormatChangeObserver.TIME_FORMAT_ID_24H, ShadowNNG.model("regional.timeformat"));

		// the expansion files: the highest version found when the app's own is not there
		final File obb = new File(System.getProperty("device.sdcard"), "Android/obb/" + app.getPackageName());
		// With no obb files present, the main file name falls back to version 1 of the app's own
		// package.
		assertEquals(new File(obb, "main.1." + app.getPackageName() + ".obb").getPath(),
				ShadowNNG.callFunctorForValue("android.googleplay.get_main_exp_filename"));
		// Of the files created below, main.5 is the highest main version and patch.2 the only
		// patch, so those two are expected back.
		obb.mkdirs();
		for (String name : new String[] { "main.3.", "main.5.", "patch.2." })
			new File(obb, name + app.getPackageName() + ".obb").createNewFile();
		assertEquals(new File(obb, "main.5." + app.getPackageName() + ".obb").getPath(),
				ShadowNNG.callFunctorForValue("android.googleplay.get_main_exp_filename"));
		assertEquals(new File(obb, "patch.2." + app.getPackageName() + ".obb").getPath(),
				ShadowNNG.callFunctorForValue("android.googleplay.get_patch_exp_filename"));

		// the downloader's alarm starts the downloader service again
		app.sendBroadcast(new Intent(app, ExpansionFileAlarmReceiver.class));
		// The broadcast is delivered on the main looper, so a step is needed before the service
		// exists.
		Device.step();
		assertNotNull(Device.service(ExpansionFileDownloaderService.class));

		// a broadcast brings the app to the front
		Device.lastStartedActivity();
		// Device.lastStartedActivity() was called just before this, so the intent read after the
		// step is the one this broadcast started.
		app.sendBroadcast(new Intent(BringToFrontReceiver.BROADCAST_INTENT_ACTION).addCategory(Intent.CATEGORY_DEFAULT));
		Device.step();
		// The front intent is a launcher intent with FLAG_ACTIVITY_REORDER_TO_FRONT set.
		final Intent front = Device.lastStartedActivity();
		assertTrue(front.hasCategory(Intent.CATEGORY_LAUNCHER));
		assertFalse(0 == (front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
	}
}
