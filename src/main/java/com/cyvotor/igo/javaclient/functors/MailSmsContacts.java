/*
 * Connects named functors to the Android contacts provider and to the dialer, messaging and mail
 * apps. registerFunctors binds each string name to a method of the single enum instance. The UI
 * methods start intents. The data methods query ContactsContract.Data and return either a binary
 * buffer (a count, then one record per row) or an OutArgs tuple. Inserting a contact writes a raw
 * contact with its data rows, or hands the rows to the system insert screen, and the edit screen
 * it then opens keeps its URI so deleteRecentlyInserted can remove it. getContactDetailsCached
 * fills an address queue that getCachedContactAddress drains one entry per call.
 */
package com.cyvotor.igo.javaclient.functors;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import com.cyvotor.igo.contactshelper.ContactsHelper;
import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.activityresulthandler.ContactPickerResultHandler;
import com.cyvotor.igo.javaclient.activityresulthandler.EditContactResultHandler;
import com.cyvotor.igo.javaclient.address.StructuredAddress;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.AndroidGoOutputStream;
import com.cyvotor.igo.javaclient.androidgo.OutArgs;
import com.cyvotor.igo.javaclient.androidgo.SysConfig;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;
import com.cyvotor.igo.javaclient.utils.ByteArrayOutputStreamDirect;
import com.cyvotor.igo.javaclient.utils.ByteArrayOutputStreamDirect.ByteArrayRegion;
import com.cyvotor.igo.javaclient.utils.GPSUtils;
import com.cyvotor.program.ProgramPhases;

import java.io.IOException;
import java.util.ArrayList;

public enum MailSmsContacts implements IFunctorCollection {
	INSTANCE;
	private static final String logname = "MailSmsContacts";
	/**
	 * URI of the contact last passed to startEditContactIntentForResult. deleteRecentlyInserted
	 * deletes it and resetRecentlyInserted forgets it; null means there is nothing to undo.
	 */
	private android.net.Uri mRecentlyInsertedContact=null;
	/**
	 * Picks between the legacy Contacts.People insert and the raw-contact insert in
	 * uiInsertContact. It starts true, so the legacy path runs until the startup callback reads
	 * the config value. It is volatile so that write is seen by callers on other threads.
	 */
	private volatile boolean oldInsertContactMethod=true;
	
	/**
	 * Returns "" when the column is absent from the cursor (index -1) or holds SQL NULL. Callers
	 * can then call length() and concatenate without null checks.
	 */
	private String GetContactColumn(Cursor cContacts, String column) {
		String res = "";
		int idx = cContacts.getColumnIndex(column);
		if (idx >= 0) {
			res = cContacts.getString(idx);
		}
		if (res == null) {
			res = "";
		}
		return res;
	}

	/**
	 * Builds one space-separated line in this order: a map query link, name, address, encoded
	 * coordinate, phone, notes. The link and encoded coordinate appear only for a valid coord.
	 * Name is skipped when the address already starts with it, so name "Home" with address "Home
	 * Street 1" yields only the address. All string arguments must be non-null because length() is
	 * called on each.
	 */
	private StringBuilder composeMessageText(String name, String address, GCoor coord, String phone, String notes) {
		final String space = " ";
		final String spaceSep = " ";
		StringBuilder sb = new StringBuilder();
		// A valid coordinate puts a leading space before the link, so the result begins with a
		// space in that case.
		if (coord.isValid())
		{
			sb.append(space);
			sb.append("http://maps.google.com/maps?q=");
			sb.append(coord.latitude);
			sb.append(",");
			sb.append(coord.longitude);
			sb.append(spaceSep);
		}
		if (name.length() > 0 && !((address.length()>0) && address.startsWith(name)))
		{
			sb.append(name);
			sb.append(space);
		}
		if (address.length() > 0) {
			sb.append(address);
			sb.append(space);
		}

		if (coord.isValid()) {
			sb.append(GPSUtils.encodeGPSCoord(coord));
			sb.append(spaceSep);
		}
		if (phone.length() > 0) {
			sb.append(phone);
			sb.append(space);
		}
		if (notes.length() > 0) {
			sb.append(notes);
			sb.append(space);
		}
		// Every appended part ends with exactly one space, so removing one character from the end
		// drops the trailing separator. For example, name "Bob" and phone "123" give "Bob 123 ",
		// which becomes "Bob 123". An empty builder is left untouched.
		if (sb.length() > 0) {
			sb.delete(sb.length() - space.length(),
					sb.length());// trim last space
		}
		return sb;
	}
	
	/**
	 * Application context used for every content resolver query and startActivity call in this
	 * enum.
	 */
	private Context mContext = Application.anApplication;
	
	/**
	 * Defers reading old_insert_contact_method until the STARTUP phase is reached. The current
	 * field value is passed as the default, so a missing key keeps the legacy insert method.
	 */
	private MailSmsContacts() {
		ProgramPhases.getInstance().waitForPhase(ProgramPhases.Phase.STARTUP,
			true, new Runnable() {
				@Override
				public void run() {
					oldInsertContactMethod=SysConfig.getInstance().getBool("android", "old_insert_contact_method", oldInsertContactMethod);
				}
			});
	}

