/*
 * Drives the engine's contact functors through one ordered scenario on a fresh device. A contact
 * inserted by the engine is read back through byte buffers and cached lookups, then picked, shown
 * and opened in an editor started for result. After that, the postal rows it leaves in the
 * contacts data table are opened with ACTION_VIEW so they reach the engine's location calls. State
 * carries from step to step: the inserted id, the editor intents whose results are delivered
 * later, and the rows left in the provider, so the steps only pass in this order. Engine-side
 * effects are read from ShadowNNG's recorded calls, waiting with Device.runUntil where they arrive
 * asynchronously.
 */
package com.cyvotor.igo.javaclient.functors;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.cyvotor.host.Device;
import com.cyvotor.host.ShadowNNG;
import com.cyvotor.igo.javaclient.MainActivity;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contact functors through the raw-contact path, and a contact's address opened in the app. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	/**
	 * The contacts data table, queried for coordinate and postal rows and used to build the view
	 * URI that the app is handed.
	 */
	private static final Uri DATA = ContactsContract.Data.CONTENT_URI;

	@BeforeClass
	public static void freshDevice() {
		// Runs once before the test, so the sys.txt content written next is already there when the
		// test's Device.start() runs.
		Device.installFresh();
		Device.writeSysTxt("[android]\nold_insert_contact_method = 0\n");
	}

	/**
	 * Reads a string stored as a signed 16-bit byte count followed by that many UTF-8 bytes, not
	 * DataInputStream's modified UTF-8. For example, bytes 00 04 41 6E 6E 61 give "Anna". A count
	 * above 32767 reads as negative, and allocating the array then throws.
	 */
	private static String utf8(DataInputStream in) throws IOException {
		final byte[] b = new byte[in.readShort()];
		in.readFully(b);
		return new String(b, "UTF-8");
	}

	/**
	 * Casts the functor's return value to a byte array, so a functor that answers with anything
	 * else fails here with a ClassCastException.
	 */
	private static DataInputStream buffer(String functor, Object... args) {
		return new DataInputStream(new ByteArrayInputStream((byte[]) ShadowNNG.callFunctorForValue(functor, args)));
	}

	/**
	 * Queries every column, with no sort order. Callers close the cursor through
	 * try-with-resources.
	 */
	private static Cursor rows(Uri uri, String selection, String... args) {
		return Device.app().getContentResolver().query(uri, null, selection, args, null);
	}

	@Test
	public void contactFunctorsAndAContactsAddressOpenedInTheApp() throws Exception {
		final MainActivity activity = Device.start();

		// the engine inserts a contact with two addresses; it opens in the editor, which keeps it
		final long id = (Long) ShadowNNG.callFunctorForValue("android.contact.insert", "Smith", "Anna",
				"1 Main St", "Springfield", "1234", "IL", "USA", "", "", "", "", "", "9 Side Rd", "Shelbyville", "", "", "");
		// The insert starts the editor for result. The captured intent is reused later: RESULT_OK
		// is delivered to it here, and RESULT_CANCELED is delivered to it again before the contact
		// is deleted.
		final ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
		// The test pins the request code the app uses for the editor, and the pick at 1248 is told
		// apart from it.
		assertEquals(1249, edit.requestCode);
		assertEquals(Intent.ACTION_EDIT, edit.intent.getAction());
		shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_OK, null);
		// Looks up the raw contact by the id the insert functor returned, and reads its dirty
		// flag.
		try (Cursor raw = rows(ContactsContract.RawContacts.CONTENT_URI.buildUpon().appendPath("" + id).build(), null)) {
			assertTrue(raw.moveToFirst());
			assertEquals("inserted as the sync adapter", 0, raw.getInt(raw.getColumnIndex("dirty")));
		}

		// The names buffer holds an int count, then, for each contact, an int id and three
		// length-prefixed strings: family name, given name and display name.
		DataInputStream in = buffer("android.contact.getAllNames");
		assertEquals(1, in.readInt());
		// readInt widens to long for the comparison, so this only matches while the contact id
		// fits in an int.
		assertEquals(id, in.readInt());
		assertArrayEquals(new String[] { "Smith", "Anna", "Anna Smith" }, new String[] { utf8(in), utf8(in), utf8(in) });

		in = buffer("android.contact.getAllAddr");
		// The count is 2, one for each address, but only the first record is read: id, postal
		// type, then country, city, zip and street. The order differs from the insert's argument
		// order.
		assertEquals(2, in.readInt());
		assertEquals(id, in.readInt());
		assertEquals(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME, in.readInt());
		assertArrayEquals(new String[] { "USA", "Springfield", "1234", "1 Main St" }, new String[] { utf8(in), utf8(in), utf8(in), utf8(in) });

		// getDetailsCached takes the id as an int and returns family and given names. It also
		// fills the cache that getNextCachedAddress then walks one address per call, as street,
		// city, zip, state and country. Fields that were never set come back as "".
		assertArrayEquals(new Object[] { "Smith", "Anna" }, ShadowNNG.callFunctor("android.contact.getDetailsCached", (int) id));
		assertArrayEquals(new Object[] { "1 Main St", "Springfield", "1234", "IL", "USA" }, ShadowNNG.callFunctor("android.contact.getNextCachedAddress"));
		assertArrayEquals(new Object[] { "9 Side Rd", "Shelbyville", "", "", "" }, ShadowNNG.callFunctor("android.contact.getNextCachedAddress"));
		// the cache is used up
		assertArrayEquals(new Object[] { "", "", "", "", "" }, ShadowNNG.callFunctor("android.contact.getNextCachedAddress"));

		// picking a contact reaches the contact callback script with its id; a cancelled pick with false
		ShadowNNG.callFunctor("android.contact.showAll");
		// showAll starts the contact picker for result with request code 1248.
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1248, pick.requestCode);
		// The picked contact comes back as a Contacts URI ending in the id. The callback gets true
		// and that id, while a cancelled pick gives false and 0.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "" + id)));
		ShadowNNG.callFunctor("android.contact.showAll");
		pick = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		// The callbacks can arrive after receiveResult returns, so the test waits up to 5000 ms
		// for both before checking them in delivery order.
		Device.runUntil(() -> ShadowNNG.callsOf("sc_contact_callback").size() == 2, 5000);
		assertArrayEquals(new Object[] { true, (int) id }, ShadowNNG.callsOf("sc_contact_callback").get(0));
		assertArrayEquals(new Object[] { false, 0 }, ShadowNNG.callsOf("sc_contact_callback").get(1));

		ShadowNNG.callFunctor("android.contact.show", id);
		// show starts a view of the contact's URI, built from the same id.
		assertEquals(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "" + id), Device.lastStartedActivity().getData());
		// The first editor is closed only now, and the raw contact is deleted by hand. This leaves
		// the data table with only the next contact's rows, which the empty-table check after the
		// second cancel relies on.
		shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_CANCELED, null);
		Device.app().getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI.buildUpon().appendPath("" + id).build(), null, null);

		// a contact with its position, from the engine's UI; without phone and notes the
		// coordinate row gets only the coordinates
		ShadowNNG.callFunctor("android.insertContact", "Bob", "", "Hungary", "", "Budapest", "Fo utca", "1", "1011",
				"GPS[N 47.5 x E 19.04]", "", "");
		// Kept so that the second editor can be cancelled later, which removes this contact again.
		final ShadowActivity.IntentForResult edit2 = shadowOf(activity).getNextStartedActivityForResult();
		// The position goes into a row of the app's own mimetype. The "GPS[N 47.5 x E 19.04]" text
		// becomes data1 = "47.5" and data2 = "19.04".
		try (Cursor gcoor = rows(DATA, "mimetype=?", "vnd.android.cursor.item/motonav_gcoor")) {
			assertTrue(gcoor.moveToFirst());
			assertEquals("47.5", gcoor.getString(gcoor.getColumnIndex("data1")));
			assertEquals("19.04", gcoor.getString(gcoor.getColumnIndex("data2")));
			// CITY is one of the generic data columns. Its null shows that none of the address
			// parts were copied into the coordinate row.
			assertNull(gcoor.getString(gcoor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY)));
		}

		// the contacts app opens the postal address in the navigation: the stored position wins
		final long postal;
		// Only the second contact exists now, so the first postal row is its address.
		try (Cursor address = rows(DATA, "mimetype=?", ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) {
			assertTrue(address.moveToFirst());
			postal = address.getLong(address.getColumnIndex("_id"));
		}
		// Clears earlier calls, so the wait below only counts a goto_location_pos caused by this
		// view intent.
		ShadowNNG.clearCalls();
		Device.newIntent(new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(DATA, "" + postal)));
		assertTrue(Device.runUntil(() -> !ShadowNNG.callsOf("other.android_utils.goto_location_pos").isEmpty(), 5000));
		// The first recorded argument is the GCoor. Its latitude 47.5 matches the stored
		// coordinate row, not anything taken from the address text.
		final GCoor at = (GCoor) ShadowNNG.callsOf("other.android_utils.goto_location_pos").get(0)[0];
		assertEquals(47.5, at.latitude, 1e-6);

		// the editor is left without saving: the contact goes again
		shadowOf(activity).receiveResult(edit2.intent, Activity.RESULT_CANCELED, null);
		// With the earlier raw contact deleted by hand and this one dropped by the cancelled
		// editor, no data rows are left at all.
		try (Cursor left = rows(DATA, null)) {
			assertFalse(left.moveToFirst());
		}

		// an address without a stored position is searched for, structured
		final ContentValues values = new ContentValues();
		// An empty ContentValues creates a bare raw contact. The same object is then filled to
		// build the postal data row under that raw contact's data path.
		final Uri raw = Device.app().getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values);
		values.put("mimetype", ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
		values.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, "Vienna");
		values.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, "Ring 1");
		values.put(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, "Ring 1\nVienna");
		final Uri row = Device.app().getContentResolver().insert(Uri.withAppendedPath(raw, "data"), values);
		Device.newIntent(new Intent(Intent.ACTION_VIEW, row));
		assertTrue(Device.runUntil(() -> !ShadowNNG.callsOf("other.android_utils.start_structured_address_resolving").isEmpty(), 5000));
		// The last argument is the formatted address with its line break turned into a space:
		// "Ring 1\nVienna" gives "Ring 1 Vienna".
		assertArrayEquals(new Object[] { "", "", "Vienna", "Ring 1", "", "Ring 1 Vienna" },
				ShadowNNG.callsOf("other.android_utils.start_structured_address_resolving").get(0));

		// a place shared by SMS and mail, and a call
		ShadowNNG.callFunctor("android.sendSms", "Anna", "1 Main St", new GCoor(47.5, 19.5), "+3612345", "");
		// The SMS body starts with a space, followed by a map link with lat,lon, the name, the
		// address, the GPS[lat,lon] tag and the phone number. The empty last argument adds
		// nothing.
		assertEquals(" http://maps.google.com/maps?q=47.5,19.5 Anna 1 Main St GPS[47.5,19.5] +3612345",
				Device.lastStartedActivity().getStringExtra("sms_body"));
		ShadowNNG.callFunctor("android.sendMail", "Meet here", "Anna", "", new GCoor(47.5, 19.5), "", "");
		// The started intent carries the mail intent in its EXTRA_INTENT extra, and the subject
		// and text are read from that inner intent.
		final Intent mail = Device.lastStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Meet here", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// With an empty address and phone, no empty pieces are left between the name and the GPS
		// tag.
		assertEquals(" http://maps.google.com/maps?q=47.5,19.5 Anna GPS[47.5,19.5]", mail.getStringExtra(Intent.EXTRA_TEXT));
		ShadowNNG.callFunctor("android.call", "+3612345");
		assertEquals(Uri.parse("tel:+3612345"), Device.lastStartedActivity().getData());
		// nothing to send: the user is told
		ShadowNNG.callFunctor("android.sendSms", "", "", new GCoor(), "", "");
		// Device.step lets the queued alert dialog show before it is read.
		Device.step();
		assertEquals("Current position is unknown",
				shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
