/*
 * Static helpers that write provider and status events to DebugLogger at level D4. Both the log
 * writer and the reader call them alongside each listener callback.
 */
package com.cyvotor.igo.javaclient.utils.gps;

import android.location.Location;
import android.os.Bundle;

import com.cyvotor.igo.javaclient.DebugLogger;

public class LocationListenerLogger  {

	private static final String logname="LocationListenerLogger";
	
	/**
	 * Builds text such as " Bundle = ['a' => 1,'b' => x]", with keys in the bundle's own iteration
	 * order and values fetched with getSerializable. A null bundle gives " Bundle is null".
	 */
	protected static String logBundle (Bundle bundle) {
		String bundledescription;
		if (bundle == null) 
			bundledescription = " Bundle is null";
		else {
			StringBuilder b = new StringBuilder(1000);
			b.append(" Bundle = [");
			boolean first = true;
			for (String key : bundle.keySet()) {
				if (first)
					first = false;
				else
					b.append(",");
				b.append("'" + key + "' => " + bundle.getSerializable(key));
			}
			b.append("]");
			bundledescription = b.toString();
		}
		return bundledescription;
	}	
		public static void onLocationChanged(Location location) {
			// location updates are not logged
		}

		public static void onProviderDisabled(String provider) {
			DebugLogger.D4(logname, "LocationListener::onProviderDisabled(Provider = '" + provider + "'");

		}

		public static void onProviderEnabled(String provider) {
			DebugLogger.D4(logname, "LocationListener::onProviderEnabled(Provider = '" + provider + "'");

		}

		public static void onStatusChanged(String provider, int status, Bundle extras) {

			DebugLogger.D4(logname, "LocationListener::onStatusChanged: Provider = " + provider + " Status = " +
					status + logBundle(extras));		
		}
}