	/**
	 * The five contact data functors are always registered. The intent-launching ones are added
	 * only when the android/register_functors config flag is true, which is the default. The same
	 * flag also gates the edit and insert screens further down.
	 */
	@Override
	public void registerFunctors() {
		AndroidGo androidgo = AndroidGo.getInstance();
		androidgo.registerFunctor("android.contact.getAllNames", this,
				"getContactAllNames");
		androidgo.registerFunctor("android.contact.getAllAddr", this,
				"getContactAllAddr");
		androidgo.registerFunctor("android.contact.insert", this, "insertContact");
		androidgo.registerFunctor("android.contact.getDetailsCached", this, "getContactDetailsCached");
		androidgo.registerFunctor("android.contact.getNextCachedAddress", this, "getCachedContactAddress");
		if (Config.getBool("android", "register_functors", true)) {
			androidgo.registerFunctor("android.sendMail", this, "uiSendMail");
			androidgo.registerFunctor("android.sendSms", this, "uiSendSms");
			androidgo.registerFunctor("android.insertContact", this,
					"uiInsertContact");
			androidgo.registerFunctor("android.call", this, "uiCall");
			androidgo.registerFunctor("android.contact.show", this, "uiShowContact");
			androidgo.registerFunctor("android.contact.showAll", this, "uiShowContacts");
		}

	}

	/**
	 * A null number returns without doing anything. ACTION_DIAL opens the dialer with the number
	 * filled in but does not place the call. FLAG_ACTIVITY_NEW_TASK is required when starting an
	 * activity from a non-Activity context.
	 */
	public void uiCall(Object phoneNumber) {
		String number;
		if (phoneNumber != null) {
			number = phoneNumber.toString();
		} else {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse("tel:" + number));
		mContext.startActivity(intent);
	}

