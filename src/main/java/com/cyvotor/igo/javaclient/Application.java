/*
 * Application subclass that works as a process-wide hub. Static accessors hand out lazily created
 * shared objects (HTTP utilities, TTS speaker, audio manager, sensors, recognizer), created under
 * the shared shortLock. Static fields carry the current activity, map view, satellites and boot
 * time between threads. Native code reaches instance methods by the names registered with
 * AndroidGo in registerApplicationFunctors, and surface size changes are forwarded back to it once
 * it reports its GUI surface. Activity commands issued before an IgoActivity exists are queued and
 * replayed on its UI thread when setIgoActivity receives one. registerInterfaces blocks until
 * setMainService supplies the service, and unregisterInterfaces tears down what was registered.
 */
package com.cyvotor.igo.javaclient;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Geocoder;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.view.WindowManager;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.OutArgs;
import com.cyvotor.igo.javaclient.ebp.AndroidMutingDevice;
import com.cyvotor.igo.javaclient.ebp.AudioFocusMutingDevice;
import com.cyvotor.igo.javaclient.ebp.EmptyMutingDevice;
import com.cyvotor.igo.javaclient.ebp.IMutingDevice;
import com.cyvotor.igo.javaclient.functors.IFunctorCollection;
import com.cyvotor.igo.javaclient.observer.IObserver;
import com.cyvotor.igo.javaclient.observer.OSDateFormatChangeObserver;
import com.cyvotor.igo.javaclient.observer.OSTimeFormatChangeObserver;
import com.cyvotor.igo.javaclient.receiver.BringToFrontReceiver;
import com.cyvotor.igo.javaclient.receiver.IReceiver;
import com.cyvotor.igo.javaclient.tts.TTSSpeaker;
import com.cyvotor.igo.javaclient.tts.TTSSpeakerFactory;
import com.cyvotor.igo.javaclient.utils.AntHttpUtility;
import com.cyvotor.igo.javaclient.utils.HttpUtility;
import com.cyvotor.igo.javaclient.utils.NotificationCreator;
import com.cyvotor.igo.javaclient.utils.SensorUtility;
import com.cyvotor.igo.javaclient.utils.StreamUtility;
import com.cyvotor.igo.javaclient.view.IMapView;
import com.cyvotor.synctool.IgoKillerAndLauncher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The constructor publishes the instance in anApplication, which every static helper that needs a
 * Context dereferences, so those helpers depend on the object having been constructed first.
 */
public final class Application extends android.app.Application {
	/**
	 * Ids given to NotificationManager; showSDNotification posts and cancels the missing card
	 * notice under NOTIFY_ID_MISSING_SDCARD.
	 */
	public static final int NOTIFY_ID_MISSING_SDCARD        = 1;
	public static final int NOTIFY_ID_RUNNING_IN_BACKGROUND = 2;
	public static final int APPICON_ID = R.drawable.appicon;
	public static final int STATUS_BAR_ICON_ID = R.drawable.sbicon;

	private static final String logname = "Application";
	/**
	 * Assigned only in the constructor; static methods use it as their Context and to reach
	 * instance state such as the muting device.
	 */
	public static Application anApplication = null;
	/**
	 * Set by exit(): true means the server was stopped there, false means it was only suspended.
	 */
	public static boolean exitOnDestroy = false;

	/**
	 * Assigned in onCreate from getSoundInstance; getSoundStream reads the stream type through
	 * this field, so it needs onCreate to have run.
	 */
	private static Sound soundPlayer;

	/**
	 * Mirrors whether the missing SD card notification is posted; showSDNotification updates it
	 * after posting or cancelling, and setSDNotificationCleared can reset it.
	 */
	private static boolean hasPendingSDNotification = false;
	/**
	 * Guards the static singletons and fields below for short sections only. Getters copy out
	 * under it, and the drop and stop methods close objects after releasing it. new String makes a
	 * private object, so code locking the same literal text elsewhere cannot contend with it.
	 */
	private static final String shortLock = new String("shortLock: please DO NOT call any locking stuff under this lock!");
	private static IgoActivity theIgoActivity = null;
	private static MainService theMainService = null;
	/**
	 * Monitor on which registerInterfaces waits and setMainService notifies once theMainService is
	 * set.
	 */
	private static final String mainServiceLock = new String("mainServiceLock");
	private static IMapView theMapView = null;
	private static TTSSpeaker mTtsSpeaker = null;
	private static AudioManager mAudioManager = null;
	private static ASRRecognizer mAsrRecognizer = null;
	private static HttpUtility httpUtility = null;
	private static AntHttpUtility antHttpUtility = null;
	private static InsertSDCard theInsertSDCard = null;
	/**
	 * -1 until setBootTime stores a value.
	 */
	private static long bootTime = -1;
	private static SensorUtility theSensorUtility = null;
	/**
	 * elapsedRealtime when media scanning started, 0 when no scan is running; waitMediaScanning
	 * derives its wait from it.
	 */
	private static long mediascanning_timestamp = 0;
	/**
	 * Monitor on which waitMediaScanning waits and setMediaScanning(false) wakes every waiter.
	 */
	private static final String mediascanning_event = new String("MEDIA_SCANNER_FINISHED");
	private static Geocoder theGeocoder = null;
	/**
	 * Locale string stored by saveCurrentLocale; while null, localeHasBeenChanged returns false.
	 */
	private static String savedOSLocale = null;
	/**
	 * null means not yet loaded: locale2LanguageKey loads both lists on its first call, and reInit
	 * sets this back to null so they are loaded again.
	 */
	private static String oslangcodes_ini_builtin = null;
	private static String oslangcodes_ini_content = "";
	/**
	 * Replaced as a whole under shortLock by setSatellites and clearSatellites, while
	 * getSatellites hands out a copy; getSatellites needs one of the setters to have run first,
	 * because it reads the length of this array.
	 */
	private static int[] satellites = null;
	/**
	 * When false, locale2LanguageKey and the gdb branch of onCreate call NNG.reInit before going
	 * on; volatile so a value written on one thread is seen on others.
	 */
	public static volatile boolean NNG_FullyLoaded = false;
	public static volatile boolean NNG_shouldMessageBoxOnRebuildDataDirFailure = true;
	public static volatile int[] bufferB_ARGB8888 = null;

	/**
	 * Created by setStartupTimeout; cancelStartupTimeout cancels and nulls it so the pending alert
	 * never shows.
	 */
	private Timer startupTimeoutTimer = null;
	/**
	 * Becomes true when native code calls onGuiSurfaceCreated; surface changes are forwarded to
	 * native code only while it is true, and unregisterInterfaces resets it.
	 */
	private boolean guiSurfaceCreated = false;
	private boolean surfacePresent = false;
	/**
	 * Seeded from the display by resetScreenSizes, then updated by surfaceSizeChanged; read by
	 * getScreenSizes and getSurfaceSize.
	 */
	private int lastSurfaceWidth;
	private int lastSurfaceHeight;
	/**
	 * Lock for the surface flags and sizes; it is held during the synchronous native calls, so two
	 * surface callbacks cannot interleave their notifications.
	 */
	private String surfaceSizeTransferLockObj = "surfaceSizeTransferLockObj";

