/*
 * Mirrors the OS 12/24-hour setting into the "regional.timeformat" model entry, as code 2 for
 * 24-hour or 6 for 12-hour. This runs on every change of time_12_24 and once at construction.
 */
package com.cyvotor.igo.javaclient.observer;

import android.net.Uri;
import android.text.format.DateFormat;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.androidgo.IgoModel;

public class OSTimeFormatChangeObserver extends ObserverBase {
	public static final Integer TIME_FORMAT_ID_24H = 2;
	public static final Integer TIME_FORMAT_ID_12H = 6;
	public static final Uri CONTENT_URI = Uri.parse("content://settings/system/time_12_24");
	
	public Uri getContentUri() {    	
    	return CONTENT_URI;
    }
	
	@Override
	public void onChange(boolean selfChange, Uri changedContentUri) {		
		// Reads the current setting rather than anything from the notified URI.
		boolean is24hFormat = DateFormat.is24HourFormat(Application.anApplication);
		IgoModel.ROOT_MODEL.getIntModel("regional.timeformat").set(is24hFormat ? TIME_FORMAT_ID_24H : TIME_FORMAT_ID_12H);
	}
}
