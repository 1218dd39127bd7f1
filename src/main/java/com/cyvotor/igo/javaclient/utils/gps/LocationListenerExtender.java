/*
 * Fans each LocationListener callback out to a list of delegates, so one registration can feed
 * several consumers, such as a log writer and another listener. Delegates are called in the order
 * they were added. An exception thrown by one propagates out and skips the delegates after it for
 * that event.
 */
package com.cyvotor.igo.javaclient.utils.gps;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import java.util.LinkedList;
import java.util.List;

public class LocationListenerExtender implements LocationListener {

	private List<LocationListener> delegateList = new LinkedList<LocationListener>();
	
	public LocationListenerExtender () {
	}
	
	public void addDelegate(LocationListener delegate) {
		// Null delegates are dropped here, so the constructors can be passed null and the dispatch
		// loops never meet a null entry.
		if (delegate != null)
			delegateList.add(delegate);
	}
	
	public LocationListenerExtender (LocationListener delegate) {
		addDelegate(delegate);
	}
	public LocationListenerExtender (LocationListener delegate1, LocationListener delegate2) {
		addDelegate(delegate1);
		addDelegate(delegate2);
	}
	

	@Override
	public void onLocationChanged(Location location) {
		for (LocationListener listener : delegateList) {
			listener.onLocationChanged(location);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		for (LocationListener listener : delegateList) {
			listener.onProviderDisabled(provider);
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		for (LocationListener listener : delegateList) {
			listener.onProviderEnabled(provider);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		for (LocationListener listener : delegateList) {
			listener.onStatusChanged(provider, status, extras);
		}
	}
}