	/**
	 * Work that needs an IgoActivity; runActivityCommand runs it on that activity's UI thread, or
	 * queues it until setIgoActivity provides one.
	 */
	interface IActivityCommand {
		void run (IgoActivity activity);
	}
	/**
	 * Consecutive index constants 0 to 4, with SAT_DATA_COUNT equal to 5.
	 */
	public static final int SAT_PRN     =0;
	public static final int SAT_USED    =SAT_PRN+1;
	public static final int SAT_SNR     =SAT_PRN+2;
	public static final int SAT_AZIMUTH =SAT_PRN+3;
	public static final int SAT_ELEVATION  =SAT_PRN+4;
	public static final int SAT_DATA_COUNT =SAT_PRN+5; /** number of entries in SAT array */
	/**
	 * The code values 0 to 3 are what getDisplayMultitouchSupport returns.
	 */
	enum MultitouchSupport {
		None (0),   /**< no multitouch */
		Basic (1),    /**< multitouch detected, min/max point value is coordinate of minimal distance */
		Distinct (2), /**< distinct multitouch detected */
		JazzHand (3); /**< jazz hand - multitouch for each finger */
		public final int code;
		private MultitouchSupport ( int code ) { this.code = code; }
	}
	/**
	 * Result of getScreenSizes; in auto mode only the first size pair is filled and the second
	 * stays 0.
	 */
	public final class ScreenSizes {
		/**
		 *  This function has misleading name: device which leaves its orientation fixed would not rotate display contents.
		 *  If device allows for dynamic rotation this function will return false. 
		 */
		boolean mOrientationIsFixed;
		/**
		 * The first pair is the primary size; the second pair comes from the X2xY2 part of a
		 * screen_xy entry and is swapped to the front when the display is taller than wide.
		 */
		public int mSize_x  ;
		public int mSize_y  ;
		public int mSize_x2 ;
		public int mSize_y2 ;
		private ScreenSizes() {
		}
		public boolean isOrientationFixed() {
			return mOrientationIsFixed;
		}
	}
	/**
	 * Commands queued while no activity was set; touched only inside the synchronized
	 * runActivityCommand and runActivityCommands, which share this object's monitor.
	 */
	private List<IActivityCommand>mActivityCommands = new ArrayList<IActivityCommand>();
	/**
	 * Created on demand by getMutingDevice from config; setMutingDevice can replace it, and
	 * unregisterInterfaces closes and nulls it.
	 */
	protected IMutingDevice mMutingDevice = null;
	/**
	 * Every receiver and observer registered through registerReceiver or registerObserver, kept so
	 * the unregister methods can walk them; those methods leave the entries in place.
	 */
	private List<IReceiver> mReceivers = new ArrayList<IReceiver>();
	private List<IObserver> mContentObservers = new ArrayList<IObserver>();

	/**
	 * Publishes this instance before onCreate so static helpers can reach it as anApplication.
	 */
	public Application() {
		super();
		anApplication = this;
	}

	/**
	 * The D1 to D5 and DIGO methods all forward their arguments unchanged to DebugLogger.
	 */
	@Deprecated
	public static void D1( String aApplication, String s, Throwable e ) {
		DebugLogger.D1(aApplication, s, e);
	}

	@Deprecated
	/** Log routine with low verbosity to console */
	public static void D2(String aApplication, String aString) {
		DebugLogger.D2(aApplication, aString);
	}

	/** Log exception with D2 verbosity */
	public static void D2(String aApplication, String aString, Throwable aException) {
		DebugLogger.D2(aApplication, aString, aException);
	}

	/** Log routine with medium verbosity to console */
	public static void D3(String s, String s2) {
		DebugLogger.D3(s, s2);
	}

	/** Log routine for debug purposes, may not be clearly formatted */
	public static void D4(String s, String s2) {
		DebugLogger.D4(s, s2);
	}

	/** Log routine for debug purposes in production, must be formatted */
	public static void D5(String s, String s2) {
		DebugLogger.D5(s, s2);
	}

	public static void DIGO(String s) {
		DebugLogger.DIGO(s);
	}

	/** delegates to the current muting device */
	public static void Mute(int period, int duration, int freq) {
		anApplication.getMutingDevice().Mute(period, duration, freq);
	}

	/**
	 * The TTS_ methods forward to the speaker from getTTSSpeaker, which is created on first use;
	 * the Set and Test variants turn its boolean result into 1 or 0.
	 */
	public static void TTS_Create() {
		getTTSSpeaker().create();
	}

	public static void TTS_Destroy() {
		getTTSSpeaker().destroy();
	}

	public static void TTS_Say(int id, String id_string) {
		getTTSSpeaker().say(id, id_string);
	}

	public static int TTS_SetLanguageAndVoice(String locale, String voice_name) {
		return getTTSSpeaker().setLanguageAndVoice(locale, voice_name) ? 1 : 0;
	}

	public static void TTS_SetSampleRate(int samplerate) {
		getTTSSpeaker().setSampleRate(samplerate);
	}

	public static void TTS_SetSpeed(int speed) {
		getTTSSpeaker().setSpeed(speed);
	}

	public static void TTS_Stop() {
		getTTSSpeaker().stop();
	}

	public static int TTS_TestLanguageAndVoice(String locale, String voice_name) {
		return getTTSSpeaker().testLanguageAndVoice(locale, voice_name) ? 1 : 0;
	}

	/** delegates to the current muting device */
	public static void Unmute() {
		anApplication.getMutingDevice().Unmute();
	}

	/**
	 * The card counts as present if Config.sdcardDir is a directory or external storage reports
	 * MEDIA_MOUNTED; an exception from either test counts as absent. When present, the
	 * notification is cancelled and any InsertSDCard screen is finished and forgotten. When
	 * absent, the notification is posted only if showErrIfNone is set; otherwise an existing one
	 * is left as is. Synchronized on the class, like isThereSDNotification.
	 */
	public static synchronized boolean checkForSDCard(boolean showErrIfNone) {
		boolean res = false;
		try {
			res = StreamUtility.isDirectory(Config.sdcardDir) || Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		} catch (Exception ex) {
			D2(logname, "checkForSDCard: unwanted exception", ex);
		}
		if (!res) {
			D3(logname, "SD card missing: "+Config.sdcardDir);
			if (showErrIfNone)
				showSDNotification(true);
		} else {
			showSDNotification(false);

			if (getInsertSDCard() != null) {
				getInsertSDCard().finish();
				setInsertSDCard(null);
			}

		} //if (!res)

		return res;
	} //checkForSDCard

	/**
	 * Stores an empty array rather than null, so getSatellites keeps working and returns a
	 * zero-length copy; listeners are notified after the lock is released.
	 */
	public static void clearSatellites() {
		synchronized (shortLock) {
			Application.satellites = new int[0];
		}
		ServerRunner.onSatellitesChanged();
	}

	@Deprecated
	public static void closeLog() {
		DebugLogger.closeLog();
	}

