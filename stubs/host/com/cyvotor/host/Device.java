package com.cyvotor.host;

import android.app.Service;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.SurfaceView;
import android.view.View;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.IgoActivity;
import com.cyvotor.igo.javaclient.MainActivity;
import com.cyvotor.igo.javaclient.ServerRunner;
import com.cyvotor.igo.javaclient.view.IMapView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the simulated device, what Android itself does for the app under Robolectric:
 * the device's id, the app's permissions, its mounted storage and the app's data folder, the
 * services that the app starts, the surface of the map view, and the main thread's loop.
 */
public final class Device {
	/**
	 * A fixed id, the same on every run; a device has its own.
	 */
	public static final String ANDROID_ID = "5e2d8c41a9f07b36";

	private static final Map<String, ServiceController<? extends Service>> services =
			new HashMap<String, ServiceController<? extends Service>>();
	private static int startId = 0;
	private static SurfaceView surfaceGiven;
	private static ActivityController<MainActivity> launched;
	private static TextToSpeech ttsConnected;
	private static long lastStep;
	private static ShadowActivity.IntentSenderRequest purchaseShown;

	/** The Play Store of the device, with what it sells to this app. */
	public static final PlayStoreBilling playStore = new PlayStoreBilling();

	/**
	 * A device with the app freshly installed: an empty data folder and an empty card. Call it
	 * before the app runs (in @BeforeClass); it touches only the two folders.
	 */
	public static void installFresh() {
		final File data = new File(System.getenv("ANDROID_DATA"), "data/com.cyvotor.igo.javaclient");
		final File sdcard = new File(System.getProperty("device.sdcard"));
		for (File dir : new File[] { data, sdcard }) {
			deleteContents(dir);
			dir.mkdirs();
		}
	}

	/** The app's folder on the card, where the engine's own files (sys.txt among them) live. */
	public static File cardFolder() {
		return new File(System.getProperty("device.sdcard"), "Android/data/com.cyvotor.igo.javaclient/files");
	}

	/** Puts the engine's sys.txt on the card, as its user would; the app reads it too. */
	public static void writeSysTxt(String text) {
		cardFolder().mkdirs();
		try {
			java.nio.file.Files.write(new File(cardFolder(), "sys.txt").toPath(), text.getBytes("UTF-8"));
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void deleteContents(File dir) {
		final File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.isDirectory() && !java.nio.file.Files.isSymbolicLink(f.toPath()))
				deleteContents(f);
			f.delete();
		}
	}

	public static Application app() {
		return (Application) RuntimeEnvironment.getApplication();
	}

