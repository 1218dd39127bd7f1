package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;

import com.cyvotor.host.Device;
import com.cyvotor.host.ShadowNNG;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A contact from the engine through the legacy contacts, and addresses that other apps open in the app. */
@RunWith(RobolectricTestRunner.class)
public class LegacyContactAddressTest {
	@BeforeClass
	public static void freshDevice() {
		Device.installFresh();
	}

	@Test
	public void legacyContactAndHtcAddressReachTheEngine() throws Exception {
		Device.start();

		// the engine's UI stores a place in the southern and western hemispheres
		ShadowNNG.callFunctor("android.insertContact", "Bob", "Bob's place", "", "", "", "", "", "",
				"S 33.9 x W 18.4", "+361", "");
		final String address;
		// Without the raw-contact setting of ContactsTest, the place lands in the legacy contact
		// methods as a postal entry.
		try (Cursor methods = Device.app().getContentResolver().query(Contacts.ContactMethods.CONTENT_URI, null, null, null, null)) {
			assertTrue(methods.moveToFirst());
			assertEquals(Contacts.KIND_POSTAL, methods.getInt(methods.getColumnIndex(Contacts.ContactMethods.KIND)));
			address = methods.getString(methods.getColumnIndex(Contacts.ContactMethods.DATA));
		}
		// The stored text is a leading space, the label, then GPS[...] with signed degrees. The
		// name and phone are not part of it.
		assertEquals(" Bob's place GPS[-33.9,-18.4]", address);

		// the contacts app opens it in the navigation
		Device.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("content://contacts/people/1/contact_methods/1")));
		// The position is read back from the GPS[...] part of the stored text.
		assertTrue(Device.runUntil(() -> !ShadowNNG.callsOf("other.android_utils.goto_location_pos").isEmpty(), 5000));
		final Object[] go = ShadowNNG.callsOf("other.android_utils.goto_location_pos").get(0);
		assertEquals(-33.9, ((GCoor) go[0]).latitude, 1e-6);
		assertEquals(-18.4, ((GCoor) go[0]).longitude, 1e-6);
		// A contact's address is opened with route flag 0.
		assertEquals(0, go[1]);

		// an address that is not there is not handled
		ShadowNNG.clearCalls();
		Device.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("content://contacts/people/1/contact_methods/9")));
		// nor is a contact without one of its addresses
		Device.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("content://contacts/people/1")));

		// the address of another contacts app is searched as free text
		final Bundle htc = new Bundle();
		htc.putString("Address", "Ring 1, Vienna");
		// This app puts its address under "Address" in a bundle extra, not in the data URI.
		Device.newIntent(new Intent(Intent.ACTION_VIEW).putExtra("REVERSE_ADDR_ON_MAP_BUNDLE", htc));
		assertTrue(Device.runUntil(() -> !ShadowNNG.callsOf("other.android_utils.goto_location").isEmpty(), 5000));
		assertArrayEquals(new Object[] { "Ring 1, Vienna" }, ShadowNNG.callsOf("other.android_utils.goto_location").get(0));
		assertTrue(ShadowNNG.callsOf("other.android_utils.goto_location_pos").isEmpty());
	}
}
