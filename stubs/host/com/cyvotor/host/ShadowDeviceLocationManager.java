package com.cyvotor.host;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part: the device gives apps that target Android 11 or lower the GpsStatus listener,
 * as Android does, where Robolectric refuses it on newer platforms. Satellites reach it through
 * simulateSatellites.
 */
@Implements(LocationManager.class)
public class ShadowDeviceLocationManager extends ShadowLocationManager {
	private final List<GpsStatus.Listener> gpsStatusListeners = new ArrayList<GpsStatus.Listener>();
	private volatile GnssStatus lastStatus;

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		synchronized (gpsStatusListeners) {
			gpsStatusListeners.add(listener);
		}
		return true;
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		synchronized (gpsStatusListeners) {
			gpsStatusListeners.remove(listener);
		}
	}

	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus status) {
		return lastStatus == null ? null : GpsStatus.create(lastStatus, 0);
	}

	/** The satellites that the GPS sees now, told to the status listeners. */
	public void simulateSatellites(GnssStatus status) {
		lastStatus = status;
		final List<GpsStatus.Listener> listeners;
		synchronized (gpsStatusListeners) {
			listeners = new ArrayList<GpsStatus.Listener>(gpsStatusListeners);
		}
		for (GpsStatus.Listener listener : listeners)
			listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
	}
}
