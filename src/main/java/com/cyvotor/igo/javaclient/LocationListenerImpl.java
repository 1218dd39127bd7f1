/*
 * Connects the Android location service to the app. Static methods register or remove GPS and
 * network listeners, or replace them with playback of a recorded log file, and each instance
 * forwards fixes and provider events to the rest of the app. setLocationListener hands the work to
 * ServerRunner's handler thread. There setLocationListenerBody reads Config, may wrap listeners in
 * a LocationListenerExtender to record fixes to a timestamped file, and sets the static registered
 * flags that isListening reads. The static listener, status listener and player objects are
 * created once and reused across calls, until stopGpsLogPlayer discards the player.
 */
package com.cyvotor.igo.javaclient;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.cyvotor.igo.javaclient.gps.GpsHacks;
import com.cyvotor.igo.javaclient.utils.gps.LocationListenerExtender;
import com.cyvotor.igo.javaclient.utils.gps.LocationListenerLogPlayer;
import com.cyvotor.igo.javaclient.utils.gps.LocationListenerLogWriter;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Each instance holds only a name used as a log prefix; all registration state is static and
 * shared.
 */
public final class LocationListenerImpl implements LocationListener {
	private static final String logname = "LocationListenerImpl";
	private final String name;
	/**
	 * Created on the first registration and kept afterwards, so removeUpdates later receives the
	 * same object, including any recording wrapper.
	 */
	private static LocationListener gpsListener = null;
	private static LocationListener netListener = null;
	private static GpsStatus.Listener statusListener = null;
	private static LocationListenerLogPlayer gpsLogPlayer = null;
	/**
	 * Set only after requestLocationUpdates returns, so a failed request leaves it false and a
	 * later call retries; on the disable path it is cleared before removeUpdates.
	 */
	private static boolean gpsListener_registered = false;
	private static boolean netListener_registered = false;

	public LocationListenerImpl(String name) {
		this.name = name;
	}

	private static LocationManager getLocationManager() {
		return (LocationManager) Application.anApplication.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Returns true only when GPS is off in Config or its provider is disabled and no playback log
	 * is usable; a present log with logging on counts as not denied even with GPS off.
	 */
	static public boolean isGpsDenied() {
		boolean denied = false;
		DebugLogger.D5(logname, "p_gps_enabled = " + p_gps_enabled() + ";" + "  p_net_enabled = " + p_net_enabled());
		if (!Config.location_gps || !p_gps_enabled()) {
			String gpslogfilename = Config.getString("gps", "location_log_filename", "LocationManager");
			File playLogFile = new File(Config.sdcardDir + gpslogfilename + ".log");
			boolean playback = Config.location_log && playLogFile.exists();
			if (playback) {
				DebugLogger.D5(logname, "isGpsDenied: playing back " + playLogFile.getPath());
			} else {
				DebugLogger.D5(logname, "isGpsDenied: true");
				denied = true;
			}
		} else
			DebugLogger.D5(logname, "isGpsDenied: false");
		return denied;
	}

	/**
	 * False only when a provider enabled in Config has no registered listener; e.g. location_net
	 * true with netListener_registered false gives false, and with both providers off in Config
	 * the result is always true.
	 */
	static public boolean isListening() {
		return (!(Config.location_net && !netListener_registered)) && (!(Config.location_gps && !gpsListener_registered));
	}

	/**
	 * Returns false without querying the system when GPS is off in Config; any exception from
	 * LocationManager is logged and also yields false.
	 */
	static boolean p_gps_enabled() {
		boolean ret = false;
		if (Config.location_gps) {
			try {
				ret = getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER);
			} catch (Exception ex) {
				DebugLogger.D1(logname, "p_gps_enabled: ", ex);
			}
		}
		return ret;
	}

	static boolean p_net_enabled() {
		boolean ret = false;
		if (Config.location_net) {
			try {
				ret = getLocationManager().isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			} catch (Exception ex) {
				DebugLogger.D1(logname, "p_net_enabled: ", ex);
			}
		}
		return ret;
	}

	/**
	 * Does nothing when both providers are off in Config; otherwise the body runs later on the
	 * handler thread, so the new state is not in place when this returns.
	 */
	public static void setLocationListener(final boolean gpslistenerwanted) {
		DebugLogger.D4(logname, "setLocationListener: " + gpslistenerwanted);
		if (Config.location_gps || Config.location_net) {
			ServerRunner.runOnHandlerThread(new Runnable() {
				@Override
				public void run() {
					setLocationListenerBody(gpslistenerwanted);
				}
			});
		}
	}

