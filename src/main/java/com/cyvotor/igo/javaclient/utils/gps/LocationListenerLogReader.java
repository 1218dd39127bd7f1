/*
 * Reads the stream produced by LocationListenerLogWriter and delivers each record to a listener
 * and to LocationListenerLogger. If the header does not match, the reader is marked invalid, after
 * which isEOF is true and the read methods do nothing. Each record is a nanosecond timestamp
 * followed by a type code and its fields, so callers alternate readNextTimestamp and
 * readNextRecord.
 */
package com.cyvotor.igo.javaclient.utils.gps;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.cyvotor.igo.javaclient.DebugLogger;

import java.io.IOException;
import java.io.ObjectInputStream;

public class LocationListenerLogReader {
	private static final String logname="LocationListenerLogReader";
	
	ObjectInputStream in;
	LocationListener listener;
	boolean isValid=true;
	public LocationListenerLogReader(LocationListener destination,
			ObjectInputStream source) {
		listener = destination;
		in = source;
		// read header and validate it..
		try {
			Object header = in.readObject();
			// Any failure reading the header, or a header other than headerVersion, falls through
			// and marks the reader invalid.
			if (LocationListenerLogWriter.headerVersion.equals(header))
				return;
		}
		catch (Exception e) {
			
		}
		isValid = false;
		DebugLogger.D2(logname, "Bad log file version!");
	}

	public Bundle readBundle () throws IOException, ClassNotFoundException {
		Bundle bundle = new Bundle();
		int count = in.readInt();
		// A bundle is stored as an int count followed by that many key and value objects. A count
		// of zero or less reads nothing.
		while (count-- > 0) {
			String key = (String)in.readObject();
			// values are consumed but not stored in the bundle
			in.readObject();
		}
		return bundle;
	}
	
	public boolean isEOF () {
		try {
			return !isValid || in.available() == 0;	
		}
		catch (Exception e) {
			return true;
		}
	}
	
	public long readNextTimestamp() {
		if (!isValid)
			return -1;
		try {
			long ts = in.readLong();
			return ts;
		}
		catch (Exception e) {
			throw new Error(e);
		}
	}
	public void readNextRecord(boolean positionsOnly) {
		if (!isValid)
			return;
		try {
			int type = in.readInt();
			// Type codes match the writer: 0 is a location, 1 is provider disabled, 2 is provider
			// enabled and 3 is status changed. Any other code reads no further fields.
			switch (type) {
			case 0: {
				// Fields must be read in exactly the writer's order and types, or every later
				// value in the stream is misread.
				Location l = new Location((String)in.readObject());
				l.setAccuracy(in.readFloat());
				l.setAltitude(in.readDouble());
				l.setBearing(in.readFloat());
				l.setExtras(readBundle());
				l.setLatitude(in.readDouble());
				l.setLongitude(in.readDouble());
				l.setSpeed(in.readFloat());
				l.setTime(in.readLong());
				boolean hasAccuracy = in.readBoolean();
				boolean hasAltitude = in.readBoolean();
				boolean hasBearing = in.readBoolean();
				boolean hasSpeed = in.readBoolean();
				
				// The setters above mark each value present, so the recorded has-flags are applied
				// afterwards to clear the values that were absent.
				if (!hasAccuracy) l.removeAccuracy();
				if (!hasAltitude) l.removeAltitude();
				if (!hasBearing) l.removeBearing();
				if (!hasSpeed) l.removeSpeed();

				// Even when delivery is suppressed the record is read in full, which leaves the
				// stream positioned at the next timestamp.
				if (!positionsOnly) {
					LocationListenerLogger.onLocationChanged(l);
					listener.onLocationChanged(l);
				}
				break;
			}
			case 1: {
				String provider = (String)in.readObject();
				if (!positionsOnly) {
					LocationListenerLogger.onProviderDisabled(provider);
					listener.onProviderDisabled(provider);
				}
				break;
			}
			case 2: {
				String provider = (String)in.readObject();
				if (!positionsOnly) {
					LocationListenerLogger.onProviderEnabled(provider);
					listener.onProviderEnabled(provider);
				}
				break;
			}
			case 3: {
				String provider = (String)in.readObject();
				int status = in.readInt();
				Bundle bundle = readBundle();
				if (!positionsOnly) {
					LocationListenerLogger.onStatusChanged(provider, status, bundle);
					listener.onStatusChanged(provider, status, bundle);
				}
				break;
			}
			} // end of switch
		}
		catch (Exception e) {
			throw new Error(e);
		}
	}
}
