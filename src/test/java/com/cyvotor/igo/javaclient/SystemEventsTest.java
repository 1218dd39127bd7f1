/*
 * Checks that system broadcasts sent while the engine runs turn into engine calls: network
 * changes, phone state, time, battery, storage mounts and sync-tool commands. The await helper
 * waits up to 5000 ms for a named call and returns the last one. It then clears every recorded
 * call, so the next await sees only new calls. This is why each check depends on the order of the
 * broadcasts before it.
 */
package com.cyvotor.igo.javaclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import com.cyvotor.host.Device;
import com.cyvotor.host.ShadowNNG;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The system's broadcasts that reach the engine while it runs. */
@RunWith(RobolectricTestRunner.class)
public class SystemEventsTest {
	@BeforeClass
	public static void freshDevice() {
		Device.installFresh();
	}

	private static Object[] await(String name) {
		// The call name doubles as the failure message, so a timeout shows which call never came.
		assertTrue(name, Device.runUntil(() -> !ShadowNNG.callsOf(name).isEmpty(), 5000));
		final List<Object[]> calls = ShadowNNG.callsOf(name);
		// This clears the calls of every name, not just this one, so leftovers from one broadcast
		// cannot satisfy a later await.
		ShadowNNG.clearCalls();
		return calls.get(calls.size() - 1);
	}

	@Test
	public void systemBroadcastsReachTheEngine() {
		Device.start();
		final Context app = Device.app();

		// the network status at the start, and when it changes
		assertNotNull(await("android.network.set_status"));
		final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the status sent to the engine and the one the engine reads back
		// are both 0.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertArrayEquals(new Object[] { 0 }, await("android.network.set_status"));
		assertEquals(0, ShadowNNG.callFunctorForValue("android.network.getCurrentStatus"));

		// a call coming in takes the audio focus
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, "RINGING"));
		// One step delivers the phone-state broadcast, so the focus loss is recorded before the
		// check.
		Device.step();
		assertNotNull(ShadowNNG.lastCall("OnAudioFocusLoss"));
		// Setting the state back to IDLE leaves the phone idle for the later checks; nothing is
		// asserted about it.
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, "IDLE"));

		// the clock was set
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		assertTrue(Device.runUntil(() -> ShadowNNG.lastCall("SendTimeChangedEvent") != null, 5000));

		// the battery, in percent, charging over USB
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
				.putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
				.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
		// The level is scaled to a percentage: 45 of 50 gives 90. The two true values follow from
		// the charging status and the USB plug.
		assertArrayEquals(new Object[] { 90, true, true }, await("android.battery_status_changed"));

		// another storage device comes and goes
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///mnt/usb")));
		// The first value is false when the path is mounted and true when it is ejected, with the
		// mount path passed as given in the URI.
		assertArrayEquals(new Object[] { false, "/mnt/usb" }, await("os.event.removable_storage_device_changed"));
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///mnt/usb")));
		assertArrayEquals(new Object[] { true, "/mnt/usb" }, await("os.event.removable_storage_device_changed"));

		// the sync tool asks the app to exit; an unknown command is left alone
		final int[] result = new int[1];
		final String[] data = new String[1];
		// This receiver runs last in each ordered broadcast and records the result code and data
		// that the app's receiver left.
		final BroadcastReceiver answer = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				result[0] = getResultCode();
				data[0] = getResultData();
			}
		};
		final Intent command = new Intent(SynctoolCommandReceiver.BROADCAST_INTENT_ACTION).addCategory(Intent.CATEGORY_DEFAULT);
		// Command 5 is not handled, so the result code stays at the initial 0 passed with the
		// broadcast.
		app.sendOrderedBroadcast(new Intent(command).putExtra("command", 5), null, answer, null, 0, null, null);
		Device.step();
		assertEquals(0, result[0]);
		app.sendOrderedBroadcast(new Intent(command).putExtra("command", 0), null, answer, null, 0, null, null);
		Device.step();
		// Command 0 is handled: the result data carries the package name, and the engine gets
		// sc_DoExit with no arguments.
		assertEquals(SynctoolCommandReceiver.RESULT_HANDLED, result[0]);
		assertEquals(app.getPackageName(), data[0]);
		assertArrayEquals(new Object[0], await("sc_DoExit"));
	}
}
