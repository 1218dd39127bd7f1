/*
 * Turns listener callbacks into calls on the LocationManager test-provider API, so replayed events
 * reach the rest of the app as provider updates. Each provider named in an event must already be
 * registered as a test provider with the manager.
 */
package com.cyvotor.igo.javaclient.utils.gps;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class LocationListenerTestBridge implements LocationListener {

	LocationManager manager;
	public LocationListenerTestBridge (LocationManager manager) {
		this.manager = manager;
	}
	
	@Override
	public void onLocationChanged(Location location) {
		manager.setTestProviderLocation(location.getProvider(), location);
	}

	@Override
	public void onProviderDisabled(String provider) {
		manager.setTestProviderEnabled(provider, false);
	}

	@Override
	public void onProviderEnabled(String provider) {
		manager.setTestProviderEnabled(provider, true);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		manager.setTestProviderStatus(provider, status, extras, 1000);
	}

}
