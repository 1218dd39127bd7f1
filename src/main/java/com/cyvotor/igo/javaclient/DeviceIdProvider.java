/*
 * Collects device identifiers (the Android ID, the telephony device ID or IMEI, a device ID from
 * the activity, and SD card CIDs) and exposes each one as a functor registered with AndroidGo.
 * Each public getter computes its value once and caches it in deviceIDs. Every later call goes
 * through getID, which reads the cached value and logs it. The lookups that need an activity take
 * it from Application.getIgoActivity() and cope with it being null. One shared instance comes from
 * the synchronized getInstance.
 */
package com.cyvotor.igo.javaclient;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.functors.IFunctorCollection;
import com.cyvotor.igo.javaclient.sdcard.Mount;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class DeviceIdProvider implements IFunctorCollection
{
	private static final String logname = "DeviceIdProvider";

	/**
	 * The cache is keyed by "androidid", "cid", "deviceid", "imei" and "sdid". The getters test
	 * containsKey, so a stored null also counts as looked up and is never retried.
	 */
	private Map<String, String> deviceIDs = new HashMap<String, String>();

	/**
	 * Compared against the upper-cased Android ID, so a match in any letter case is reported as
	 * missing.
	 */
	private static final String NOT_UNIQUE_22_AID = "9774D56D682E549C";

	private static DeviceIdProvider instance;

	private static void showToast(final IgoActivity activity)
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(
						activity,
						R.string.querying_device_id,
						Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Takes characters 0-1 and 18-25 of the CID, giving 10 characters for any input of 26 or more
	 * characters. Null or shorter input gives null.
	 */
	private String CID2SDId(final String cid)
	{
		// The SDID is built from the CID:
		// Sub-String starting at position 0 size 2
		// Sub-String starting at position 18 size 8
		if (cid == null || cid.length() < 26)
		{
			return null;
		}

		return cid.substring(0, 2) + cid.substring(18, 26);
	}

	private String getAndroidIdInternal(IgoActivity activity)
	{
		// With no activity, the application's resolver is used, so the Android ID is still
		// available.
		ContentResolver resolver = (activity != null)
				? activity.getContentResolver()
				: Application.anApplication.getContentResolver();

		String aid = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);

		// a known non-unique android id is treated as missing
		if (aid != null && NOT_UNIQUE_22_AID.equals(aid.toUpperCase(Locale.US)))
		{
			aid = null;
		}

		return aid;
	}

	private String getDeviceIdInternal(IgoActivity activity)
	{
		String uniqueID = null;
		if (activity != null)
		{
			uniqueID = activity.getDeviceId_2();
		}

		return uniqueID;
	}

	private String getID(String key)
	{
		String value = deviceIDs.get(key);

		DebugLogger.D3(logname, key + " - " + value);

		return value;
	}


	private String getImeiInternal(IgoActivity activity)
	{
		TelephonyManager tm =
				(TelephonyManager)Application.anApplication.getSystemService(Context.TELEPHONY_SERVICE);

		// Gemini
		boolean useGemini = Config.getdeviceid_gemini;
		// Each attempt that returns null sleeps one second, so the default of 5 attempts can block
		// the caller for about five seconds.
		int maxRetries = Config.getInt("android", "getdeviceid_trycount", 5);

		boolean retry = true;

		String tempDeviceID = null;

		// retry until we get a valid Device ID or until we run out of retries
		boolean toastDisplayed = false;
		int retryCount = 0;

		Method geminiMethod = null;
		if (useGemini)
		{
			try
			{
				// look up getDeviceIdGemini through reflection; it is not available on every device
				geminiMethod = tm.getClass().getMethod("getDeviceIdGemini", Integer.TYPE);
			}
			catch (NoSuchMethodException ex)
			{
				DebugLogger.D1(logname, "no getDeviceIdGemini method", ex);
			}
		}

		// The loop ends on the first non-null ID, after maxRetries attempts, on an interrupt, or
		// on an exception from plain getDeviceId.
		for (retryCount = 0; retry && retryCount < maxRetries; ++retryCount)
		{
			// If the Gemini method lookup failed, this falls back to plain getDeviceId even when
			// Gemini is configured.
			if (useGemini && geminiMethod != null)
			{
				// Gemini
				try
				{
					// Use SIM slot 0 (ie. getDeviceIdGemini(0))
					tempDeviceID = (String)geminiMethod.invoke(tm, Integer.valueOf(0));

					DebugLogger.D5(logname,
									"getDeviceIdGemini(0) = " +
											(tempDeviceID == null ? "null" : tempDeviceID));

				}
				catch (Exception ex)
				{
					DebugLogger.D1(logname, "getDeviceIdGemini() invoke exception", ex);
					tempDeviceID = null;
				}
			}
			else
			{
				try
				{
					tempDeviceID = tm.getDeviceId();
				}
				catch (Exception ex)
				{
					DebugLogger.D1(logname,
							"getDeviceId() raised exception, returning with null", ex);

					tempDeviceID = null;
					// Unlike a failed Gemini invoke, which is retried, an exception here ends all
					// attempts at once.
					break;
				}
			}

			if (tempDeviceID == null)
			{
				DebugLogger.D2(logname, "do_startengine: Retrying getDeviceId");

				// The toast is shown at most once per lookup, and only when an activity can show
				// it.
				if (!toastDisplayed && activity != null)
				{
					showToast(activity);
					toastDisplayed = true;
				}

				// attempt to recover
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException ex)
				{
					break;    // give up retrying...
				}
			}
			else
			{
				retry = false;
			}
		}

		/* A device ID starting with "0000000" is treated as invalid */
		if (tempDeviceID != null && tempDeviceID.startsWith("0000000"))
		{
			tempDeviceID = null;
		}

		return tempDeviceID;
	}

	public static synchronized DeviceIdProvider getInstance()
	{
		if (instance == null)
		{
			instance = new DeviceIdProvider();
		}

		return instance;
	}

	/**
	 * Joins the card CIDs with commas. With includeIds, each CID is followed by its derived ID
	 * where one exists, e.g. two long CIDs give "cid1,sd1,cid2,sd2". No cards gives null rather
	 * than an empty string.
	 */
	private String getSDIDInternal(final boolean includeIds)
	{
		// this comes back as the CIDs of the cards, not the SDIDs
		final Set<String> ids = Mount.getCIDs(true);
		final StringBuilder sb = new StringBuilder();
		boolean first = true;

		for (final String id : ids)
		{
			if (first)
			{
				first = false;
			}
			else
			{
				sb.append(",");
			}

			sb.append(id);

			if (includeIds)
			{
				final String sdId = CID2SDId(id);

				if (sdId != null)
				{
					sb.append(",");
					sb.append(sdId);
				}
			}
		}

		final String result = sb.toString();

		return (result.length() == 0 ? null : result);
	}

	/**
	 * The third argument names a getter of this class as a string, so it must match the public
	 * getters below.
	 */
	@Override
	public void registerFunctors()
	{
		DebugLogger.D3(logname, "register");

		final AndroidGo ag = AndroidGo.getInstance();

		ag.registerFunctor("android.get_imei", this, "getImei");
		ag.registerFunctor("android.get_sdid", this, "getSDID");
		ag.registerFunctor("android.get_cid", this, "getCID");
		ag.registerFunctor("android.get_androidid", this, "getAndroidId");
		ag.registerFunctor("android.get_deviceid", this, "getDeviceId");
	}

	public String getAndroidId()
	{
		if (deviceIDs.containsKey("androidid") == false)
		{
			deviceIDs.put("androidid", getAndroidIdInternal(Application.getIgoActivity()));
		}

		return getID("androidid");
	}

	public String getCID()
	{
		if (deviceIDs.containsKey("cid") == false)
		{
			deviceIDs.put("cid", getSDIDInternal(false));
		}

		return getID("cid");
	}

	/**
	 * Null when no activity is present, and that null stays cached.
	 */
	public String getDeviceId()
	{
		if (deviceIDs.containsKey("deviceid") == false)
		{
			deviceIDs.put("deviceid", getDeviceIdInternal(Application.getIgoActivity()));
		}

		return getID("deviceid");
	}

	public String getImei()
	{
		if (deviceIDs.containsKey("imei") == false)
		{
			deviceIDs.put("imei", getImeiInternal(Application.getIgoActivity()));
		}

		return getID("imei");
	}

	public String getSDID()
	{
		if (deviceIDs.containsKey("sdid") == false)
		{
			deviceIDs.put("sdid", getSDIDInternal(true));
		}

		return getID("sdid");
	}
}
