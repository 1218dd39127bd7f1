package com.cyvotor.igo.javaclient;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.cyvotor.host.Device;
import com.cyvotor.host.ShadowNNG;
import com.cyvotor.igo.javaclient.locking.ManufacturerIDProvider;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The device ids that the engine asks for, and the list of them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdsTest {
	@BeforeClass
	public static void freshDevice() {
		Device.installFresh();
	}

	@SuppressWarnings("unchecked")
	@Test
	public void deviceIdFunctorsAnswerAndTheIdListIsSeparated() throws Exception {
		Device.start();
		shadowOf((TelephonyManager) Device.app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		final WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("a4:5e:60:e2:17:0b");
		shadowOf((WifiManager) Device.app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

		assertEquals(Device.ANDROID_ID, ShadowNNG.callFunctorForValue("android.get_androidid"));
		assertEquals("356938035643809", ShadowNNG.callFunctorForValue("android.get_imei"));
		// The device id is the Wi-Fi MAC with its colons removed.
		assertEquals("a45e60e2170b", ShadowNNG.callFunctorForValue("android.get_deviceid"));
		// this host has no card with a CID
		assertNull(ShadowNNG.callFunctorForValue("android.get_cid"));

		// the list skips the IMEI (the lock is the Android id) and separates the card's id from the
		// manufacturer's; the card with its CID is set where this host cannot give one
		final Field ids = DeviceIdProvider.class.getDeclaredField("deviceIDs");
		ids.setAccessible(true);
		((Map<String, String>) ids.get(DeviceIdProvider.getInstance())).put("sdid", "0353445344313647,03531647");
		ManufacturerIDProvider.getInstace().setID("MFR-7");
		// The order is the Android id, the card's ids as stored, then the manufacturer's, joined
		// by commas. The IMEI set above is left out.
		assertEquals(Device.ANDROID_ID + ",0353445344313647,03531647,MFR-7", ServerRunner.getDeviceIDs());
	}
}
