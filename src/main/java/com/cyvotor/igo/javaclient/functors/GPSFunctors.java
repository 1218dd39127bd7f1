/*
 * Answers location queries for the native side. It reports whether GPS is usable, based on the
 * denied flags of the location and NMEA listeners, and it can open the system location settings
 * screen. registerFunctors must run before either is reachable by its key.
 */
package com.cyvotor.igo.javaclient.functors;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.LocationListenerImpl;
import com.cyvotor.igo.javaclient.NmeaListenerImpl;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

public class GPSFunctors implements IFunctorCollection {
	static final String logname = "GPSFunctors"; 
	private LocationManager mLocationMngr = null;
	private LocationManager getLocationManager()
	{
		// Fetched once from the application context and then cached in the field.
		if (mLocationMngr == null)
			mLocationMngr = (LocationManager)Application.anApplication.getSystemService(Context.LOCATION_SERVICE);
		return mLocationMngr;
	}
	
	public GPSFunctors(final Context ctx)
	{
	}
	@Override
	public void registerFunctors() {
		AndroidGo androidgo = AndroidGo.getInstance(); 
		androidgo.registerFunctor("android.gps.is_gps_enabled", this, "isGpsProviderEnabled");
		androidgo.registerFunctor("android.gps.open_location_settings_dialog", this, "openLocationSettingsDialog");
	}
	
	public boolean isGpsProviderEnabled()
	{
		// Reports enabled unless both listeners report denied, so one denied and one not still
		// yields true.
		boolean isDenied = LocationListenerImpl.isGpsDenied() && NmeaListenerImpl.isGpsDenied();
		boolean res = !isDenied;
		DebugLogger.D2(logname, String.format("isGpsProviderEnabled = %b", res));
		return res;
	}

	public void openLocationSettingsDialog()
	{
		Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		Application.getIgoActivity().startActivity(intent);
	}
}
