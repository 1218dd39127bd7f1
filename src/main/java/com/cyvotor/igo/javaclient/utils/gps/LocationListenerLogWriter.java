/*
 * Records every LocationListener callback to a file as a binary stream that
 * LocationListenerLogReader can replay, and also passes each event to LocationListenerLogger. The
 * constructor writes the header string first. Each callback then writes a timestamp, an int type
 * code and that event's fields, and flushes so records reach the file as they happen. Write
 * failures are logged and swallowed, so callers never see them.
 */
package com.cyvotor.igo.javaclient.utils.gps;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.cyvotor.igo.javaclient.DebugLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class LocationListenerLogWriter implements LocationListener {

	private static final String logname="LocationListenerLogWriter";
	
	ObjectOutputStream out;
	public static final String headerVersion = "LocationListener log v1.0";
	/**
	 * Nanosecond base taken once the header is written, and every timestamp is an offset from it.
	 */
	long startTime=0;
				
	public LocationListenerLogWriter (File outFile) throws IOException {
		try {
			FileOutputStream fos = new FileOutputStream (outFile);
			out = new ObjectOutputStream (fos);
			out.writeObject(headerVersion);
		}
		catch (IOException e) {
			DebugLogger.D1(logname, "error opening file: " + outFile.getPath(), e);
			throw e;
		}
		startTime = System.nanoTime();
	}
	
	protected void writeBundle (ObjectOutputStream out, Bundle bundle) throws IOException {
		// Writes an entry count of zero and no entries, so extras are not recorded and the
		// reader's readBundle consumes only the count.
		out.writeInt(0);
	}
	
	protected void writeTimestamp() throws IOException {
		// For example, an event 2.5 s after construction is stamped 2,500,000,000, which the
		// player divides by 1,000,000 to get 2500 ms.
		out.writeLong(System.nanoTime() - startTime);
	}
	@Override
	public void onLocationChanged(Location location) {
		LocationListenerLogger.onLocationChanged(location);
		try {
			writeTimestamp();
			// Type code 0 marks a location, and the field order below is the one the reader's case
			// 0 expects.
			out.writeInt(0);
			out.writeObject(location.getProvider());
			out.writeFloat(location.getAccuracy());
			out.writeDouble(location.getAltitude());
			out.writeFloat(location.getBearing());
			writeBundle(out, location.getExtras());
			out.writeDouble(location.getLatitude());
			out.writeDouble(location.getLongitude());
			out.writeFloat(location.getSpeed());
			out.writeLong(location.getTime());
			out.writeBoolean(location.hasAccuracy());
			out.writeBoolean(location.hasAltitude());
			out.writeBoolean(location.hasBearing());
			out.writeBoolean(location.hasSpeed());
			out.flush();
		}
		catch (Exception e) {
			DebugLogger.D3(logname, "Error during location logging");
		}
		
	}

	@Override
	public void onProviderDisabled(String provider) {
		LocationListenerLogger.onProviderDisabled(provider);

		try {
			writeTimestamp();
			out.writeInt(1);
			out.writeObject(provider);
			out.flush();
		}
		catch (Exception e) {
			DebugLogger.D3(logname, "Error during location logging");
		}		
	}

	@Override
	public void onProviderEnabled(String provider) {
		LocationListenerLogger.onProviderEnabled(provider);
		try {
			writeTimestamp();
			out.writeInt(2);
			out.writeObject(provider);
			out.flush();
		}
		catch (Exception e) {
			DebugLogger.D3(logname, "Error during location logging");
		}		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		LocationListenerLogger.onStatusChanged(provider, status, extras);
		try {
			writeTimestamp();
			out.writeInt(3);
			out.writeObject(provider);
			out.writeInt(status);
			writeBundle(out, extras);
			out.flush();
		}
		catch (Exception e) {
			DebugLogger.D3(logname, "Error during location logging");
		}				
	}

}
