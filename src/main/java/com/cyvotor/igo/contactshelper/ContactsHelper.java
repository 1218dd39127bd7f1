package com.cyvotor.igo.contactshelper;

import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Paths of the contacts provider that the contact functions use.
 */
public final class ContactsHelper {
	public static final class RawContacts {
		/**
		 * The platform's raw contacts table, one row per account-level contact.
		 */
		public static final Uri CONTENT_URI = ContactsContract.RawContacts.CONTENT_URI;
	}
}
