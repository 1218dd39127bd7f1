/*
 * Handles intents whose extras hold an address string under Address in a nested
 * REVERSE_ADDR_ON_MAP_BUNDLE bundle, and sends that text to the address search.
 */
package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cyvotor.igo.javaclient.address.AddressResolver;

public class HTCContactAddressProcesser implements IIntentProcesser {

	/**
	 * Returns null when either bundle is missing. The string itself may still be null or empty,
	 * and both matchesIntent and processIntent reject those cases.
	 */
	private String getAddressFromIntent(Intent intent) {
		Bundle bundle=intent.getExtras();
		if ( bundle != null ) {
			bundle=bundle.getBundle("REVERSE_ADDR_ON_MAP_BUNDLE");
			if ( bundle != null ) {
				String address=bundle.getString("Address");
				return address;
			}
		}
		return null;
	}

	private Context mContext;

	public HTCContactAddressProcesser(Context context) {
		mContext = context; 
	}

	@Override
	public boolean matchesIntent(Intent intent) {
		String address=getAddressFromIntent(intent);
		return address != null && !address.isEmpty();
	}

	@Override
	public boolean processIntent(Intent intent) {
		
		String address=getAddressFromIntent(intent);
		
		if ( address != null && !address.isEmpty() ) {
		    AddressResolver.getResolver().jumpToAddressSelective(null, address);
			return true;
		} else {
			return false;
		}
	}

}