	public static void setLocationListenerBody(boolean gpslistenerwanted) {
		final String extendFileTpl = "-";
		final String extendFileType = ".log";
		final LocationManager locationManager = getLocationManager();

		// Denial only blocks recording and feeds the final log line; the real providers below are
		// still registered whenever Config enables them.
		final boolean gpslistenerdenied = isGpsDenied() || !gpslistenerwanted;
		if (gpslistenerwanted) {
			final String gpslogfilename = Config.getString("gps", "location_log_filename", "LocationManager");
			final File playLogFile = new File(Config.sdcardDir + gpslogfilename + ".log");
			final boolean playback = Config.location_log && playLogFile.exists();
			// Recording needs logging on, no playback file and GPS not denied, so playback and
			// recording never both hold.
			final boolean record = Config.location_log && !playLogFile.exists() && !gpslistenerdenied;
			if (!Config.location_log)
				DebugLogger.D4(logname, "GPS logging disabled");

			try {
				if (playback) {
					// Play back the recorded log instead of registering real providers
					DebugLogger.D3(logname, "GPS log playback started");

					// The player is built once; later calls resume it with enable(true) rather
					// than recreating it.
					if (gpsLogPlayer == null) {
						gpsLogPlayer =
								new LocationListenerLogPlayer(
										new LocationListenerImpl("PLAYBACK_PROVIDER"),
										playLogFile,
										Config.getBool("gps", "location_log_repeat", true));
					} else {
						DebugLogger.D4(logname, "PLAYBACK_PROVIDER: enabled");
						gpsLogPlayer.enable(true);
					}
				} else {
					LocationListenerLogWriter logWriter;
					if (record) {
						DebugLogger.D3(logname, "GPS log recording started");

						Calendar c = Calendar.getInstance();
						SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmss");
						// The recording name is the configured base (default LocationManager), a
						// dash, a twelve-digit yyMMddHHmmss stamp and .log, so each recording
						// session writes a new file.
						final String extFile = gpslogfilename + extendFileTpl + formatter.format(c.getTime()) + extendFileType;
						final File recLogFile = new File(Config.sdcardDir + extFile);
						try {
							recLogFile.createNewFile();
							logWriter = new LocationListenerLogWriter(recLogFile);
						} catch (IOException e) {
							logWriter = null;
							DebugLogger.D3(logname, "Location logfile creation error:" + e.toString());
						}
					} else
						logWriter = null;
					if (Config.location_gps && !gpsListener_registered) {
						// Wrapping for recording happens only when the listener is first built, so
						// the call that creates it decides whether its fixes are recorded.
						if (gpsListener == null) {
							gpsListener = new LocationListenerImpl("GPS_PROVIDER");
							statusListener = new GpsStatus.Listener() {
								@Override
								public void onGpsStatusChanged(int event) {
									switch (event) {
										case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
											final GpsStatus gpsStatus = getLocationManager().getGpsStatus(null);
											final Iterable<GpsSatellite> sats = gpsStatus.getSatellites();
											// The satellites are walked twice: once to count them
											// for sizing the array, once to fill SAT_DATA_COUNT
											// slots per satellite at the Application.SAT_*
											// offsets.
											int size = 0;
											for (GpsSatellite v : sats) {
												++size;
											}
											// 5 values per satellite: prn, used in fix, snr, azimuth, elevation
											int[] array = new int[size * Application.SAT_DATA_COUNT];
											int j = 0;
											for (GpsSatellite v : sats) {
												array[j + Application.SAT_PRN] = v.getPrn();
												array[j + Application.SAT_USED] = v.usedInFix() ? 1 : 0;
												// Adding .5 before the cast rounds non-negative
												// values to the nearest integer, e.g. an SNR of 23.6
												// becomes 24.1 and then 24.
												array[j + Application.SAT_SNR] = (int) (v.getSnr() + .5);
												array[j + Application.SAT_AZIMUTH] = (int) (v.getAzimuth() + .5);
												array[j + Application.SAT_ELEVATION] = (int) (v.getElevation() + .5);
												j += Application.SAT_DATA_COUNT;
											}
											Application.setSatellites(array);
											if (Config.accuracy_workaround)
												GpsHacks.guessAccuracy(sats);
											break;
									}
								}
							};
							if (record)
								gpsListener = new LocationListenerExtender(gpsListener, logWriter);
						}

						DebugLogger.D5(logname, "setLocationListener: GPS_PROVIDER on");

						// A minimum distance of 0 means update frequency is limited only by
						// Config.getGpsMinTime.
						locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, Config.getGpsMinTime, 0, gpsListener);
						locationManager.addGpsStatusListener(statusListener);
						gpsListener_registered = true;
						// With use_last_known_position set, the cached fix is pushed through the
						// listener at once, so it also passes through the recording wrapper when
						// there is one.
						if (Config.getBool("gps", "use_last_known_position", false)) {
							Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
							if (loc != null)
								gpsListener.onLocationChanged(loc);
						}
					}
					if (Config.location_net && !netListener_registered) {
						if (netListener == null) {
							netListener = new LocationListenerImpl("NETWORK_PROVIDER");
							if (record)
								netListener = new LocationListenerExtender(netListener, logWriter);
						}
						DebugLogger.D5(logname, "setLocationListener: NETWORK_PROVIDER on");

						locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, Config.getGpsMinTime, 0, netListener);
						netListener_registered = true;
						if (Config.getBool("gps", "use_last_known_position", false)) {
							Location loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
							if (loc != null)
								netListener.onLocationChanged(loc);
						}
					}
				}
			} catch (Exception ex) {
				// Any exception is only logged and earlier steps stay in place, e.g. GPS can
				// remain registered while the network request failed.
				DebugLogger.D4(logname, "setLocationListener: " + ex.getMessage());
			}
		} else {
			// The player is paused, not discarded, so a later call wanting GPS resumes it;
			// stopGpsLogPlayer is what releases it.
			if (gpsLogPlayer != null) {
				DebugLogger.D4(logname, "PLAYBACK_PROVIDER: disabled");

				gpsLogPlayer.enable(false);
			}

			if (netListener_registered) {
				DebugLogger.D5(logname, "NETWORK_PROVIDER: remove");
				netListener_registered = false;
				locationManager.removeUpdates(netListener);
			}
			if (gpsListener_registered) {
				DebugLogger.D5(logname, "GPS_PROVIDER: remove");
				gpsListener_registered = false;
				// The status listener was added under the same flag as GPS updates, so it is
				// removed together with them.
				locationManager.removeGpsStatusListener(statusListener);
				locationManager.removeUpdates(gpsListener);
			}
		}
		// isGpsDenied is evaluated again here, so the logged provider state can differ from the
		// one used above.
		if (gpslistenerdenied)
			DebugLogger.D5(logname, "GPS is not enabled (provider denied: "
					+ isGpsDenied() + " UI denied: "
					+ (gpslistenerwanted ? "false" : "true") + ")");
		else
			DebugLogger.D5(logname, "GPS is enabled");
	}

	/**
	 * Stops playback and drops the reference so the next playback request builds a fresh player
	 * from the log file.
	 */
	public static void stopGpsLogPlayer() {
		if (gpsLogPlayer != null) {
			gpsLogPlayer.StopPlayer();
			gpsLogPlayer = null;
		}
	}

	/**
	 * Every fix, real or played back, goes to ServerRunner and then to ResumeHandler; the date is
	 * formatted only when location logging is on.
	 */
	@Override
	public void onLocationChanged(Location location) {
		if (Config.location_log) {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			String strDate = formatter.format(new Date(location.getTime()));
			DebugLogger.D5(logname, name + ":onLocationChanged " + strDate + " : " + location);
		}
		ServerRunner.onLocationChanged(location);
		ResumeHandler.INSTANCE.onLocationChanged(location);
	}

	@Override
	public void onProviderDisabled(String provider) {
		DebugLogger.D4(logname, name + ":"
				+ provider + " provider disabled");
		// Only GPS provider changes update the app's GPS status; network provider events are just
		// logged.
		if (provider.equals(LocationManager.GPS_PROVIDER))
			ServerRunner.wantGpsStatus(ServerRunner.GPS_DENIED);
	}

	@Override
	public void onProviderEnabled(String provider) {
		DebugLogger.D4(logname, name + ":"
				+ provider + " provider enabled");
		if (provider.equals(LocationManager.GPS_PROVIDER))
			ServerRunner.wantGpsStatus(ServerRunner.GPS_ENABLED);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		if (Config.location_log)
			DebugLogger.D5(logname, name + ":"
					+ provider + " status changed:"
					+ status + " extras: " + extras);
		// OUT_OF_SERVICE and every status other than AVAILABLE, such as TEMPORARILY_UNAVAILABLE,
		// clear the satellite list; AVAILABLE leaves it as is.
		if (provider.equals(LocationManager.GPS_PROVIDER)) {
			switch (status) {
				case LocationProvider.OUT_OF_SERVICE:
					Application.clearSatellites();
					ServerRunner.wantGpsStatus(ServerRunner.GPS_DISCONNECTED);
					break;
				case LocationProvider.AVAILABLE:
					ServerRunner.wantGpsStatus(ServerRunner.GPS_CONNECTED);
					break;
				default:
					Application.clearSatellites();
					ServerRunner.wantGpsStatus(ServerRunner.GPS_LOST);
			}
		}
	}
}