	/**
	 * Appends personId to the Contacts content URI and asks the system to show that contact. The
	 * id is a contact id, not a raw contact id.
	 */
	public void uiShowContact(long personId) {
		Uri uri = ContentUris.withAppendedId(
				android.provider.ContactsContract.Contacts.CONTENT_URI,
				personId);
		Intent intent = new Intent(Intent.ACTION_VIEW,uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
	
	public void uiShowContacts()
	{
		// ACTION_PICK on the Contacts URI lets the user choose one contact. The choice comes back
		// through the activity result that is keyed by ContactPickerResultHandler.REQUEST_CODE.
		Uri uri = android.provider.ContactsContract.Contacts.CONTENT_URI;
		Intent intent = new Intent(Intent.ACTION_PICK,uri);
		Activity activity = Application.getIgoActivity();
		 // startActivityForResult needs a foreground Activity, so without one the request is only
		 // logged. The request code identifies the pick result.
		 if(activity != null)
			 activity.startActivityForResult(intent,ContactPickerResultHandler.REQUEST_CODE);
		 else {
		     DebugLogger.D2(logname, "startEditContactIntentForResult must not be called when iGO is in background ");
		 }
	}

	public void uiSendSms(String name, String address, GCoor coord,
			String phone, String notes) {
		DebugLogger.D4(logname, "SendSMS: " + name + "," + address + ","
				+ coord + "," + phone + "," + notes);
		// The mms-sms MIME type together with the sms_body extra opens the messaging app with the
		// composed text already filled in, without sending it.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setType("vnd.android-dir/mms-sms");

		StringBuilder sb = composeMessageText(name, address, coord, phone, notes);
		if (sb.length() > 0) {
			intent.putExtra("sms_body", sb.toString());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			DebugLogger.D3(logname, "Sending SMS with data '" + sb + "'");
			mContext.startActivity(intent);
		} else if (Application.getIgoActivity() != null) {
			// An empty body means there was no name, address, coordinate, phone or notes, yet the
			// warning still speaks only of an unknown position; in the background nobody sees it.
			Application.getIgoActivity().MessageBox(
					"Current position is unknown", "Warning", 0);
		}
	}

	public void uiSendMail(String subject, String name, String address,
			GCoor coord, String phone, String notes) {
		DebugLogger
				.D3(
						logname,
						String
								.format(
										"SendMail: subject: %s. name = '%s' address = '%s' coord = '%s' phone = '%s' notes = '%s'",
										subject, name, address, coord, phone,
										notes));
		// Mail is offered only when there is a name or a valid coordinate. With an address but no
		// name and no valid coordinate, the warning box is shown instead.
		if (name.length() > 0 || coord.isValid()) {
			/* Create the Intent */
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");

			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			// A single empty recipient leaves the To field blank, so the user types the address in
			// the chosen mail app.
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[] { "" });

			StringBuilder sb = composeMessageText(name, address, coord, phone, notes);
			if (sb.length() > 0) {
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sb
						.toString());
				DebugLogger.D3(logname, "Sending Email with data '" + sb + "'");

				/* Send it off to the Activity-Chooser */
				mContext.startActivity(Intent.createChooser(emailIntent,
						"SendMail").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			} else {
				Application.getIgoActivity().MessageBox(
						"Current position is unknown", "Warning", 0);
			}
		} else {
			Application.getIgoActivity().MessageBox(
					"Current position is unknown", "Warning", 0);
		}

	}
	
	/**
	 * Adds the caller_is_syncadapter=true query parameter. The contacts provider then treats
	 * inserts and updates through this URI as coming from a sync adapter rather than from a normal
	 * client.
	 */
	private Uri wrapWithSyncAdapter(Uri uri) {
	    return uri.buildUpon().appendQueryParameter(
	        ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
	}


	/**
	 * Adds a contact from a place, then opens the system edit screen on it. When
	 * oldInsertContactMethod is false, the contact goes in as a raw contact with separate name,
	 * postal, phone, note and coordinate data rows. Otherwise the legacy Contacts.People tables
	 * are used, where nameGap and the coordinates form a single postal text. All string arguments
	 * must be non-null.
	 */
	public void uiInsertContact(String name, String nameGap, String country,
			String state, String city, String addressOne, String addressTwo,
			String zip, String geoCoordinates, String phone, String notes) {
		DebugLogger.D3(logname, "Insert Contact: " + name + "," + city
				+ addressOne + addressTwo + "," + geoCoordinates + "," + phone
				+ "," + notes + "(" + nameGap + ")");

		ContentResolver cr = mContext.getContentResolver();
		ContentValues values = new ContentValues();
		if(!oldInsertContactMethod) {

			Uri base = ContactsHelper.RawContacts.CONTENT_URI;
			base = wrapWithSyncAdapter(base);
			DebugLogger.D3(logname, "RawContact base Uri: " + base);
			// An empty ContentValues creates a bare raw contact. Its returned URI is the parent
			// for every data row inserted below.
			Uri rawContactUri = cr.insert(base, values);
			DebugLogger.D3(logname, "Inserted Uri (rawcontact): " + rawContactUri);
			
			Uri nameDataUri = Uri.withAppendedPath(rawContactUri,
					android.provider.ContactsContract.RawContacts.Data.CONTENT_DIRECTORY);
			values.clear();
			values.put(StructuredName.MIMETYPE,
					StructuredName.CONTENT_ITEM_TYPE);
			// The same name string fills both display and given name. The postal row below is
			// always written, even when every address field is empty.
			values.put(StructuredName.DISPLAY_NAME, name);
			values.put(StructuredName.GIVEN_NAME, name);
			Uri name_uri = cr.insert(nameDataUri, values);
			DebugLogger.D3(logname, "Inserted Uri (name): " + name_uri);

			Uri addressDataUri = Uri.withAppendedPath(rawContactUri,
					android.provider.ContactsContract.RawContacts.Data.CONTENT_DIRECTORY);

			values.clear();
			values.put(
					android.provider.ContactsContract.Data.MIMETYPE,
					android.provider.ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
			values
					.put(
							android.provider.ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
							android.provider.ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME);
			values
					.put(
							android.provider.ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
							country);
			values
					.put(
							android.provider.ContactsContract.CommonDataKinds.StructuredPostal.REGION,
							state);
			values
					.put(
							android.provider.ContactsContract.CommonDataKinds.StructuredPostal.CITY,
							city);
			// The two street lines are joined with one space, so "Main St" and "" become "Main St
			// " with a trailing space.
			String address = addressOne + " " + addressTwo;
			values
					.put(
							android.provider.ContactsContract.CommonDataKinds.StructuredPostal.STREET,
							address);
			values
					.put(
							android.provider.ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
							zip);
			
			Uri address_uri = cr.insert(addressDataUri, values);
			DebugLogger.D3(logname, "Inserted Uri (address): " + address_uri);

			if (phone.length() > 0) {
				Uri phoneDataUri = Uri
						.withAppendedPath(
								rawContactUri,
								android.provider.ContactsContract.RawContacts.Data.CONTENT_DIRECTORY);

				values.clear();
				values
						.put(
								android.provider.ContactsContract.Data.MIMETYPE,
								android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
				values
						.put(
								android.provider.ContactsContract.CommonDataKinds.Phone.TYPE,
								android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
				values
						.put(
								android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER,
								phone);

				Uri phone_uri = cr.insert(phoneDataUri, values);
				DebugLogger.D3(logname, "Inserted Uri (phone): " + phone_uri);
			}

			if (notes.length() > 0) {
				Uri noteDataUri = Uri
						.withAppendedPath(
								rawContactUri,
								android.provider.ContactsContract.RawContacts.Data.CONTENT_DIRECTORY);
				values.clear();
				values
						.put(
								android.provider.ContactsContract.Data.MIMETYPE,
								android.provider.ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
				values
						.put(
								android.provider.ContactsContract.CommonDataKinds.Note.NOTE,
								notes);

				Uri note_uri = cr.insert(noteDataUri, values);
				DebugLogger.D3(logname, "Inserted Uri (notes): " + note_uri);
			}

			if (geoCoordinates.length() > 0) {

				Uri gcoorDataUri = Uri
						.withAppendedPath(
								rawContactUri,
								android.provider.ContactsContract.RawContacts.Data.CONTENT_DIRECTORY);
				values.clear();
				// Custom MIME type for the place coordinate. The string is parsed into a GCoor,
				// and latitude and longitude are stored as decimal strings in DATA1 and DATA2.
				values.put(android.provider.ContactsContract.Data.MIMETYPE,
								"vnd.android.cursor.item/motonav_gcoor");
				GCoor c = GPSUtils.parseGCoorFromString(geoCoordinates);
				DebugLogger.D3(logname, "Coor parsed: " + c.latitude + ' ' + c.longitude);
				values.put(Data.DATA1,Double.toString(c.latitude));
				values.put(Data.DATA2,Double.toString(c.longitude));
				Uri geocoord_uri = cr.insert(gcoorDataUri, values);
				DebugLogger.D3(logname, "Inserted Uri (Coor): " + geocoord_uri);
			}
			// Once all data rows exist, the raw contact is updated. Suspended aggregation keeps
			// the provider from merging it into another contact while it is edited, and SOURCE_ID
			// is cleared.
			values.clear();
			values.put(android.provider.ContactsContract.RawContacts.AGGREGATION_MODE,
			android.provider.ContactsContract.RawContacts.AGGREGATION_MODE_SUSPENDED);
			values.putNull(android.provider.ContactsContract.RawContacts.SOURCE_ID);
			int updateCount = cr.update(rawContactUri, values,null, null);
			DebugLogger.D3(logname, "Updated Rawcontact " + rawContactUri + "; updated rows: " + updateCount);
			startEditContactIntentForResult(rawContactUri);
		}

		else {

			// Generate the insert with the base URI of
			// Contacts.People.CONTENT_URI
			values.clear();
			values.put(Contacts.People.NAME, name);
			if (notes.length() > 0) {
				values.put(Contacts.People.NOTES, notes);
			}
			Uri base_uri = cr.insert(Contacts.People.CONTENT_URI, values);
			DebugLogger.D3(this.getClass().toString(), "Base Contact Uri: "
					+ base_uri);

			// Postal text is a leading space plus nameGap, followed by a space and the normalized
			// coordinate when coordinates are given. With nameGap "Park" and no coordinates it is
			// " Park".
			if ((nameGap.length() > 0) || (geoCoordinates.length() > 0)) {
				StringBuilder address_builder = new StringBuilder();
				address_builder.append(" ");
				address_builder.append(nameGap);

				if (geoCoordinates.length() > 0) {
					address_builder.append(" ");
					address_builder.append(GPSUtils.normalizeGPSFormatted(geoCoordinates.toString(), 0));
				}

				values.clear();
				values.put(Contacts.ContactMethods.KIND,
						Contacts.KIND_POSTAL);
				values.put(Contacts.ContactMethods.DATA, address_builder
						.toString());
				values.put(Contacts.ContactMethods.TYPE,
						Contacts.ContactMethods.TYPE_HOME);

				Uri postalUri = Uri.withAppendedPath(base_uri,
						Contacts.People.ContactMethods.CONTENT_DIRECTORY);
				DebugLogger.D3(this.getClass().toString(), "Postal Uri: "
						+ postalUri);
				Uri addressUri = cr.insert(postalUri, values);
				DebugLogger.D3(this.getClass().toString(),
						"Inserted Uri (postal): " + addressUri);
			}

			if (phone.length() > 0) {

				values.clear();
				values.put(Contacts.PhonesColumns.NUMBER, phone);
				values.put(Contacts.PhonesColumns.TYPE,
						Contacts.PhonesColumns.TYPE_HOME);
				Uri phoneUri = Uri.withAppendedPath(base_uri,
						Contacts.People.Phones.CONTENT_DIRECTORY);
				cr.insert(phoneUri, values);
			}
			startEditContactIntentForResult(base_uri);
		}
	}

	/**
	 * Runs only when register_functors is true. The URI is remembered before checking for a
	 * foreground activity, so deleteRecentlyInserted can still remove the contact when no edit
	 * screen could be opened. EditContactResultHandler.REQUEST_CODE ties the edit result back to
	 * the app.
	 */
	private void startEditContactIntentForResult(Uri base_uri) {
		if (Config.getBool("android", "register_functors", true)) {
		    Intent intent = new Intent(Intent.ACTION_EDIT);
			intent.setData(base_uri);
			mRecentlyInsertedContact=base_uri;
			Activity activity = Application.getIgoActivity();
			if(activity != null)
				activity.startActivityForResult(intent,EditContactResultHandler.REQUEST_CODE);
			else {
			    DebugLogger.D2(logname, "startEditContactIntentForResult must not be called when iGO is in background ");
			}
		}
	}
	
	public void resetRecentlyInserted()
	{
		mRecentlyInsertedContact=null;
	}

	/**
	 * Deletes the contact at the remembered URI and then forgets it. This does nothing when
	 * nothing has been inserted, or after resetRecentlyInserted was called.
	 */
	public void deleteRecentlyInserted()
	{
		if(mRecentlyInsertedContact != null)
		{
			mContext.getContentResolver().delete(mRecentlyInsertedContact,null,null);
			resetRecentlyInserted();
		}
	}

	/**
	 * Returns every structured-name data row as: int row count, then for each row an int contact
	 * id followed by UTF-8 family, given and display names. Cursor columns follow the projection
	 * order. A contact with several name rows appears several times. A null cursor yields just a
	 * count of 0.
	 */
	public ByteArrayRegion getContactAllNames() throws IOException {
		String[] list = { ContactsContract.Data.CONTACT_ID, StructuredName.FAMILY_NAME,
				StructuredName.GIVEN_NAME, StructuredName.DISPLAY_NAME };

		Cursor cContacts = mContext.getContentResolver().query(
				ContactsContract.Data.CONTENT_URI, list, 
				Data.MIMETYPE + "='" + StructuredName.CONTENT_ITEM_TYPE  + "'", null, null);

		int len = 0;
		if (cContacts != null) {
			len = cContacts.getCount();
		}

		// Initial buffer capacity only. With 50 rows it is 200 + 50 * 16 = 1000 bytes; with no
		// rows it stays 1000.
		int outSize = 1000; // initial size
		if (len > 0) { // if not empty
			outSize = 200 + len * (4 * 4);
		}

		ByteArrayOutputStreamDirect memstream = new ByteArrayOutputStreamDirect(
				outSize);
		AndroidGoOutputStream out = new AndroidGoOutputStream(memstream);

		out.writeInt(len);
		for (int i = 0; i < len; i++) {
			cContacts.moveToPosition(i);
			out.writeInt(cContacts.getInt(0));
			out.writeUtf8(cContacts.getString(1));
			out.writeUtf8(cContacts.getString(2));
			out.writeUtf8(cContacts.getString(3));
		}

		if (cContacts != null) {
			cContacts.close();
		}
		
		return memstream.getBuffer();
	}

	/**
	 * Returns every postal data row as: int row count, then for each row an int contact id, an int
	 * address type (projection column 6), and UTF-8 country, city, postcode and street (columns 1
	 * to 4). A null cursor yields a count of 0.
	 */
	public ByteArrayRegion getContactAllAddr() throws IOException {
		String[] list = { ContactsContract.Data.CONTACT_ID, CommonDataKinds.StructuredPostal.COUNTRY, CommonDataKinds.StructuredPostal.CITY,
				CommonDataKinds.StructuredPostal.POSTCODE, CommonDataKinds.StructuredPostal.STREET, CommonDataKinds.StructuredPostal.REGION,CommonDataKinds.StructuredPostal.TYPE };

		Cursor cContacts = mContext.getContentResolver().query(
				android.provider.ContactsContract.Data.CONTENT_URI, list, 
				android.provider.ContactsContract.Data.MIMETYPE + "='" + android.provider.ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE
						+ "'", null, null);

		int len = 0;
		if (cContacts != null) {
			len = cContacts.getCount();
		}

		int outSize = 10000; // initial size
		ByteArrayOutputStreamDirect memstream = new ByteArrayOutputStreamDirect(
				outSize);
		AndroidGoOutputStream out = new AndroidGoOutputStream(memstream);

		out.writeInt(len);
		for (int i = 0; i < len; i++) {
			cContacts.moveToPosition(i);
			out.writeInt(cContacts.getInt(0));
			out.writeInt(cContacts.getInt(6));
			out.writeUtf8(cContacts.getString(1));
			out.writeUtf8(cContacts.getString(2));
			out.writeUtf8(cContacts.getString(3));
			out.writeUtf8(cContacts.getString(4));
		}

		if (cContacts != null) {
			cContacts.close();
		}
		return memstream.getBuffer();
	}
	
	/**
	 * Packs every contact id into 4 big-endian bytes, one after another in cursor order. An id of
	 * 258 becomes 0, 0, 1, 2. A null cursor returns an empty array.
	 */
	public byte[] getAllContactIDs()
	{
		String[] list = { ContactsContract.Contacts._ID };
		Cursor cursor = mContext.getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI, list, 
				null, null, null);

		if (cursor != null)	{
			byte[] result = new byte[cursor.getCount()*4];
			for (int i = 0 ; i < cursor.getCount(); i++)
			{
				cursor.moveToPosition(i);
				int id = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts._ID));
				result[i*4+0] = (byte)(id >>> 24);
				result[i*4+1] = (byte)(id >>> 16);
				result[i*4+2] = (byte)(id >>> 8);
				result[i*4+3] = (byte)(id >>> 0);
			}
			cursor.close();
			return result;
		}
		else
			return new byte[0];
	}

	
	/**
	 * Queue of the addresses found by the last getContactDetailsCached call, in cursor order. It
	 * stays null until that method first runs.
	 */
	private ArrayList<StructuredAddress> mLastContactAddresses = null;
	/**
	 * Removes and returns the next queued address as street, city, zip, state and country. With no
	 * queue or an empty queue, all five fields are "", which tells the caller there are no more
	 * addresses.
	 */
	public OutArgs getCachedContactAddress() {

		String street = "";
		String city = "";
		String zip = "";
		String state = "";
		String country = "";
		if((mLastContactAddresses != null) && (mLastContactAddresses.size() > 0))
		{
			StructuredAddress cached_address = mLastContactAddresses.remove(0);
			street = cached_address.street;
			city = cached_address.city;
			zip = cached_address.zip;
			state = cached_address.state;
			country = cached_address.country;
		}
		
		return new OutArgs(street, city, zip, state, country);
	}
	/**
	 * Returns the family and given name of contactID. The family name falls back to the display
	 * name when it is empty, and only the first name row is read. As a side effect it replaces the
	 * address queue with every postal row of the contact, so addresses not yet read from an
	 * earlier call are discarded. Those rows are then read through getCachedContactAddress.
	 */
	public OutArgs getContactDetailsCached(int contactID)
	{
		String familyName = "";
		String givenName = "";

		Cursor cName = mContext.getContentResolver().query(
				ContactsContract.Data.CONTENT_URI, new String[] { StructuredName.FAMILY_NAME, StructuredName.GIVEN_NAME, StructuredName.DISPLAY_NAME },
				Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "='" + StructuredName.CONTENT_ITEM_TYPE  + "'", 
				new String[] { Integer.toString(contactID) }, null);

		if ((cName != null) && cName.getCount() > 0) {
			cName.moveToFirst();
			familyName = GetContactColumn(cName, StructuredName.FAMILY_NAME);
			givenName = GetContactColumn(cName, StructuredName.GIVEN_NAME);
			if(familyName.length() == 0)
			{
				familyName = GetContactColumn(cName, StructuredName.DISPLAY_NAME);
			}
		}
		if (cName != null) {
			cName.close();
		}
		

		mLastContactAddresses = new ArrayList<StructuredAddress>();

		Cursor cAddr = mContext.getContentResolver().query(
				ContactsContract.Data.CONTENT_URI, 
				new String[] { CommonDataKinds.StructuredPostal.STREET, CommonDataKinds.StructuredPostal.CITY,
						CommonDataKinds.StructuredPostal.POSTCODE, CommonDataKinds.StructuredPostal.REGION, CommonDataKinds.StructuredPostal.COUNTRY,
						CommonDataKinds.StructuredPostal.TYPE },
				Data.CONTACT_ID + "=? AND "
				+ Data.MIMETYPE + "='" + android.provider.ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'", 
				new String[] { Integer.toString(contactID) }, 
				null);
		

		String state=null;
		String city=null;
		String zip=null;
		String addressOne=null;
		String country=null;
		// Every postal row is queued whatever its type; the switch only logs types outside custom,
		// home, work and other. The idx check never fails in practice, because TYPE is in the
		// projection.
		for (int i = 0; (cAddr != null) && (i < cAddr.getCount()); i++) {
			DebugLogger.D3(logname, "handleActivityResult 6");
			cAddr.moveToPosition(i);
			int idx = cAddr.getColumnIndex(CommonDataKinds.StructuredPostal.TYPE);
			if (idx >= 0) {
				DebugLogger.D3(logname, "handleActivityResult 7");
				int typeIndex = cAddr.getInt(idx);
				addressOne = GetContactColumn(cAddr, CommonDataKinds.StructuredPostal.STREET);
				city = GetContactColumn(cAddr, CommonDataKinds.StructuredPostal.CITY);
				zip = GetContactColumn(cAddr, CommonDataKinds.StructuredPostal.POSTCODE);
				state = GetContactColumn(cAddr, CommonDataKinds.StructuredPostal.REGION);
				country = GetContactColumn(cAddr, CommonDataKinds.StructuredPostal.COUNTRY);
				switch(typeIndex)
				{
				case CommonDataKinds.StructuredPostal.TYPE_CUSTOM:
				case CommonDataKinds.StructuredPostal.TYPE_HOME:
				case CommonDataKinds.StructuredPostal.TYPE_WORK:
				case CommonDataKinds.StructuredPostal.TYPE_OTHER:
					break;
				default:
					DebugLogger.D3(logname,"Unknown typeIndex: " + idx + ", type: " + typeIndex + " for contactID: " + contactID);
					break;
				}
			
				// The StructuredAddress constructor takes country first and zip last, which is not
				// the order the fields are read above.
				mLastContactAddresses.add(new StructuredAddress(country, state, city, addressOne, zip));
			}
		}
		if (cAddr != null) {
			cAddr.close();
		}
		
		OutArgs result = new OutArgs(familyName, givenName);
		return result;
	}
	
	/**
	 * Non-queued variant that returns a fixed 22-value tuple. First come the family and given
	 * names, then street, city, zip, state and country for home, work, other and custom, in that
	 * order. A type with no row gives empty strings.
	 */
	public OutArgs getContactDetails(int contactID) {
		String familyName = "";
		String givenName = "";
		Cursor cName = mContext.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI, new String[] { StructuredName.FAMILY_NAME, StructuredName.GIVEN_NAME, StructuredName.DISPLAY_NAME },
                Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "='" + StructuredName.CONTENT_ITEM_TYPE  + "'", 
                new String[] { Integer.toString(contactID) }, null);

		if ((cName != null) && cName.getCount() > 0) {
			cName.moveToFirst();
			familyName = GetContactColumn(cName, StructuredName.FAMILY_NAME);
			givenName = GetContactColumn(cName, StructuredName.GIVEN_NAME);
			if(familyName.length() == 0)
			{
				familyName = GetContactColumn(cName, StructuredName.DISPLAY_NAME);
			}
		}
		if (cName != null) {
			cName.close();
		}

		// The type value is used directly as the index: TYPE_CUSTOM is 0, TYPE_HOME 1, TYPE_WORK 2
		// and TYPE_OTHER 3. When a contact has two rows of the same type, the later row overwrites
		// the earlier one.
		String country[] = new String[4];// indexed by address type: 0 - custom, 1 - home, 2 - work, 3 - other
		country[0] = "";
		country[1] = "";
		country[2] = "";
		country[3] = "";
		String city[] = new String[4];
		city[0] = "";
		city[1] = "";
		city[2] = "";
		city[3] = "";
		String zip[] = new String[4];
		zip[0] = "";
		zip[1] = "";
		zip[2] = "";
		zip[3] = "";
		String addressOne[] = new String[4];
		addressOne[0] = "";
		addressOne[1] = "";
		addressOne[2] = "";
		addressOne[3] = "";
		String state[] = new String[4];
		state[0] = "";
		state[1] = "";
		state[2] = "";
		state[3] = "";

		Cursor cAddr = mContext.getContentResolver().query(
				android.provider.ContactsContract.Data.CONTENT_URI, new String[] { 
						CommonDataKinds.StructuredPostal.STREET, CommonDataKinds.StructuredPostal.CITY,
						CommonDataKinds.StructuredPostal.POSTCODE, CommonDataKinds.StructuredPostal.REGION, CommonDataKinds.StructuredPostal.COUNTRY, 
						CommonDataKinds.StructuredPostal.TYPE },
				Data.CONTACT_ID + "=? AND "
				+ Data.MIMETYPE + "='" + android.provider.ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'", 
				new String[] { Integer.toString(contactID) }, 
				null);


		for (int i = 0; (cAddr != null) && (i < cAddr.getCount()); i++) {
			cAddr.moveToPosition(i);
			int idx = cAddr.getColumnIndex(CommonDataKinds.StructuredPostal.TYPE);
			if (idx >= 0) {
				int typeIndex = cAddr.getInt(idx);

				switch (typeIndex)  {
				case CommonDataKinds.StructuredPostal.TYPE_CUSTOM:
				case CommonDataKinds.StructuredPostal.TYPE_HOME:
				case CommonDataKinds.StructuredPostal.TYPE_WORK:
				case CommonDataKinds.StructuredPostal.TYPE_OTHER:
					country[typeIndex] = GetContactColumn(cAddr, CommonDataKinds.StructuredPostal.COUNTRY);
					city[typeIndex] = GetContactColumn(cAddr, CommonDataKinds.StructuredPostal.CITY);
					zip[typeIndex] = GetContactColumn(cAddr, CommonDataKinds.StructuredPostal.POSTCODE);
					addressOne[typeIndex] = GetContactColumn(cAddr, CommonDataKinds.StructuredPostal.STREET);
					state[typeIndex] = GetContactColumn(cAddr, CommonDataKinds.StructuredPostal.REGION);
					break;
				default:
					DebugLogger.D3(logname,"Unknown typeIndex: " + idx + " for contactID: " + contactID);
					break;
				}
			}
		}
		if (cAddr != null) {
			cAddr.close();
		}

		OutArgs result = new OutArgs(familyName, givenName,
				addressOne[1], city[1], zip[1], state[1], country[1], 
				addressOne[2], city[2], zip[2], state[2], country[2], 
				addressOne[3], city[3], zip[3], state[3], country[3], 
				addressOne[0], city[0], zip[0], state[0], country[0]);
		return result;
	}

	/**
	 * Creates a contact from a name and up to three addresses; an address whose five fields are
	 * all empty is skipped. On API 11 and above, with Config.enableInsertContactWithNewApi set,
	 * nothing is written directly: the rows go to the system insert screen and the returned id is
	 * 0. Otherwise a raw contact is written and the edit screen is opened. The returned id is then
	 * the raw contact id taken from the last path segment of its URI.
	 */
	public OutArgs insertContact(String familyName, String givenName,
			String addressOneHome, String cityHome, String zipHome,
			String stateHome, String countryHome, String addressOneWork,
			String cityWork, String zipWork, String stateWork,
			String countryWork, String addressOneOther, String cityOther,
			String zipOther, String stateOther, String countryOther) {
		long id;
		ContentResolver cr;
		ContentValues values;
		// GINGERBREAD_MR1 is API level 10, so this test selects API 11 and later.
		if(Config.enableInsertContactWithNewApi && Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
		{
			ArrayList <ContentValues> data = new ArrayList <ContentValues>();
			
            values = new ContentValues();
            values.put(StructuredName.MIMETYPE,
            		StructuredName.CONTENT_ITEM_TYPE);
            values.put(StructuredName.FAMILY_NAME, familyName);
            values.put(StructuredName.GIVEN_NAME, givenName);
            data.add(values);
            
            addContactAddressOverAPI10(data, CommonDataKinds.StructuredPostal.TYPE_HOME, addressOneHome, cityHome, zipHome, stateHome, countryHome);
            addContactAddressOverAPI10(data, CommonDataKinds.StructuredPostal.TYPE_WORK, addressOneWork, cityWork, zipWork, stateWork, countryWork);
            addContactAddressOverAPI10(data, CommonDataKinds.StructuredPostal.TYPE_OTHER, addressOneOther, cityOther, zipOther, stateOther, countryOther);

			// Without register_functors the collected rows are dropped and no contact is created,
			// yet 0 is still returned.
			if(Config.getBool("android", "register_functors", true)) {
				Intent intent = new Intent(Intent.ACTION_INSERT,  ContactsContract.Contacts.CONTENT_URI);
	            intent.putParcelableArrayListExtra(android.provider.ContactsContract.Intents.Insert.DATA, data);
	            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            mContext.startActivity(intent);
			}
            
            id = 0;
		}
		else
		{	
			Uri base_uri;
			cr = mContext.getContentResolver();
			values = new ContentValues();

			base_uri= android.provider.ContactsContract.RawContacts.CONTENT_URI;
			
			base_uri = wrapWithSyncAdapter(base_uri);
			
			Uri rawContactUri = cr.insert(base_uri, values);
			Uri nameDataUri = Uri.withAppendedPath(rawContactUri,
					android.provider.ContactsContract.RawContacts.Data.CONTENT_DIRECTORY);

			values.clear();
			values.put(StructuredName.MIMETYPE,
					StructuredName.CONTENT_ITEM_TYPE);
			values.put(StructuredName.FAMILY_NAME, familyName);
			values.put(StructuredName.GIVEN_NAME, givenName);
			cr.insert(nameDataUri, values);

			Uri addressDataUri = Uri.withAppendedPath(rawContactUri,
					android.provider.ContactsContract.RawContacts.Data.CONTENT_DIRECTORY);

			addContactAddressUntilAPI10(addressDataUri,CommonDataKinds.StructuredPostal.TYPE_HOME,addressOneHome, cityHome, zipHome, stateHome, countryHome);
			addContactAddressUntilAPI10(addressDataUri,CommonDataKinds.StructuredPostal.TYPE_WORK,addressOneWork, cityWork, zipWork, stateWork, countryWork);
			addContactAddressUntilAPI10(addressDataUri,CommonDataKinds.StructuredPostal.TYPE_OTHER,addressOneOther, cityOther, zipOther, stateOther, countryOther);


			// As in uiInsertContact, aggregation is suspended and SOURCE_ID cleared after the data
			// rows, before the edit screen opens.
			values.clear();
			values.put(android.provider.ContactsContract.RawContacts.AGGREGATION_MODE, android.provider.ContactsContract.RawContacts.AGGREGATION_MODE_SUSPENDED);
			values.putNull(android.provider.ContactsContract.RawContacts.SOURCE_ID);
			cr.update(rawContactUri, values, null, null);

			startEditContactIntentForResult(rawContactUri);
			id = ContentUris.parseId(rawContactUri);
        }
		return new OutArgs(id);
	}
	
	/**
	 * Inserts one postal data row of the given type under the data-directory URI of a raw contact.
	 * When all five fields are empty, it returns without inserting. All strings must be non-null.
	 */
	public void addContactAddressUntilAPI10(Uri uri,int type, String street, String city, String postCode,
			String state,String country) {
		if (street.length() == 0    && 
				city.length()   == 0 &&
				postCode.length() == 0 &&
				state.length() == 0 &&
				country.length() == 0)
			return;
		
		ContentValues values = new ContentValues();
		values.put(android.provider.ContactsContract.Data.MIMETYPE,
				CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
		
		values.put(CommonDataKinds.StructuredPostal.TYPE, type);
		values.put(CommonDataKinds.StructuredPostal.STREET, street);
		values.put(CommonDataKinds.StructuredPostal.CITY, city);
		values.put(CommonDataKinds.StructuredPostal.POSTCODE, postCode);
		values.put(CommonDataKinds.StructuredPostal.REGION,state);
		values.put(CommonDataKinds.StructuredPostal.COUNTRY,country);
		mContext.getContentResolver().insert(uri, values);
	}
	/**
	 * Same skip rule and column set as addContactAddressUntilAPI10. The row is appended to data
	 * for the insert intent instead of being written to the provider.
	 */
	public void addContactAddressOverAPI10(ArrayList<ContentValues> data, int type, String street, String city, String postCode,
			String state,String country) {
		if (street.length() == 0    && 
				city.length()   == 0 &&
				postCode.length() == 0 &&
				state.length() == 0 &&
				country.length() == 0)
			return;
		
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Data.MIMETYPE,
			CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
		
		values.put(CommonDataKinds.StructuredPostal.TYPE, type);
		values.put(CommonDataKinds.StructuredPostal.STREET, street);
		values.put(CommonDataKinds.StructuredPostal.CITY, city);
		values.put(CommonDataKinds.StructuredPostal.POSTCODE, postCode);
		values.put(CommonDataKinds.StructuredPostal.REGION,state);
		values.put(CommonDataKinds.StructuredPostal.COUNTRY,country);
		data.add(values);
	}
	
}
