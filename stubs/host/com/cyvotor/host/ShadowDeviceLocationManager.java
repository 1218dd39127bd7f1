package com.cyvotor.host;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part: the device gives apps that target Android 11 or lower the GpsStatus listener,
 * as Android does, where Robolectric refuses it on newer platforms. Satellites reach it through
 * simulateSatellites. It also takes the GpsStatus NMEA listener, as the Android versions of the
 * app's target did: sentences reach it through simulateNmeaMessage, on the looper of the thread
 * that added it.
 */
@Implements(LocationManager.class)
public class ShadowDeviceLocationManager extends ShadowLocationManager {
	private final List<GpsStatus.Listener> gpsStatusListeners = new ArrayList<GpsStatus.Listener>();
	private final Map<GpsStatus.NmeaListener, OnNmeaMessageListener> nmeaListeners =
			new HashMap<GpsStatus.NmeaListener, OnNmeaMessageListener>();
	private volatile GnssStatus lastStatus;

	@Implementation
	protected boolean addNmeaListener(final GpsStatus.NmeaListener listener) {
		final OnNmeaMessageListener sentences = (message, timestamp) -> listener.onNmeaReceived(timestamp, message);
		synchronized (nmeaListeners) {
			nmeaListeners.put(listener, sentences);
		}
		return addNmeaListener(sentences, (Handler) null);
	}

	@Implementation
	protected void removeNmeaListener(GpsStatus.NmeaListener listener) {
		final OnNmeaMessageListener sentences;
		synchronized (nmeaListeners) {
			sentences = nmeaListeners.remove(listener);
		}
		if (sentences != null)
			removeNmeaListener(sentences);
	}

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
		// The status passed in is ignored and a new one made each call, unlike Android, which
		// fills in and returns the one given.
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
