/*
 * Handles content URIs of the legacy contacts provider. The path names a person and a contact
 * method, and that method's data column is queried. The address text found there is turned into a
 * position, or else passed to the address search.
 */
package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

import com.cyvotor.igo.javaclient.address.AddressResolver;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;
import com.cyvotor.igo.javaclient.utils.GPSUtils;

public class OldFormatContactAddressProcesser implements IIntentProcesser {

	Context mContext;

	public OldFormatContactAddressProcesser(Context context) {
		mContext = context; 
	}

	@Override
	public boolean matchesIntent(Intent intent) {
		return 
				("content".equals(intent.getScheme())) && intent.getData() != null
				&& "contacts".equals(intent.getData().getHost());
	}

	@Override
	public boolean processIntent(Intent intent) {
		if ( !matchesIntent(intent) )
			return false;

		Uri data=intent.getData();
		
		// A path such as /people/7/contact_methods/3 splits into "", "people", "7",
		// "contact_methods", "3", so parts[2] is the person id and parts[4] the method id.
		String[] parts=data.getPath().split("/");
		// A shorter path, such as /people/<person>, names no contact method.
		if (parts.length < 5)
			return false;
		
		Cursor cursor = mContext.getContentResolver().query(
				Contacts.ContactMethods.CONTENT_URI, // URI
				new String[] { Contacts.ContactMethods.DATA }, // projection
				"contact_methods.person=? AND contact_methods._id=?",
				new String[] { parts[2], parts[4] },
				null); // sortOrder

		// Only the first matching row is read. The cursor is closed on both return paths.
		if ( cursor.moveToFirst() ) { 
			
			String address=cursor.getString(0);
			GCoor coor=GPSUtils.getPositionFromAddress(address);

			if ( coor != null ) {
				AddressResolver.getResolver().jumpToPosition(coor);
			} else {
				AddressResolver.getResolver().jumpToAddressSelective(null, address);
			}

			cursor.close();
			return true;
		}
		cursor.close();

		return false;
	}

}