	/**
	 * Sleeps only when Config.debug is set; an interrupt ends the sleep early and is swallowed.
	 */
	static public void debugSleep(int milliseconds) {
		if (Config.debug) {
			try {
				Thread.sleep(milliseconds);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Detaches the instance under shortLock and closes it outside the lock, so close never runs
	 * while the lock is held; the next getAntHttpUtility creates a fresh instance.
	 */
	public static void dropAntHttpUtility() {
		AntHttpUtility util;
		synchronized (shortLock) {
			util = antHttpUtility;
			antHttpUtility = null;
		}
		if (util != null)
			util.close();
	}

	/**
	 * Same detach-then-close pattern as dropAntHttpUtility, for the plain HTTP utility.
	 */
	public static void dropHttpUtility() {
		HttpUtility util;
		synchronized (shortLock) {
			util = httpUtility;
			httpUtility = null;
		}
		if (util != null)
			util.close();
	}

	/**
	 * With forked true, the same drop runs on a new thread named dropServices and this call
	 * returns at once. With false, both HTTP utilities are closed on the caller's thread.
	 */
	public static void dropServices(boolean forked) {
		if (forked) {
			D5(logname, "dropServices: request queued");
			new Thread(
					new Runnable() {
						@Override
						public void run() {
							dropServices(false);
						}
					},
					"dropServices")
					.start();
		} else {
			D5(logname, "dropServices: dropHttpUtility");
			dropHttpUtility();
			D5(logname, "dropServices: dropAntHttpUtility");
			dropAntHttpUtility();
		}
	}

	/**
	 * exit(true) stops the server and exit(false) only suspends it. In both cases the current
	 * activity, if any, is finished on its UI thread, which also sets the rebuild-failure message
	 * box flag back to true.
	 */
	public static void exit(boolean exit) {
		exitOnDestroy = exit;
		if (exitOnDestroy)
			ServerRunner.stopServer();
		else
			ServerRunner.suspendServer();
		final IgoActivity activity = getIgoActivity();
		if (activity != null)
			activity.runOnUiThread(new Runnable() {
				public void run() {
					activity.finish();
					NNG_shouldMessageBoxOnRebuildDataDirFailure = true;
				}
			});
	}

	/** global utility method to get an estimate of how much free memory the system currently has
	 * @return current value derived from /proc/meminfo or taken from Runtime.freeMemory() */
	public static int freeMemory() {
		InputStream stream = null;
		try {
			D4(logname, "Trying to open /proc/meminfo fd");
			stream = new FileInputStream("/proc/meminfo");
			// If the text has no MemFree line, replaceFirst returns it unchanged and parseLong
			// throws, which selects the Runtime fallback; "MemFree: 123456 kB" gives 123456 * 1024
			// = 126418944.
			String info = new String(StreamUtility.readInputStream(stream, 2000));
			// The regex with DOTALL keeps only the MemFree number. /proc/meminfo gives it in kB,
			// so 1024 turns it into bytes; more than the engine's int can hold is given as its
			// largest value.
			// match below matches one string extending over multiple lines
			return (int) Math.min(Integer.MAX_VALUE, 1024L * Long.parseLong(info.replaceFirst("(?s).*MemFree:\\s+(\\d+).*", "$1")));
		} catch (Exception ex) {
			D2(logname, "/proc/meminfo", ex);
			// This fallback is the free space of the Java heap, not of the whole system.
			return (int) Runtime.getRuntime().freeMemory();
		} finally {
			if (stream != null)
				try {
					stream.close();
				} catch (IOException ex) {
					D2(logname, "Couldn't close stream?");
				}
		}
	} //freeMemory

	/**
	 * Returns null while no IgoActivity is set or when creation fails; a successful result is
	 * cached, so later calls skip the UI thread round trip. When already called on the UI thread,
	 * runOnUiThread runs the task at once, so get() returns without waiting.
	 */
	public static ASRRecognizer getASRRecognizer() {
		// The recognizer is created on the UI thread; a call from another thread waits for it.
		if (null == mAsrRecognizer && null != getIgoActivity()) {
			final FutureTask<ASRRecognizer> create = new FutureTask<ASRRecognizer>(
					new Callable<ASRRecognizer>() {
						@Override
						public ASRRecognizer call() {
							return new ASRRecognizer(Application.getIgoActivity());
						}});
			getIgoActivity().runOnUiThread(create);
			try {
				mAsrRecognizer = create.get();
			} catch (Exception ex) {
				D2(logname, "getASRRecognizer", ex);
			}
		}
		return mAsrRecognizer;
	}

	/**
	 * Created on first use under shortLock, so concurrent callers share one instance until
	 * dropAntHttpUtility discards it.
	 */
	public static AntHttpUtility getAntHttpUtility() {
		synchronized (shortLock) {
			if (antHttpUtility == null)
				antHttpUtility = new AntHttpUtility();
			return antHttpUtility;
		}
	}

	/**
	 * The system service is looked up once through anApplication and cached.
	 */
	public static AudioManager getAudioManager() {
		synchronized (shortLock) {
			if (null == mAudioManager) {
				mAudioManager = (AudioManager) anApplication.getSystemService(Context.AUDIO_SERVICE);
			}
			return mAudioManager;
		}
	}

	/**
	 * Returns -1 until setBootTime has run.
	 */
	public static long getBootTime() {
		synchronized (shortLock) {
			return bootTime;
		}
	}

	/* get contents of all .zip archives we extracted during startup,
	 * can later be used to compare files and timestamps 
	 */
	public static Map<String, Map<String, Long>> getContentsOfZips(Resources resources) {
		// Parses the bundled sentinel resource line by line into zip name -> (path -> time). A
		// <zip name="..."> line opens a map, each following <path="..." time="..."> line adds an
		// entry, </zip> closes it, and other lines are skipped. Example: <zip name="a.zip">,
		// <path="x/y" time="42">, </zip> gives {a.zip={x/y=42}}. The zip pattern, unlike the other
		// two, allows no leading whitespace.
		Map<String, Map<String, Long>> map = new HashMap<String, Map<String, Long>>();
		Pattern patZipStart = Pattern.compile("<\\s*zip\\s+name\\s*=\\s*\"([^\"]+)\"\\s*>");
		Pattern patZipEnd = Pattern.compile("\\s*<\\s*/zip\\s*>");
		Pattern patPathStart = Pattern.compile("\\s*<\\s*path\\s*=\\s*\"([^\"]+)\"\\s+time\\s*=\\s*\"(\\d+)\"\\s*>");

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(resources.openRawResource(R.raw.sentinel)));
			String line;
			line = reader.readLine();
			while (line != null) {
				Matcher match = patZipStart.matcher(line);
				if (match.matches()) {
					String name = match.group(1);
					// A repeated zip name starts a fresh map and drops the entries collected for
					// it earlier.
					map.put(name, new HashMap<String, Long>());
					Map<String, Long> hash = map.get(match.group(1));
					line = reader.readLine();
					while (line != null) {
						match = patPathStart.matcher(line);
						if (match.matches()) {
							hash.put(match.group(1), Long.parseLong(match.group(2)));
							line = reader.readLine();
							continue;
						} else {
							match = patZipEnd.matcher(line);
							if (match.matches()) {
								// After </zip> the outer loop reads the next line and looks for
								// another zip start.
								break;
							}
						} //if (match .. patPathStart)
						line = reader.readLine();
					} //while (line != null) - path endtag
				} //if (match .. patZipStart)
				line = reader.readLine();
			} //while (line != null) - zip endtag, sentinel file
		} catch (Exception ex) {
			D3(logname, "sentinelMatch: " + ex.getMessage());
		} finally {
			if (reader != null)
				try {
					reader.close();
				} catch (IOException ex) {
					D3(logname, ex.getMessage());
				}
		}
		return map;
	} //contentsOfZip

	/**
	 * Created on first use with anApplication as its Context and then reused.
	 */
	public static Geocoder getGeocoder() {
		if (null == theGeocoder)
			theGeocoder = new Geocoder(anApplication);
		return theGeocoder;
	}

	/**
	 * Created on first use under shortLock and shared until dropHttpUtility discards it.
	 */
	public static HttpUtility getHttpUtility() {
		synchronized (shortLock) {
			if (httpUtility == null)
				httpUtility = new HttpUtility();
			return httpUtility;
		}
	}

	public static IgoActivity getIgoActivity() {
		synchronized (shortLock) {
			return theIgoActivity;
		}
	}

	public static InsertSDCard getInsertSDCard() {
		synchronized (shortLock) {
			return theInsertSDCard;
		}
	}

	public static IMapView getMapView() {
		synchronized (shortLock) {
			return theMapView;
		}
	}

	/**
	 * Generates OS language keys, based on the current OS locale. See
	 * {@link #getOSLocale()} and oslangcodes.ini.
	 * 
	 * @return a comma delimited list of the key found for the full locale and
	 *         the key found for its language part, whichever exist, or
	 *         "english US" if neither is found.
	 */
	public static String getOSLanguageKeys() {
		String res;
		String s = getOSLocale();
		String localeKey = locale2LanguageKey(s);
		String languageOnlyKey = null;
		// For a locale such as en_US the key is looked up for en_US and then for en alone.
		int separator = s.indexOf('_');
		// A locale with no '_', such as "de", gets only the full lookup; with more parts, only the
		// text before the first '_' is used for the second lookup.
		if (0 <= separator)
			languageOnlyKey = locale2LanguageKey(s.substring(0, separator));
		if (localeKey != null)
			if (languageOnlyKey != null)
				res = localeKey + "," + languageOnlyKey;
			else
				res = localeKey;
		else if (languageOnlyKey != null)
			res = languageOnlyKey;
		else
			res = "english US";
		D5(logname, "getOSLanguageKeys: " + s + " => " + res);
		return res;
	} //getOSLanguageKeys

	/**
	 * Returns the current Android system locale as a string.
	 * 
	 * @return a string of form aLanguage_aCountry (e.g. en_US), or "en_US"
	 *         if the locale is not available.
	 */
	public static String getOSLocale() {
		// Locale.toString gives forms such as en_US, or just en when there is no country; this
		// default is used only if reading the configuration throws.
		String languageCode = "en_US";
		try {
			languageCode = anApplication.getResources().getConfiguration().locale.toString();
		} catch (Exception e) {
			D2(logname, "Locale is not available, returning default");
		}
		D5(logname, "getOSLocale: " + languageCode);
		return languageCode;
	} //getOSLocale

	/**
	 * Returns a copy, so callers may change it without affecting the stored array.
	 */
	static public int[] getSatellites() {
		synchronized (shortLock) {
			int[] res = new int[satellites.length];
			System.arraycopy(satellites, 0, res, 0, satellites.length);
			return res;
		}
	}

	/**
	 * Created on first use; stopSensors reads the field directly, so it never creates one.
	 */
	private static SensorUtility getSensorUtility() {
		synchronized(shortLock) {
			if( null == theSensorUtility )
				theSensorUtility = new SensorUtility();
			return theSensorUtility;
		}
	} //getSensorUtility
	/**
	 * Returns the bundled sentinel resource as text; the stream is closed in finally even when
	 * reading throws, and the exceptions reach the caller.
	 */
	public static String getSentinelInfo() throws Resources.NotFoundException, IOException {
		InputStream is = null;
		try {
			is = anApplication.getResources().openRawResource( R.raw.sentinel);
			return new String( StreamUtility.readInputStream( is, 4096));
		} finally {
			if (null != is)
				is.close();
		}
	}
	//accessor for the shared Sound instance
	public static Sound getSoundInstance() {
		// Delegates to Sound.getInstance while holding shortLock.
		synchronized(shortLock) {
			return Sound.getInstance();
		}
	}

	//stream type used by the shared Sound object
	public static int getSoundStream() {
		// Reads through soundPlayer, which onCreate assigns.
		synchronized(shortLock) {
			return soundPlayer.mSoundStream;
		}
	}

	/**
	 * Created by TTSSpeakerFactory on first use under shortLock; every TTS_ method goes through
	 * here.
	 */
	public static TTSSpeaker getTTSSpeaker() {
		synchronized(shortLock) {
			if( null == mTtsSpeaker ) {
				mTtsSpeaker = TTSSpeakerFactory.newInstance();
			}
			return mTtsSpeaker;
		}
	}

	/* true if the missing SD card notification is currently shown */
	public static synchronized boolean isThereSDNotification() { return hasPendingSDNotification; }

	//kills every process in /proc whose command line starts with a gdbserver executable
	private void killOldDebugger() {
		// The filter is used only for what it does while listing and always returns false.
		// Non-numeric /proc entries fail parseInt and are skipped by the empty catch. The
		// executable is the text before the first NUL in cmdline, because its arguments are
		// separated by NUL characters.
		new File("/proc").listFiles(new FilenameFilter() {

			public boolean accept(File dir, String filename) {
				try {
					int pid = Integer.parseInt(filename);
					String cmdLine = StreamUtility.readFile((new File(new File(dir, filename), "cmdline" )).getPath());
					int k = cmdLine.indexOf(0);
					if( k >= 0 && cmdLine.substring(0, k ).endsWith("gdbserver")) {
						D2(logname,"killing old debugger. pid = "+pid);
						android.os.Process.killProcess(pid);
					}
				} catch( Exception ex ) {}
				return false;
			}});
	}

	private static String locale2LanguageKey(String locale) {
		//remember initial defaults
		if (null == oslangcodes_ini_builtin) {
			if (Application.NNG_FullyLoaded == false)
				NNG.reInit();
			try {
				oslangcodes_ini_builtin = StreamUtility.readFile(anApplication, R.raw.oslangcodes);
			} catch (Exception e) {
				D1(logname, "locale2LanguageKey", e);
			}
			// get a customized list of keys as well
			try {
				// Cleared before the read, so a missing override file leaves an empty list rather
				// than stale text.
				oslangcodes_ini_content = "";
				oslangcodes_ini_content = StreamUtility.readFile(Config.sdcardDir + "content/config/oslangcodes.ini");
			} catch (Exception e) {
				D5(logname, "locale2LanguageKey: content/config/oslangcodes.ini not found, using defaults");
			}
		}
		String result = null;
		// Builds a multiline pattern for a line "key = value" or key = "value", with the locale
		// quoted as literal text. The replace doubles backslashes so that the \Q...\E from
		// Pattern.quote survives replaceFirst's replacement syntax. For en_US and the line en_US =
		// "english US", group 2 is english US.
		Pattern pattern = Pattern.compile("^\\s*aLanguage\\s*=\\s*(\"?)([^\"\\r\\n]*)\\1".replaceFirst("aLanguage", Pattern.quote(locale).replace("\\", "\\\\")),
				Pattern.MULTILINE
		);
		Matcher matcher = pattern.matcher(oslangcodes_ini_content);
		// The override list is searched first; the built-in list is searched only when it has no
		// match, and null is returned if neither matches.
		if (matcher.find())
			result = matcher.group(2);
		else {
			// fall back to the list built into the apk
			matcher = pattern.matcher(oslangcodes_ini_builtin);
			if (matcher.find())
				result = matcher.group(2);
		}
		D5(logname, "locale2LanguageKey: " + locale + " = " + result);
		return result;
	} //locale2LanguageKey
	
	/**
	 * True only when a locale was saved and the current one differs from it.
	 */
	public static boolean localeHasBeenChanged() {
		return (null != savedOSLocale) && (!savedOSLocale.equals(getOSLocale()));
	}

	public static void logBuild() {
		DebugLogger.D3("Application:logBuild", "BOARD = " + Build.BOARD);
		DebugLogger.D3("Application:logBuild", "BRAND = " + Build.BRAND);
		DebugLogger.D3("Application:logBuild", "DEVICE = " + Build.DEVICE);
		DebugLogger.D3("Application:logBuild", "DISPLAY = " + Build.DISPLAY);
		DebugLogger.D3("Application:logBuild", "FINGERPRINT = " + Build.FINGERPRINT);
		DebugLogger.D3("Application:logBuild", "HOST = " + Build.HOST);
		DebugLogger.D3("Application:logBuild", "ID = " + Build.ID);
		DebugLogger.D3("Application:logBuild", "MODEL = " + Build.MODEL);
		DebugLogger.D3("Application:logBuild", "PRODUCT = " + Build.PRODUCT);
		// Build.SERIAL exists only from Gingerbread on, so it is logged only there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			DebugLogger.D3("Application:logBuild", "SERIAL = " + Build.SERIAL);
		DebugLogger.D3("Application:logBuild", "TAGS = " + Build.TAGS);
		DebugLogger.D3("Application:logBuild", "TIME = " + Build.TIME);
		DebugLogger.D3("Application:logBuild", "TYPE = " + Build.TYPE);
		DebugLogger.D3("Application:logBuild", "USER = " + Build.USER);
		DebugLogger.D3("Application:logBuild", "VERSION.INCREMENTAL = " + Build.VERSION.INCREMENTAL);
		DebugLogger.D3("Application:logBuild", "VERSION.RELEASE = " + Build.VERSION.RELEASE);
		DebugLogger.D3("Application:logBuild", "VERSION.SDK = " + Build.VERSION.SDK_INT);
	} //logBuild

	/**
	 * Clearing the cached lists makes the next locale2LanguageKey read them again after the config
	 * reload, so a changed override file is picked up.
	 */
	public static void reInit() {
		oslangcodes_ini_builtin = null;
		oslangcodes_ini_content = "";
		Config.reload(Config.RELOAD_AT_REINIT);
		NNG.reInit();
	}

	/**
	 * Copies and clears the queue under this object's monitor, then runs the copies in queued
	 * order on the activity's UI thread; setIgoActivity calls it only with a non-null activity
	 * set.
	 */
	private synchronized void runActivityCommands() {
		final IgoActivity theIgoActivity = getIgoActivity();
		final List<IActivityCommand> commands = new ArrayList<IActivityCommand>( mActivityCommands );
		mActivityCommands.clear();
		theIgoActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for( IActivityCommand cmd : commands )
					cmd.run( theIgoActivity );
			}
		});
	} //runActivityCommands

	/**
	 * Always returns true; the saved value is what localeHasBeenChanged compares against.
	 */
	public static boolean saveCurrentLocale() {
		savedOSLocale = getOSLocale();
		return true;
	}

	/** Logs the content of the bundled sentinel resource
	 * @param theResources unused, the application resources are used
	 */
	public static void sentinelLog(Resources theResources) {
		try {
			D3(logname, "sentinelLog:\n"+getSentinelInfo() );
		} catch( Exception ex ) {
			D2( logname, "sentinelLog: "+ex );
		}
	}

	/** Compares the bundled sentinel resource with sentinel.txt in the server folder
	 * @param theResources used to open the bundled sentinel resource
	 * @return true if both have the same content
	 */
	public static boolean sentinelMatch( Resources theResources )
	{
		// Both a missing sentinel.txt in the server folder and any other error give false; only
		// the first is logged as a plain mismatch.
		boolean matched = false;
		FileInputStream sentinelFile = null;
		InputStream sentinel = null;
		try {
			sentinel = theResources.openRawResource( R.raw.sentinel );
			sentinelFile = new FileInputStream( Config.serverFolder+"sentinel.txt" );
			matched = StreamUtility.compareFiles( sentinel, sentinelFile );
		} catch( FileNotFoundException ex ) {
			D3( logname, "sentinelMatch: false" );
		} catch( Exception ex ) {
			D1( logname,"sentinelMatch:", ex );
		} finally {
			try {
				if (null != sentinel)      sentinel.close();
				if (null != sentinelFile)  sentinelFile.close();
			} catch (IOException e) {
				D2( logname, e.getMessage() );
			}
		}
			return matched;
	} //sentinelMatch

	/**
	 * Written under shortLock, so getBootTime sees it from any thread.
	 */
	public static void setBootTime(long aBootTime) {
		synchronized (shortLock) {
			bootTime = aBootTime;
		}
	}

	/**
	 * A non-null activity triggers the replay of commands that were queued while none was set.
	 */
	public static void setIgoActivity(IgoActivity anIgoActivity) {
		synchronized (shortLock) {
			theIgoActivity = anIgoActivity;
		}
		if (null != theIgoActivity)
			anApplication.runActivityCommands();
	}


	public static void setInsertSDCard(InsertSDCard anInsertSDCard) {
		synchronized (shortLock) {
			theInsertSDCard = anInsertSDCard;
		}
	}

	/**
	 * The notify wakes registerInterfaces, which waits on this lock; it also polls every 10 ms, so
	 * a notify sent before it waits only delays it.
	 */
	public static void setMainService(MainService aMainService) {
		synchronized (mainServiceLock) {
			theMainService = aMainService;
			mainServiceLock.notify();
		}
	}

	public static void setMapView(IMapView aMapView) {
		synchronized (shortLock) {
			theMapView = aMapView;
		}
	}

	/**
	 * Starting a scan records the current time; finishing resets it to 0 and wakes every thread
	 * blocked in waitMediaScanning.
	 */
	public static void setMediaScanning(boolean scanning) {
		synchronized (shortLock) {
			mediascanning_timestamp = scanning ? SystemClock.elapsedRealtime() : 0;
		}
		if (scanning == false)
			synchronized (mediascanning_event) {
				mediascanning_event.notifyAll();
			}
	}

	static public void setMuted(int isMuted, int isTTSMuted) {
		// Forwards both flags unchanged to the native side.
		NNG.SetIsMuted(isMuted, isTTSMuted);
	}

	/**
	 * Passing true records the notification as gone, so a later checkForSDCard(true) without a
	 * card posts it again and checkForSDCard with a card skips the cancel.
	 */
	public static synchronized void setSDNotificationCleared(boolean flag) {
		hasPendingSDNotification = ! flag;
	}

	/** write received satellite array
	 * @param satellites */
	public static void setSatellites(int[] satellites) {
		synchronized (shortLock) {
			// Stores the caller's array itself, not a copy, so the caller must not change it
			// afterwards; getSatellites copies on the way out.
			Application.satellites = satellites;
		}
		ServerRunner.onSatellitesChanged();
	}

	/** If configuration option <code>[android] setup_audio_path</code> is on, set BT SCO and Speakerphone
	 * according to other configuration options.
	 */
	public static void setupAudioPath(AudioManager aAudMan) {
		// bt_route defaults to 16, and the defaults for bt_sco_on and speakerphone_on come from
		// its bits: 16 & 0x14 is nonzero, so SCO defaults on, and 16 & 2 is zero, so the
		// speakerphone defaults off. SCO is started before setBluetoothScoOn(true) and stopped
		// after setBluetoothScoOn(false).
		if (Config.getBool("android", "setup_audio_path", false) == true) {
			int mode = Config.getInt("android", "bt_route", 16);
			boolean BT_SCO_on = Config.getBool("android", "bt_sco_on", (mode & 0x14) != 0);
			boolean speaker_on = Config.getBool("android", "speakerphone_on", (mode & 2) != 0);

			aAudMan.setMode(AudioManager.MODE_NORMAL);

			D3(logname, "SCO BT before: "+aAudMan.isBluetoothScoOn());
			if (BT_SCO_on)
				aAudMan.startBluetoothSco();
			aAudMan.setBluetoothScoOn(BT_SCO_on);
			if (BT_SCO_on==false)
				aAudMan.stopBluetoothSco();

			D3(logname, "SCO BT after: "+aAudMan.isBluetoothScoOn());
			D3(logname, "Speakerphone before: "+aAudMan.isSpeakerphoneOn());
			aAudMan.setSpeakerphoneOn(speaker_on);
			D3(logname, "Speakerphone after: "+aAudMan.isSpeakerphoneOn());
		}
	} //setupAudioPath

	/** shows the missing SD card notification if the parameter is true, otherwise cancels it
	 * @param anIsToShow 
	 */
	private static void showSDNotification(boolean anIsToShow) {
		NotificationManager nman = (NotificationManager) anApplication.getSystemService(Context.NOTIFICATION_SERVICE);
		// Acts only when the wanted state differs from the recorded one, so repeated calls neither
		// post again nor cancel again.
		if (isThereSDNotification() != anIsToShow) {
			if (anIsToShow) {
				String message = anApplication.getString(R.string.sdcard_missing);
				Intent intent = new Intent("com.cyvotor.igo.javaclient.InsertSDCard.DEFAULT");
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_FROM_BACKGROUND
				);
				// The content intent opens the InsertSDCard DEFAULT action as a new task, clearing
				// anything above an existing instance.
				PendingIntent pintent = PendingIntent.getActivity(anApplication, 0, intent, 0);
				Notification n = NotificationCreator.create(
						anApplication.getApplicationContext(),
						anApplication.getString(R.string.app_name),
						message,
						STATUS_BAR_ICON_ID,
						pintent
				);
				// The delete intent is sent when the user clears the notification; its different
				// action keeps the two request-code-0 PendingIntents distinct.
				intent = new Intent("com.cyvotor.igo.javaclient.InsertSDCard.CLEAR");
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_FROM_BACKGROUND
				);
				pintent = PendingIntent.getActivity(anApplication, 0, intent, 0);
				n.deleteIntent = pintent;
				// Zero defaults means the notification is posted without the default sound,
				// vibration or lights.
				n.defaults = 0; 
				nman.notify(NOTIFY_ID_MISSING_SDCARD, n);
			} else
				nman.cancel(NOTIFY_ID_MISSING_SDCARD);
			hasPendingSDNotification = anIsToShow;
		} //if
	} //showSDNotification

	/**
	 * Starts sensors only when [gps] sensors_on is set; the utility is created on first use.
	 */
	public static void startSensors() {
		if (Config.getBool("gps", "sensors_on", false))
			getSensorUtility().startSensors();
	}

	/**
	 * Reads the field under shortLock and stops it outside the lock; when no utility exists,
	 * nothing happens.
	 */
	public static void stopSensors() {
		SensorUtility util;
		synchronized (shortLock) {
			util = theSensorUtility;
		}
		if (util != null)
			util.stopSensors();
	}

	/**
	 * Example: a scan started at 5000 ms, the default 20000 ms timeout and now = 12000 give a wait
	 * of up to 13000 ms, or less if setMediaScanning(false) comes first. With no scan running or
	 * the timeout already over, it returns at once.
	 */
	static public void waitMediaScanning() {
		long timeout = 0;
		synchronized (shortLock) {
			long now = SystemClock.elapsedRealtime();
			// remaining time until the scanning timeout expires
			if (mediascanning_timestamp > 0)
				timeout = (mediascanning_timestamp + Config.getInt("android", "mediascanning_timeout", 20000)) - now;
		}
		if (timeout > 0)
			synchronized (mediascanning_event) {
				try {
					mediascanning_event.wait(timeout);
				} catch (InterruptedException ex) {
				}
			}
	}

	/**
	 * Shows an alert with the text of the given string resource
	 * @param anid
	 */
	public void alert(final int anid) {
		// Resolves the string resource and shows it through the plain alert.
		alert(getResources().getString(anid));
	}

	/**
	 * Super simple alert() taking a string as parameter
	 * @param aString
	 */
	public void alert(final String aString) {
		D3(logname, "alert: " + aString);
		// setPackage limits the implicit WarnerBrothers action to this app's own components.
		Intent intent = new Intent("com.cyvotor.igo.javaclient.WarnerBrothers.DEFAULT");
		intent.setPackage(getPackageName());
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(Intent.EXTRA_TEXT, aString);
		startActivity(intent);
	}

	/**
	 * Shows an alert with the given message, client id, intent name, timeout
	 * and up to three buttons
	 * @param aMessage
	 */
	public void alert(final String aMessage, final int aClientId, final String anIntentName, final int aTimeout,
			final String... anButtonControls
	) {
		// Same intent as the plain alert, plus client id, intent name and timeout extras for the
		// alert screen.
		D3(logname, "alert: " + aMessage);
		Intent intent = new Intent("com.cyvotor.igo.javaclient.WarnerBrothers.DEFAULT");
		intent.setPackage(getPackageName());
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(Intent.EXTRA_TEXT, aMessage);
		intent.putExtra("ClientId", aClientId);
		intent.putExtra("Intent", anIntentName);
		intent.putExtra("Timeout", aTimeout);

		int n = 0;
		// Buttons are taken in order up to the first null or empty one, and at most three: ("OK",
		// "", "Cancel") gives Button1=OK and NofUserButtons=1.
		for (String lS : anButtonControls) {
			if (null == lS || lS.equals(""))
				break;
			intent.putExtra("Button" + String.valueOf(++n), lS);
			if (3 == n)
				break;
		}
		intent.putExtra("NofUserButtons", n);

		startActivity(intent);
	}

	/**
	 * Does nothing when no timer is pending; nulling the field marks it as cancelled.
	 */
	public void cancelStartupTimeout() {
		try {
			if (null != startupTimeoutTimer) {
				startupTimeoutTimer.cancel();
				startupTimeoutTimer = null;
			}
		} catch (IllegalStateException lEx) {}
	}

	public String getAndroidPackageName() {
		return getPackageName();
	}
	/**
	 * Reads the density of the system display metrics, not of this app's own resources.
	 */
	public int getDisplayDensityDpi() { return Resources.getSystem().getDisplayMetrics().densityDpi; }
	/**
	 * Tests the features from richest to plainest and returns the first one found: 3, 2, 1, or 0
	 * for none.
	 */
	public int getDisplayMultitouchSupport() {
		PackageManager pm = getPackageManager();
		if ( pm.hasSystemFeature( PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_JAZZHAND ) )
			return MultitouchSupport.JazzHand.code;
		if ( pm.hasSystemFeature( PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT ) )
			return MultitouchSupport.Distinct.code;
		if ( pm.hasSystemFeature( PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH ) )
			return MultitouchSupport.Basic.code;
		return MultitouchSupport.None.code;
	}
	public IMutingDevice getMutingDevice() {
		if( null == mMutingDevice ) {
			// The device is chosen once from the config, with AudioFocus as the default.
			// Unknown values fall back to the empty device. unregisterInterfaces drops it so that
			// it is chosen again later.
			switch( Config.getInt( "sound", "android_muting_device", Config.def_android_muting_device ) )
			{
			case Config.ANDROID_MUTING_DEVICE_EMPTY:
				D3( logname, "MutingDevice: Empty" );
				mMutingDevice = new EmptyMutingDevice();
				break;
			case Config.ANDROID_MUTING_DEVICE_ANDROID:
				D3( logname, "MutingDevice: Android" );
				mMutingDevice = new AndroidMutingDevice();
				break;
			case Config.ANDROID_MUTING_DEVICE_AUDIOFOCUS:
				D3( logname, "MutingDevice: AudioFocus" );
				mMutingDevice = new AudioFocusMutingDevice();
				break;
			default:
				D2( logname, "MutingDevice: INVALID, falling back to Empty" );
				D3( logname, "MutingDevice: Empty" );
				mMutingDevice = new EmptyMutingDevice();
				break;
			}
		}
		return mMutingDevice;
	}
	/**
	 * Builds the sizes either from the last surface size or from the comma-separated screen_xy
	 * config, and may set Config.fullscreen on the way.
	 */
	public ScreenSizes getScreenSizes() {
		ScreenSizes res = new ScreenSizes();
		int display_size_x = lastSurfaceWidth;
		int display_size_y = lastSurfaceHeight;
		D5(logname, String.format("getScreenSizes: Display: width=%d height=%d", display_size_x, display_size_y));
		int size_x = 0, size_y = 0, size2_x = 0, size2_y = 0;
		// With screen_xy equal to auto in any case, the last known surface size is used directly
		// and the orientation counts as free.
		if ( Config.getString( "android", "screen_xy", "auto" ).equalsIgnoreCase( "auto" ) ) {
			res.mSize_x = display_size_x;
			res.mSize_y = display_size_y;
			res.mOrientationIsFixed = false; //can rotate
		} else {
			boolean fullscreen = Config.fullscreen;
			boolean is_portrait = false;
			// Entries are compared in landscape form: the XOR triple swaps width and height so x
			// is the larger, and is_portrait later moves the entry's second pair to the front.
			if( display_size_x < display_size_y) {
				display_size_x ^= display_size_y;
				display_size_y ^= display_size_x;
				display_size_x ^= display_size_y;
				is_portrait = true;
			}
			// entries look like minX_minY:XxY/X2xY2[:fullscreen]; the largest one fitting the display wins
			long optimal_size = 0;
			String[] entries = Config.getString( "android", "screen_xy", "auto" ).split( "," );
			for( final  String s : entries ) {
				Matcher matcher = Pattern.compile( "(\\d+)_(\\d+):(\\d+)x(\\d+)/(\\d+)x(\\d+)((:fullscreen)?)" ).matcher( s );
				if( !matcher.matches() ) {
					D2(logname, "getScreenSizes screen_xy entry: ("+s+")");
					continue;
				}
				// Among the entries whose minimum fits the display, the largest minX*minY wins,
				// and later entries win ties because of >=. Example: display 1280x800 with
				// 800_480:800x480/480x800,1280_720:1280x720/720x1280 picks the second (921600 >
				// 384000).
				long size_nearest = (long) Integer.parseInt( matcher.group( 1 ) ) * Integer.parseInt( matcher.group( 2 ) );
				if( display_size_x >= Integer.parseInt( matcher.group( 1 ) ) && display_size_y >= Integer.parseInt( matcher.group( 2 ) ) &&
					size_nearest >= optimal_size
				) {
					optimal_size = size_nearest;
					size_x   = Integer.parseInt( matcher.group( 3 ) );
					size_y   = Integer.parseInt( matcher.group( 4 ) );
					size2_x  = Integer.parseInt( matcher.group( 5 ) );
					size2_y  = Integer.parseInt( matcher.group( 6 ) );
					fullscreen = matcher.group( 7 ).equals( ":fullscreen" );
				} else {
					D2( logname, String.format(
							"getScreenSizes: display (%dx%d) is smaller than required (%dx%d)",
							display_size_x, display_size_y, size_x, size_y ) );
					// An entry too large for the display is used only while nothing has been
					// chosen, so the first too-large entry stands in until a fitting one appears.
					if( size_x == 0 ) {
						D2( logname, String.format("getScreenSizes: display was detected 0x0, choosing the first one") );
						size_x   = Integer.parseInt( matcher.group( 3 ) );
						size_y   = Integer.parseInt( matcher.group( 4 ) );
						size2_x  = Integer.parseInt( matcher.group( 5 ) );
						size2_y  = Integer.parseInt( matcher.group( 6 ) );
						fullscreen = matcher.group( 7 ).equals( ":fullscreen" );
						D2( logname, String.format("getScreenSizes: display (%dx%d) is smaller than required (%dx%d)",
								display_size_x, display_size_y, Integer.parseInt( matcher.group( 1 ) ), Integer.parseInt( matcher.group( 2 ) )));
					}
				}
			} //screen_xy
			// In portrait the first and second pairs trade places, so the X2xY2 part becomes the
			// primary size.
			if (is_portrait) {
				size_x ^= size2_x;
				size2_x ^= size_x;
				size_x ^= size2_x;
				size_y ^= size2_y;
				size2_y ^= size_y;
				size_y ^= size2_y;
			}
			// Written to the global Config.fullscreen; if no entry was chosen, the value read at
			// the start is written back unchanged.
			Config.fullscreen = fullscreen;
			res.mSize_x = size_x;
			res.mSize_y = size_y;
			res.mSize_x2 = size2_x;
			res.mSize_y2 = size2_y;
			// Fixed when only one pair is given and it is not square: 800x480/0x0 is fixed,
			// 800x800/0x0 and 800x480/480x800 are not. The second clause covers the portrait swap,
			// where the empty pair has moved to the front.
			res.mOrientationIsFixed = ( size2_x == 0 && size_x != size_y ) || ( size_x == 0 && size2_x != size2_y );
		} //screen_xy
		// Any [rawdisplay] orientation other than -1 also marks the orientation as fixed, in both
		// modes.
		res.mOrientationIsFixed |= Config.getInt("rawdisplay", "orientation", -1) != -1;
		D3( logname, String.format( "getScreenSizes: %d,%d --> %d,%d %d,%d is_orientation_fixed: %b",
				display_size_x, display_size_y, size_x, size_y, size2_x, size2_y, res.isOrientationFixed() ) );
		return res;
	} //getScreenSizes
	/**
	 * OutArgs carries width, height and whether a surface currently exists; before any surface
	 * event it holds the display size from resetScreenSizes.
	 */
	public OutArgs getSurfaceSize() {
		return new OutArgs( lastSurfaceWidth, lastSurfaceHeight, surfacePresent ); 
	}
	public boolean is_gles2_supported()
	{
		// reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 stands for 2.0.
		return ((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
	}
	@Override
	public void onCreate() {
		// Logs the sentinel, checks the card without posting a notification, sets up the shared
		// Sound, optionally pauses for a debugger, seeds the surface size from the display and
		// only then calls super.onCreate.
		D3( logname, "onCreate" );
		if( ! getPackageName().equals( Config.packageName ) )
			D1( logname, "Config.packageName is invalid. getPackageName():" + getPackageName() + " Config.packageName:" + Config.packageName, null );
		sentinelLog(getResources());
		checkForSDCard(false);
		soundPlayer = getSoundInstance();
		if( Config.getBool("debug", "gdb", Config.gdb)) {
			try {
				D3(logname, "trying to start gdb");
				DataInstaller.unpackDebugger(getResources());
				killOldDebugger();
				D3( logname, "native load start");
				if (Application.NNG_FullyLoaded == false) NNG.reInit();
				D3( logname, "native load done, waiting for debugger...");
				// gdbserver is started from the server folder, listening on port 1234 and
				// attaching to this process's pid; the sleep that follows, 60000 ms by default,
				// gives it time to attach before startup goes on.
				java.lang.Runtime.getRuntime().exec(new String[]{Config.serverFolder+"gdbserver",":1234","--attach",""+android.os.Process.myPid()});
				Thread.sleep(Config.getInt("android", "wait_for_gdbserver", 60000));
				D3( logname, "debugger wait done");
			} catch(Exception ex) {
				D3( logname, ex.getMessage());
			}
		} //if gdb
		resetScreenSizes();
		Flurry.InitFlurry(this);
		super.onCreate();
	} //onCreate
	public void onGuiSurfaceCreated() {
		synchronized( surfaceSizeTransferLockObj ) {
			// From here on, surfaceSizeChanged and surfaceDestroyed notify native code as well as
			// storing their values.
			guiSurfaceCreated = true;
		}
	}
	public void registerApplicationFunctors() {
		AndroidGo ago = AndroidGo.getInstance();
		// Each name is bound to the method of this object given by the string, so renaming one of
		// those methods needs the matching string changed too.
		ago.registerFunctor( "android.wantGpsListener",     this, "uiWantGpsListener"        );
		ago.registerFunctor( "android.getdisplaydensity",   this, "getDisplayDensityDpi"     );
		ago.registerFunctor( "android.display.get_multitouch_support", this, "getDisplayMultitouchSupport" );
		ago.registerFunctor( "android.activity.request_orientation", this, "requestActivityOrientation" );
		ago.registerFunctor( "android.getSurfaceSize",      this, "getSurfaceSize"           );
		ago.registerFunctor( "android.onGuiSurfaceCreated", this, "onGuiSurfaceCreated"      );
		ago.registerFunctor( "android.is_gles2_supported",  this, "is_gles2_supported"       );
		ago.registerFunctor( "android.startInForeground",   this, "startMainActivityInForeground"  );
		ago.registerFunctor( "android.sendCurrentTimeZone", this, "sendCurrentTimeZone"      );
		ago.registerFunctor( "android.getPackageName",      this, "getAndroidPackageName"    );
		ago.registerFunctor( "android.setSleepMode",        this, "setSleepMode"             );
		ago.registerFunctor( "android.setShutdownBlock",    this, "setShutdownBlock"         );
		registerFunctorCollection( DeviceIdProvider.getInstance() );
		// The synctool and toolbox variants also register the kill-and-launch functors.
		if( Config.is_synctool || Config.is_toolbox )
			IgoKillerAndLauncher.instance.registerFunctors();
	} //registerApplicationFunctors
	public final void registerCommonReceivers() {
		// The network status receiver is optional and depends on [android] notify_network_status.
		if (Config.getBool("android", "notify_network_status", Config.def_notify_network_status))
			registerReceiver( NetworkStatusReceiver.instance);

		registerReceiver( PhoneIntentReceiver.instance);
		// Applies the phone state current at registration, without waiting for the next change.
		PhoneIntentReceiver.processState( PhoneIntentReceiver.getState());

		registerReceiver( TimeReceiver.instance );
		registerReceiver( Sound.instance);
		registerReceiver( BatteryStatusReceiver.INSTANCE );
		registerReceiver( AndroidOSEventsBridge.instance );
		// The synctool command receiver is registered only when this is neither the synctool nor
		// the toolbox variant.
		if( ! (Config.is_synctool || Config.is_toolbox) )
			registerReceiver( SynctoolCommandReceiver.instance );
		registerReceiver( new BringToFrontReceiver() );
		registerObserver( new OSDateFormatChangeObserver() );
		registerObserver( new OSTimeFormatChangeObserver() );
	} //registerCommonReceivers
	public final void registerFunctorCollection( IFunctorCollection aFC ) {
		aFC.registerFunctors();
	}
	/**
	 * Registers the functors, then blocks until setMainService has supplied the service. It wakes
	 * on that notify or every 10 ms and logs after every 100 waits; an interrupt ends the wait,
	 * and the service call is skipped if it is still null.
	 */
	public final void registerInterfaces() {
		D4(logname, "registerInterfaces()");
		registerApplicationFunctors();
		synchronized (mainServiceLock) {
			try {

				int waiting_ms = 0;
				while (null == theMainService) {
					if (waiting_ms == 1000) {
						D5(logname, "registerInterfaces(): waiting for MainService");
						waiting_ms=0;
					}
					mainServiceLock.wait(10);
					waiting_ms += 10;
				}
				D4(logname, "registerInterfaces(): MainService created");
			} catch (InterruptedException lEx) {
				D1(logname, "wait interrupted!", lEx);
			}
		}
		if( null != theMainService ) theMainService.registerInterfaces();
	} //registerInterfaces
	/**
	 * Records the observer before registering it, so unregisterObservers can reach it later.
	 */
	public final void registerObserver( IObserver aObserver ) {
		ContentResolver cr = getContentResolver();
		mContentObservers.add(aObserver );
		aObserver.registerContentObserver(cr);
	}
	/**
	 * Records the receiver before registering it, so unregisterReceivers can reach it later.
	 */
	public final void registerReceiver( IReceiver aReceiver ) {
		mReceivers.add(aReceiver);
		aReceiver.register();
	}
	public void requestActivityOrientation(final int orientation ) {
		// Goes through runActivityCommand, so a request made before an activity exists is applied
		// once one is set.
		runActivityCommand( new IActivityCommand() { public void run(final IgoActivity activity) { activity.requestOrientation(orientation); } } );
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void resetScreenSizes() {
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Point retval = new Point(800, 480);
		try {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
				windowManager.getDefaultDisplay().getSize(retval);
			else {
				retval.x = windowManager.getDefaultDisplay().getHeight();
				retval.y = windowManager.getDefaultDisplay().getWidth();
			}
		} catch (Exception lEx) {
			D1(logname, "Could not get screen sizes", lEx);
		}
		lastSurfaceWidth = retval.x;
		lastSurfaceHeight = retval.y;
	} //resetScreenSizes
	/**
	 * Synchronized with runActivityCommands, so a command cannot be added between its copy and its
	 * clear and then be lost.
	 */
	public synchronized void runActivityCommand(final IActivityCommand cmd) {
		final IgoActivity activity = getIgoActivity();
		if (activity != null)
			activity.runOnUiThread( new Runnable() { public void run() { cmd.run( activity ); } } );
		else
			mActivityCommands.add(cmd);
	} //runActivityCommand
	/**
	 * minutes is the offset from GMT: -330 gives GMT-05:30 and 60 gives GMT+01:00, with both
	 * fields padded to two digits.
	 */
	public void sendCurrentTimeZone( final int minutes ) {
		char sign = minutes < 0 ? '-' : '+';
		int absMinutes = Math.abs(minutes);
		final String timeZone = "GMT" + sign
				+ String.format("%02d", absMinutes / 60)
				+ ":"
				+ String.format("%02d", absMinutes % 60);
		D3(logname, "Setting timeZone to \"" + timeZone + "\"");
		((AlarmManager) getSystemService(Context.ALARM_SERVICE)).setTimeZone(timeZone);
	}
	public void setMutingDevice(IMutingDevice aMutingDevice) {
		// Replaces the device that getMutingDevice would otherwise create; unregisterInterfaces
		// closes whichever one is set.
		mMutingDevice = aMutingDevice;
	}
	public void setShutdownBlock(boolean shouldShutdownBeBlocked) {
		D3(logname, "setShutdownBlock " + shouldShutdownBeBlocked);
		// Forwards the flag to ResumeHandler.
		ResumeHandler.INSTANCE.setShutdownBlock(shouldShutdownBeBlocked);
	}
	public void setSleepMode(boolean sleepMode) {
		// Ignored while no activity is set.
		IgoActivity activity = getIgoActivity();
		if( null != activity ) {
			D3( logname, "setSleepMode "+sleepMode+" igo: "+activity );
			activity.SetSleepMode(sleepMode);
		}
	}
	public void setStartupTimeout() {
		startupTimeoutTimer = new Timer();
		// Unless cancelStartupTimeout runs within 60000 ms, the timer thread shows the
		// startup_timeout alert.
		startupTimeoutTimer.schedule( new TimerTask() { @Override public void run() { startupTimeoutPopup(); } }, 60000 );
	}
	public void startMainActivityInForeground() {
		// With an activity present it is brought forward; otherwise MainActivity is launched by
		// explicit component as a new task.
		if( null != getIgoActivity() )
			IgoActivity.startInForeground(0);
		else {
			Intent intent = new Intent( Intent.ACTION_MAIN );
			intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			intent.addCategory( Intent.CATEGORY_LAUNCHER );
			intent.setComponent( ComponentName.unflattenFromString("com.cyvotor.igo.javaclient/com.cyvotor.igo.javaclient.MainActivity") );
			startActivity( intent );
		}
	}
	void startupTimeoutPopup() {
		// Runs on the timer's thread; alert only starts an activity.
		alert(getString( R.string.startup_timeout ) );
	}
	public void surfaceDestroyed() {
		// Clears surfacePresent and, once the GUI surface exists, tells native code synchronously
		// while still holding the surface lock.
		synchronized( surfaceSizeTransferLockObj ) {
			surfacePresent = false;
			if( guiSurfaceCreated )
				AndroidGo.getInstance().callIgoSync( "android.surface_destroyed" );
		}
	}
	public void surfaceSizeChanged( final int width, final int height ) { 
		synchronized( surfaceSizeTransferLockObj ) {
			// Native code is told before the stored size changes; before onGuiSurfaceCreated only
			// the stored values change, for native code to fetch through getSurfaceSize.
			if( guiSurfaceCreated ) {
				AndroidGo.getInstance().callIgoSync( "android.surface_size_changed", width, height );
			}
			lastSurfaceWidth = width;
			lastSurfaceHeight = height;
			surfacePresent = true;
		}
	}
	/** Receives the GPS listener request of native code
	 * @param aValue nonzero if a GPS listener is wanted
	 */
	public void uiWantGpsListener(int aValue) {
		D5(logname, "uiWantGpsListener: "+aValue);
		// Any nonzero value means true.
		ServerRunner.uiWantGpsListener(aValue != 0);
	}
	public final void unregisterFunctorCollections() {
		// Destroys the AndroidGo instance, which drops every functor registered through it.
		AndroidGo.destroy();
	}
	/**
	 * Stops surface forwarding and closes the muting device, so the next getMutingDevice reads the
	 * config again. Then it unregisters the observers, receivers and functors.
	 */
	public final void unregisterInterfaces() {
		D3(logname, "unregisterInterfaces()");
		guiSurfaceCreated = false;
		if( null != mMutingDevice ) { mMutingDevice.Close(); mMutingDevice = null; }
		anApplication.unregisterObservers( false );
		anApplication.unregisterReceivers(false);
		anApplication.unregisterFunctorCollections();
	}
	/**
	 * Unregisters every recorded observer from the content resolver; the list keeps its entries.
	 */
	public final void unregisterObservers( boolean onlySharedContent ) {
		ContentResolver cr = getContentResolver();
		for( IObserver observer : mContentObservers )
			observer.unregisterContentObserver( cr );
	}
	/**
	 * Calls unregister on every recorded receiver and leaves the list unchanged.
	 */
	public final void unregisterReceivers( boolean onlySharedContent ) {
		for( IReceiver receiver : mReceivers ) {
			try {
				receiver.unregister();
			} catch( IllegalArgumentException ex ) {} // for case not registered but in list
		}
	}
}
