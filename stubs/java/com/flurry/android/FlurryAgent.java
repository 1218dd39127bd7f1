package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Flurry analytics agent, which cannot be had here: it keeps what the app set
 * and sends nothing.
 */
public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	private static boolean sLogEnabled = true;

	public static void setLogEnabled(boolean enabled) {
		sLogEnabled = enabled;
	}

	public static void init(Context context, String apiKey) {
		if (sLogEnabled) {
			Log.i(TAG, "analytics session of " + context.getPackageName() + " (no data is sent)");
		}
	}
}
