package com.cyvotor.igo.javaclient;

import com.flurry.android.FlurryAgent;

public class Flurry
{
	private static final String logname = "Flurry";

	/**
	 * Initializes the flurry service.
	 *
	 * @param app The application calling the flurry service.
	 */
	public static void InitFlurry(final Application app)
	{
		// Throwable is caught so that a missing or failing analytics library does not stop the
		// app.
		try
		{
			FlurryAgent.setLogEnabled(false);
			FlurryAgent.init(app, "YOUR_FLURRY_API_KEY");

			DebugLogger.D3(logname, "Flurry started.");
		}
		catch (final Throwable ex)
		{
			DebugLogger.D3(logname, "Flurry not available: " + ex.getMessage());
		}
	}
}
