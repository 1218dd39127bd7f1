package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.Intent;
import android.net.Uri;

import com.cyvotor.host.Device;
import com.cyvotor.host.ShadowNNG;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** geo: links, map links and the NAVIGATE_TO intent, handed to the running app, reach the engine. */
@RunWith(RobolectricTestRunner.class)
public class ExternalIntentsTest {
	@BeforeClass
	public static void freshDevice() {
		Device.installFresh();
	}

	/** The engine calls that an intent brings about. */
	private static List<Object[]> engineCallsFor(Intent intent, String name) {
		// Clearing first makes the returned list hold only what this intent caused.
		ShadowNNG.clearCalls();
		Device.newIntent(intent);
		// The wait's result is ignored, so an intent that makes no call gives an empty list after
		// three seconds. The negative checks rely on this.
		Device.runUntil(() -> !ShadowNNG.callsOf(name).isEmpty(), 3000);
		return ShadowNNG.callsOf(name);
	}

	/**
	 * call[0] is the position and call[1] the route flag. Only the geo: link below gives 1.
	 */
	private static void assertPosition(double lat, double lon, int route, Object[] call) {
		assertEquals(lat, ((GCoor) call[0]).latitude, 1e-6);
		assertEquals(lon, ((GCoor) call[0]).longitude, 1e-6);
		assertEquals(route, call[1]);
	}

	@Test
	public void linksAndNavigateToReachTheAddressResolver() {
		Device.start();
		final String pos = "other.android_utils.goto_location_pos";

		// a geo: link routes to the position
		assertPosition(47.5, 19.25, 1, engineCallsFor(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:47.5,19.25")), pos).get(0));
		// a geo: link without a position is not handled
		assertTrue(engineCallsFor(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:nowhere")), pos).isEmpty());

		// map links: a position, or an address searched as text
		assertPosition(-33.5, -70.25, 0, engineCallsFor(new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://maps.google.com/maps?q=33.5S,70.25W(Santiago)")), pos).get(0));
		// S and W in the link above turn into negative degrees. daddr is searched as text, with
		// its plus signs read as spaces.
		assertArrayEquals(new Object[] { "Ring 1 Vienna" }, engineCallsFor(new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://maps.google.com/maps?daddr=Ring+1+Vienna")), "other.android_utils.goto_location").get(0));

		// NAVIGATE_TO with a position, with an address, and with an address lacking its street
		final Intent navigate = new Intent(NavigateToProcesser.ACTION_NAVIGATE_TO).setType(NavigateToProcesser.MIMETYPE);
		assertPosition(48.25, 16.5, 0, engineCallsFor(new Intent(navigate)
				.putExtra(NavigateToProcesser.EXTRA_LATITUDE, 48.25).putExtra(NavigateToProcesser.EXTRA_LONGITUDE, 16.5), pos).get(0));
		final String structured = "other.android_utils.start_structured_address_resolving";
		// The text joins country, zip, city and street with ", ". The fields go in as country, an
		// empty field, city, street and zip.
		assertArrayEquals(new Object[] { "AT", "", "Vienna", "Ring 1", "1010", "AT, 1010, Vienna, Ring 1" },
				engineCallsFor(new Intent(navigate).putExtra(NavigateToProcesser.EXTRA_COUNTRY, "AT")
						.putExtra(NavigateToProcesser.EXTRA_CITY, "Vienna").putExtra(NavigateToProcesser.EXTRA_STREET, "Ring 1")
						.putExtra(NavigateToProcesser.EXTRA_ZIP, "1010"), structured).get(0));
		// Without a street, nothing is resolved within the wait.
		assertTrue(engineCallsFor(new Intent(navigate).putExtra(NavigateToProcesser.EXTRA_CITY, "Vienna"), structured).isEmpty());
	}
}
