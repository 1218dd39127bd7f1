package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.Intent;

import com.cyvotor.igo.javaclient.address.AddressResolver;
import com.cyvotor.igo.javaclient.address.StructuredAddress;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;

/**
 * Class that responds to the NAVIGATE_TO intent
 */
public class NavigateToProcesser implements IIntentProcesser {

	
	/**
	 * These fields are public and non-final, so other code could reassign them.
	 */
	public static String ACTION_NAVIGATE_TO="com.cyvotor.igo.javaclient.NAVIGATE_TO";
	public static String EXTRA_LATITUDE="com.cyvotor.igo.address.LATITUDE";
	public static String EXTRA_LONGITUDE="com.cyvotor.igo.address.LONGITUDE";
	public static String EXTRA_COUNTRY="com.cyvotor.igo.address.COUNTRY";
	public static String EXTRA_STATE="com.cyvotor.igo.address.STATE";
	public static String EXTRA_CITY="com.cyvotor.igo.address.CITY";
	public static String EXTRA_STREET="com.cyvotor.igo.address.STREET";
	public static String EXTRA_ZIP="com.cyvotor.igo.address.ZIP";
		
	public static String MIMETYPE="vnd.cyvotor.igo.item/address";
	
	/**
	 * Checks if the intent can be handled by this class
	 * @param intent - intent to handle
	 * @return true if the intent can be handled
	 */
	public boolean matchesIntent(Intent intent) {
		// Both the action and the MIME type must match; either alone is not enough.
		if (ACTION_NAVIGATE_TO.equals(intent.getAction()) && MIMETYPE.equals(intent.getType())) {
			return true;
		}
		return false;
	}
	
	/**
	 * Handles the intent. Use matchesIntent() for checking.
	 * @return true iff intent is handled
	 */
	public boolean processIntent(Intent intent) {
		boolean result = false;
		if (matchesIntent(intent)) {
			
			// Check for latitude & longitude coordinates.
			double latitude = intent.getDoubleExtra(EXTRA_LATITUDE, GCoor.INVALID);
			// INVALID is outside any valid latitude or longitude, so a missing extra makes isValid
			// fail and the address extras are used instead.
			double longitude = intent.getDoubleExtra(EXTRA_LONGITUDE, GCoor.INVALID);
			GCoor gcoor = new GCoor(latitude, longitude);
			if (gcoor.isValid())
			{
				AddressResolver.getResolver().jumpToPosition(gcoor);
				result = true;
			}
			else
			{
				// Check for address information.
				String country = intent.getStringExtra(EXTRA_COUNTRY);
				String state = intent.getStringExtra(EXTRA_STATE);
				String city = intent.getStringExtra(EXTRA_CITY);
				String street = intent.getStringExtra(EXTRA_STREET);
				String zip = intent.getStringExtra(EXTRA_ZIP);
				
				StructuredAddress address = new StructuredAddress(country, state, city, street, zip);
				
				// Result follows jumpToAddress, so an unresolvable address reports the intent as
				// not handled.
				result = AddressResolver.getResolver().jumpToAddress(address);
			}
		}
		
		return result;
	}

}