	/** The device as it is when the app is launched: an id, mounted storage, the data folder. */
	public static void boot() {
		services.clear();
		surfaceGiven = null;
		purchaseShown = null;
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
		// the app targets an Android version that grants the manifest's permissions at install
		try {
			shadowOf(app()).grantPermissions(app().getPackageManager().getPackageInfo(app().getPackageName(),
					PackageManager.GET_PERMISSIONS).requestedPermissions);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		Settings.System.putString(app().getContentResolver(), Settings.System.DATE_FORMAT, "dd-MM-yyyy");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(Config.serverFolder).mkdirs();
		// a text-to-speech engine and a speech recognizer are installed
		final ShadowPackageManager pm = shadowOf(app().getPackageManager());
		final ComponentName tts = new ComponentName("com.google.android.tts", "com.google.android.tts.TtsService");
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.TTS_DEFAULT_SYNTH, tts.getPackageName());
		final ComponentName asr = new ComponentName("com.device.speech", "com.device.speech.Recognizer");
		pm.addServiceIfNotPresent(tts);
		pm.addActivityIfNotPresent(asr);
		pm.addIntentFilterForService(tts, new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE));
		pm.addIntentFilterForActivity(asr, new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH));
		Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
		Robolectric.setupContentProvider(ContactsProvider.class, "contacts");
		playStore.addProduct("maps.europe", "inapp", "49.99 EUR", "Maps of Europe", "All countries of Europe");
		playStore.addProduct("subs.traffic", "subs", "4.99 EUR", "Traffic", "Live traffic for a month");
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(PlayStoreBilling.BIND_ACTION).setPackage(PlayStoreBilling.PACKAGE),
				new ComponentName(PlayStoreBilling.PACKAGE, "com.android.vending.billing.InAppBillingService"), playStore);
	}

	/** The card is taken out: its folder is gone and it is not mounted. */
	public static void ejectCard() {
		final File card = new File(System.getProperty("device.sdcard"));
		// The files are deleted, so insertCard gives an empty card; a real card that is taken out
		// keeps its files.
		deleteContents(card);
		card.delete();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
	}

	/** The card is back, empty, and mounted. */
	public static void insertCard() {
		new File(System.getProperty("device.sdcard")).mkdirs();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Launches MainActivity as the launcher does. */
	public static ActivityController<MainActivity> launch() {
		final Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return launched = Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	/**
	 * Sends a broadcast as the system does. Robolectric gives the receivers of the manifest only
	 * their actions, so a broadcast with data also goes to those whose manifest filter takes it.
	 */
	public static void sendBroadcast(Intent intent) {
		app().sendBroadcast(intent);
		if (intent.getData() != null) {
			for (android.content.pm.ResolveInfo info : app().getPackageManager().queryBroadcastReceivers(intent, 0)) {
				try {
					((android.content.BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor()
							.newInstance()).onReceive(app(), intent);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		step();
	}

	/** The launched activity is covered, or shown again. */
	public static void pause() {
		launched.pause().stop();
	}

	public static void resume() {
		launched.restart().start().resume();
	}

	/** The launched activity goes, as when the user leaves it with Back. */
	public static void destroy() {
		launched.pause().stop().destroy();
	}

	/** An intent for the app, which the system hands to its running (single task) activity. */
	public static void newIntent(Intent intent) {
		launched.newIntent(intent);
	}

	/** Boots, launches and runs until the engine runs and the map view is shown. */
	public static MainActivity start() {
		boot();
		final MainActivity activity = launch().get();
		if (!runUntil(() -> Application.getMapView() != null && "NNG_ENGINE_STARTED".equals(engineStatus()), 60000))
			throw new IllegalStateException("the engine did not start: " + engineStatus());
		return activity;
	}

	/** The engine's status, without starting anything. */
	public static String engineStatus() {
		return ServerRunner.isEngineRunning() ? ServerRunner.getEngineStatusName() : "not running";
	}

	/** Runs the main thread and the system's part until done, or false after timeoutMs. */
	public static boolean runUntil(BooleanSupplier done, long timeoutMs) {
		final long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			step();
			if (done.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/**
	 * One round of the main thread's queue, the services started meanwhile and the map's surface.
	 * The device's clock moves on by the time that passed since the last round.
	 */
	public static void step() {
		final long now = System.nanoTime();
		// The main looper's clock moves only here, by the real time since the last step and by 0
		// on the first; a device's clock runs on its own.
		final long passed = lastStep == 0 ? 0 : (now - lastStep) / 1000000;
		lastStep = now;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(passed));
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			// other apps' services are not run here
			if (intent.getComponent() != null && app().getPackageName().equals(intent.getComponent().getPackageName()))
				startService(intent);
		}
		giveSurface();
		showPurchaseScreen();
		connectTextToSpeech();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text-to-speech engine that the app opened comes up. */
	private static void connectTextToSpeech() {
		final TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// Only the newest TextToSpeech gets onInit, and always with SUCCESS; on a device each
		// instance is called back, and an engine that fails reports ERROR.
		if (tts != null && tts != ttsConnected) {
			ttsConnected = tts;
			shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		}
	}

	/** The Play Store's purchase screen, which the app opens with the buy intent, answers. */
	private static void showPurchaseScreen() {
		final IgoActivity activity = Application.getIgoActivity();
		final ShadowActivity.IntentSenderRequest request = activity == null ? null : shadowOf(activity).getLastIntentSenderRequest();
		if (request != null && request != purchaseShown) {
			purchaseShown = request;
			shadowOf(activity).callOnActivityResult(request.requestCode, playStore.purchaseScreenResultCode(),
					playStore.purchaseScreenResult());
		}
	}

	@SuppressWarnings("unchecked")
	private static void startService(Intent intent) {
		final String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = services.get(name);
		if (controller == null) {
			try {
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(name, controller);
		} else {
			controller.withIntent(intent);
		}
		controller.startCommand(0, ++startId);
	}

	/** The activity that the app started last; the ones before it are dropped. */
	public static Intent lastStartedActivity() {
		final Intent last = shadowOf(app()).getNextStartedActivity();
		shadowOf(app()).clearNextStartedActivities();
		return last;
	}

	/** The service of that class that the app started, or null. */
	public static Service service(Class<? extends Service> cls) {
		final ServiceController<? extends Service> controller = services.get(cls.getName());
		return controller == null ? null : controller.get();
	}

	/** A shown map view gets its surface, with the view's size, as a device's window would give it. */
	private static void giveSurface() {
		final IMapView mapView = Application.getMapView();
		if (mapView == null || !(mapView.asView() instanceof SurfaceView) || mapView.asView() == surfaceGiven)
			return;
		final SurfaceView view = (SurfaceView) mapView.asView();
		if (view.getVisibility() != View.VISIBLE || view.getWidth() == 0)
			return;
		// The surface is given once per view and never taken back; on a device it is destroyed
		// when the view is hidden and made again when it shows.
		surfaceGiven = view;
		((ShadowDeviceSurfaceView) Shadow.extract(view)).screen().create(view.getWidth(), view.getHeight());
	}

	/** What the map view's surface shows, or null. */
	public static android.graphics.Bitmap mapShown() {
		return surfaceGiven == null ? null : ((ShadowDeviceSurfaceView) Shadow.extract(surfaceGiven)).screen().shown();
	}
}
