/*
 * Maps each matched URI to a table or view of a SQLite database that has no file name, and adds
 * the id from the URI's path to the caller's selection.
 */
package com.cyvotor.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stand-in for the device's contacts provider, which Robolectric lacks: the authorities
 * com.android.contacts (raw contacts, their data rows, contacts) and the legacy contacts (people,
 * their contact methods and phones), with the rows that the app reads and writes, in memory. Each
 * raw contact is its own contact.
 */
public class ContactsProvider extends ContentProvider {
	private static final int RAW_CONTACTS = 1, RAW_CONTACT = 2, RAW_CONTACT_DATA = 3, DATA = 4, DATA_ROW = 5,
			CONTACTS = 6, CONTACT = 7, PEOPLE = 10, PERSON = 11, PERSON_METHODS = 12, PERSON_PHONES = 13,
			METHODS = 14, METHOD = 15;
	private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		matcher.addURI("com.android.contacts", "raw_contacts", RAW_CONTACTS);
		matcher.addURI("com.android.contacts", "raw_contacts/#", RAW_CONTACT);
		matcher.addURI("com.android.contacts", "raw_contacts/#/data", RAW_CONTACT_DATA);
		matcher.addURI("com.android.contacts", "data", DATA);
		matcher.addURI("com.android.contacts", "data/#", DATA_ROW);
		matcher.addURI("com.android.contacts", "contacts", CONTACTS);
		matcher.addURI("com.android.contacts", "contacts/#", CONTACT);
		matcher.addURI("contacts", "people", PEOPLE);
		matcher.addURI("contacts", "people/#", PERSON);
		matcher.addURI("contacts", "people/#/contact_methods", PERSON_METHODS);
		matcher.addURI("contacts", "people/#/phones", PERSON_PHONES);
		matcher.addURI("contacts", "contact_methods", METHODS);
		matcher.addURI("contacts", "contact_methods/#", METHOD);
	}

	private static final String NAME = "vnd.android.cursor.item/name";

	private SQLiteDatabase db;

	/** As the provider does: the display name from the given and family names, or the other way. */
	private static void completeName(ContentValues values) {
		final String display = values.getAsString("data1");
		String given = values.getAsString("data2"), family = values.getAsString("data3");
		if (display == null) {
			values.put("data1", ((given == null ? "" : given) + " " + (family == null ? "" : family)).trim());
		} else if (given == null && family == null) {
			// The real provider parses names with its name splitter and also fills prefix, middle
			// name and suffix; this stub splits only at the first space, so "Ann Marie Lee" gives
			// family "Marie Lee".
			final int space = display.indexOf(' ');
			given = space < 0 ? display : display.substring(0, space);
			family = space < 0 ? "" : display.substring(space + 1);
		}
		values.put("data2", given == null ? "" : given);
		values.put("data3", family == null ? "" : family);
	}

	@Override
	public boolean onCreate() {
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				final String data = "data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT,"
						+ " data8 TEXT, data9 TEXT, data10 TEXT";
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, aggregation_mode INTEGER,"
						+ " sourceid TEXT, dirty INTEGER)");
				db.execSQL("CREATE TABLE data_rows (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
						+ " mimetype TEXT, " + data + ")");
				db.execSQL("CREATE VIEW data AS SELECT *, raw_contact_id AS contact_id FROM data_rows");
				// Unlike the real contacts table, this view has only _id, with no display name or
				// other summary columns.
				db.execSQL("CREATE VIEW contacts AS SELECT _id FROM raw_contacts");
				db.execSQL("CREATE TABLE people (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, notes TEXT)");
				db.execSQL("CREATE TABLE contact_methods (_id INTEGER PRIMARY KEY AUTOINCREMENT, person INTEGER,"
						+ " kind INTEGER, data TEXT, type INTEGER)");
				db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, person INTEGER, number TEXT,"
						+ " type INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
		return true;
	}

	private static String id(Uri uri) {
		return uri.getPathSegments().get(1);
	}

	/** The caller's selection, narrowed to one column's value. */
	private static String and(String selection, String column) {
		return DatabaseUtils.concatenateWhere(selection, column + "=?");
	}

	private static String[] with(String[] args, String value) {
		return DatabaseUtils.appendSelectionArgs(args, new String[] { value });
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		// The real providers also answer queries on raw_contacts, people and a person's phones;
		// here those URIs fall to default and throw.
		switch (matcher.match(uri)) {
		case RAW_CONTACT:
			return db.query("raw_contacts", projection, and(selection, "_id"), with(args, id(uri)), null, null, sortOrder);
		case RAW_CONTACT_DATA:
			return db.query("data", projection, and(selection, "raw_contact_id"), with(args, id(uri)), null, null, sortOrder);
		case DATA:
			return db.query("data", projection, selection, args, null, null, sortOrder);
		case DATA_ROW:
			return db.query("data", projection, and(selection, "_id"), with(args, id(uri)), null, null, sortOrder);
		case CONTACTS:
			return db.query("contacts", projection, selection, args, null, null, sortOrder);
		case CONTACT:
			return db.query("contacts", projection, and(selection, "_id"), with(args, id(uri)), null, null, sortOrder);
		case PERSON:
			return db.query("people", projection, and(selection, "_id"), with(args, id(uri)), null, null, sortOrder);
		case METHODS:
			return db.query("contact_methods", projection, selection, args, null, null, sortOrder);
		case METHOD:
			return db.query("contact_methods", projection, and(selection, "_id"), with(args, id(uri)), null, null, sortOrder);
		default:
			throw new IllegalArgumentException("unknown uri " + uri);
		}
	}

	@Override
	public String getType(Uri uri) {
		if (matcher.match(uri) != DATA_ROW)
			return null;
		try (Cursor cursor = db.query("data_rows", new String[] { "mimetype" }, "_id=?", new String[] { id(uri) }, null,
				null, null)) {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		values = new ContentValues(values);
		final String table;
		switch (matcher.match(uri)) {
		case RAW_CONTACTS:
			// a sync adapter's rows are not marked for syncing
			values.put("dirty", "true".equals(uri.getQueryParameter("caller_is_syncadapter")) ? 0 : 1);
			return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), db.insert("raw_contacts", null, values));
		case RAW_CONTACT_DATA:
			values.put("raw_contact_id", id(uri));
			if (NAME.equals(values.getAsString("mimetype")))
				completeName(values);
			return ContentUris.withAppendedId(Uri.parse("content://com.android.contacts/data"), db.insert("data_rows", null, values));
		case PEOPLE:
			return ContentUris.withAppendedId(uri, db.insert("people", "name", values));
		case PERSON_METHODS:
			table = "contact_methods";
			break;
		case PERSON_PHONES:
			table = "phones";
			break;
		default:
			throw new IllegalArgumentException("unknown uri " + uri);
		}
		values.put("person", id(uri));
		return ContentUris.withAppendedId(uri, db.insert(table, null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		if (matcher.match(uri) != RAW_CONTACT)
			throw new IllegalArgumentException("unknown uri " + uri);
		return db.update("raw_contacts", values, and(selection, "_id"), with(args, id(uri)));
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		switch (matcher.match(uri)) {
		case RAW_CONTACT:
			// Unless the caller is a sync adapter, the real provider only flags a raw contact as
			// deleted; this stub removes the contact and its data rows at once.
			db.delete("data_rows", "raw_contact_id=?", new String[] { id(uri) });
			return db.delete("raw_contacts", and(selection, "_id"), with(args, id(uri)));
		case PERSON:
			db.delete("contact_methods", "person=?", new String[] { id(uri) });
			db.delete("phones", "person=?", new String[] { id(uri) });
			return db.delete("people", and(selection, "_id"), with(args, id(uri)));
		default:
			throw new IllegalArgumentException("unknown uri " + uri);
		}
	}
}
