/*
 * Connects the GPS provider's NMEA sentences, GPS status events and location fixes to the rest of
 * the client, all gated by Config.location_nmea. setNmeaListener posts setNmeaListenerBody to
 * ServerRunner's handler thread. That body creates one listener object and one LocationListener on
 * first use, then adds or removes them on the LocationManager and records the result in the static
 * nmeaListener_registered flag. NMEA sentences go to ServerRunner.onNmeaReceived, optionally
 * through GpsHacks first. GPS start and stop events become ServerRunner.wantGpsStatus calls, and
 * location fixes go to ResumeHandler.
 */
package com.cyvotor.igo.javaclient;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.cyvotor.igo.javaclient.gps.GpsHacks;

public final class NmeaListenerImpl implements android.location.GpsStatus.NmeaListener,
        android.location.GpsStatus.Listener {

    private final static String logname = NmeaListenerImpl.class.getSimpleName();
    private static boolean nmeaListener_registered = false;
    private static NmeaListenerImpl nmeaListener = null;

    private static LocationListener locationListener = null;

    private static LocationManager getLocationManager() {
        return (LocationManager) Application.anApplication
                .getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * NOTE: This means GPS provider is not allowed by the OS to deliver locations. WE DO NOT
     * CONSIDER THE USER POSITION PREFERENCE.
     */
    public static boolean isGpsDenied() {
        DebugLogger.D5(logname, "p_gps_enabled = " + p_gps_enabled());
        // Denied when NMEA is disabled in Config or the GPS provider is off; e.g. location_nmea
        // true with the provider off gives true.
        boolean ret = !(Config.location_nmea && p_gps_enabled());
        DebugLogger.D5(logname, "isGpsDenied: " + (ret ? "true" : "false"));
        return ret;
    }

    /**
     * Returns true if NMEA is not used or we already registered our listeners.
     */
    public static boolean isListening() {
        // Also true when nothing is registered but NMEA is disabled in Config.
        return !Config.location_nmea || nmeaListener_registered;
    }

    static boolean p_gps_enabled() {
        boolean value = false;
        // With NMEA disabled the LocationManager is not queried; a query that fails is logged and
        // counts as disabled.
        if (Config.location_nmea)
            try {
                value = getLocationManager()
                        .isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
            } catch (Exception x) {
                DebugLogger.D1(logname, "p_gps_enabled: ", x);
            }
        return value;
    }

    public static void setNmeaListener(final boolean gpslistenerwanted) {
        DebugLogger.D4(logname, "setNmeaListener: " + gpslistenerwanted);
        if (Config.location_nmea) {
            // Registration runs on ServerRunner's handler thread, not the caller's; nothing
            // happens when NMEA is disabled in Config.
            ServerRunner.runOnHandlerThread(new Runnable() {
                public void run() {
                    setNmeaListenerBody(gpslistenerwanted);
                }
            });
        }
    }

    public static void setNmeaListenerBody(boolean listenerWanted) {
        LocationManager lm = getLocationManager();
        // denied only feeds the final log; the registration below does not check whether the
        // provider is enabled.
        boolean denied = isGpsDenied() || !listenerWanted;

        if (listenerWanted) {
            try {

                if (Config.location_nmea && nmeaListener_registered == false) {

                    // Created once and reused, so a later removal passes the same objects that
                    // were added.
                    if (nmeaListener == null) {
                        nmeaListener = new NmeaListenerImpl();

                        locationListener = new LocationListener() {
                            @Override
                            public void onLocationChanged(Location location) {
                                ResumeHandler.INSTANCE.onLocationChanged(location);
                            }

                            @Override
                            public void onProviderDisabled(String provider) {}

                            @Override
                            public void onProviderEnabled(String provider) {}

                            @Override
                            public void onStatusChanged(String provider, int status, Bundle extras) {}
                        };
                    }

                    DebugLogger.D5(logname, "NmeaListener: on");
                    // Skips the GPS location request when LocationListenerImpl already receives
                    // fixes; zero time and zero distance ask for every fix.
                    if(!LocationListenerImpl.isListening()) {
                        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                    }
                    boolean listenRes1 = lm.addGpsStatusListener(nmeaListener);
                    boolean listenRes2 = lm.addNmeaListener(nmeaListener);
                    // Counts as registered only if both adds succeed; otherwise the next call that
                    // wants a listener tries to add again.
                    nmeaListener_registered = listenRes1 && listenRes2;

                }
            } catch (Exception x) {
                // Any exception is logged and swallowed, and the flag keeps its previous value.
                DebugLogger.D4(logname, "setNmeaListener: " + x.getMessage());

            }
        } else {
            if (nmeaListener_registered) {
                DebugLogger.D5(logname, "NmeaListener: remove");
                // The flag is cleared before the removals; removeUpdates is called even if
                // requestLocationUpdates was skipped.
                nmeaListener_registered = false;
                lm.removeNmeaListener(nmeaListener);
                lm.removeGpsStatusListener(nmeaListener);

                lm.removeUpdates(locationListener);
            }
        }

        if (denied) {
            // isGpsDenied is evaluated again here, so the logged value reflects the provider state
            // at log time.
            DebugLogger.D5(logname, "GPS (NMEA) is not enabled " + "(" + "provider denied: "
                            + isGpsDenied() + " UI denied: " + !listenerWanted + ")"
            );
        } else
            DebugLogger.D5(logname, "GPS (NMEA) is enabled");

    }

    public void onGpsStatusChanged(int event) {
        // Only start and stop events are handled; first-fix and satellite-status events are
        // ignored.
        switch (event) {
            case GpsStatus.GPS_EVENT_STARTED:
                ServerRunner.wantGpsStatus(ServerRunner.GPS_ENABLED);
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                ServerRunner.wantGpsStatus(ServerRunner.GPS_DENIED);
                break;
        }
    }

    public void onNmeaReceived(long timestamp, String nmea) {
        DebugLogger.D5(logname, "NMEA: " + nmea);
        if (Config.accuracy_workaround) {
            // Gets the raw sentence before forwarding; the same string then goes to ServerRunner.
            GpsHacks.ovrAccuracyNmea(nmea);
        }
        ServerRunner.onNmeaReceived(timestamp, nmea);
    }
}
