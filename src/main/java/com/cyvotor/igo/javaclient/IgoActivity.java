package com.cyvotor.igo.javaclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;

import com.cyvotor.igo.javaclient.activityresulthandler.IActivityResultHandler;
import com.cyvotor.igo.javaclient.androidgo.IgoModel;
import com.cyvotor.igo.javaclient.intentprocessers.IIntentProcesser;
import com.cyvotor.igo.javaclient.view.IMapView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the launcher activity: brings up the service, installs the data, loads the engine and
 * shows the map view, and passes intents, activity results and life cycle events on.
 */
public class IgoActivity extends Activity {
	private static final String logname = "IgoActivity";

	/** Set when the activity goes while another screen (InsertSDCard) keeps the process useful. */
	public boolean mNoSystemExit = false;

	private final List<IIntentProcesser> mIntentProcessers = new ArrayList<IIntentProcesser>();
	private final List<IActivityResultHandler> mActivityResultHandlers = new ArrayList<IActivityResultHandler>();
	private ServiceRunner mServiceRunner;
	private ProgressDialog mLoadAnimation;
	private int mRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	private PowerManager.WakeLock mWakeLock;
	private KeyguardManager.KeyguardLock mKeyguardLock;

	/**
	 * One static instance, so the contains() check in load() recognises it and the hook is added
	 * only once however often load() runs.
	 */
	private static final Runnable cancelStartupTimeout = new Runnable() {
		@Override
		public void run() {
			Application.anApplication.cancelStartupTimeout();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugLogger.D3(logname, "onCreate");
		// The flag is static, so a new activity clears any exit left pending by an earlier one in
		// the same process.
		Application.exitOnDestroy = false;
		Application.setIgoActivity(this);
		ResumeHandler.INSTANCE.start(this);
		Application.getSoundInstance().init(this);
		mServiceRunner = new ServiceRunner(this);
		mServiceRunner.bindMainService(Config.start_service_foreground);

		// Without the card there is nothing to load: the card screen takes over and a new
		// activity is started when the card is back.
		if (!Application.checkForSDCard(true)) {
			InsertSDCard.show();
			// isFinishing() is now true, so onPostCreate does not process the launch intent.
			finish();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The launch intent waits until the subclass has added its processers.
		if (savedInstanceState == null && !isFinishing()) {
			processIntent(getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent() returning the newest intent rather than the launch one.
		setIntent(intent);
		processIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ResumeHandler.INSTANCE.resumeCalled();
	}

	@Override
	protected void onPause() {
		super.onPause();
		ResumeHandler.INSTANCE.pauseCalled();
		final IMapView mapView = Application.getMapView();
		if (mapView != null) {
			mapView.onPause();
		}
	}

	@Override
	protected void onDestroy() {
		DebugLogger.D3(logname, "onDestroy");
		ResumeHandler.INSTANCE.stop();
		dismissLoadAnimation();
		stopLocks(true);
		// A newer activity may already have registered itself in its onCreate; only clear the slot
		// while it still holds this one.
		if (Application.getIgoActivity() == this) {
			Application.setIgoActivity(null);
		}
		// The engine goes with the activity; the process only with an exit that nothing holds up.
		if (Application.exitOnDestroy || Config.destroy_with_activity) {
			ServerRunner.stopServer();
		}
		// The service is only unbound here, so it outlives the activity unless it is stopped
		// elsewhere.
		mServiceRunner.unbindMainService(false);
		super.onDestroy();
		// Runs after super.onDestroy() so the activity finishes its own teardown before the
		// process goes.
		if (Application.exitOnDestroy && !mNoSystemExit && Config.def_callSystemExit) {
			System.exit(0);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		ServerRunner.onLowMemory();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ServerRunner.setOrientation(newConfig.orientation);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		DebugLogger.D3(logname, "onActivityResult: " + requestCode + " " + resultCode);
		// The first handler registered for the code takes the result and no later one sees it, so
		// registration order matters.
		for (IActivityResultHandler handler : mActivityResultHandlers) {
			if (handler.getHandledRequestCode() == requestCode) {
				handler.handleActivityResult(resultCode, data);
				return;
			}
		}
		DebugLogger.D2(logname, "no handler for request code " + requestCode);
	}

	/** Called on the UI thread when the loader has finished, with its result. */
	protected void onLoadingFinished(boolean ok) {
	}

	public void addIntentProcesser(IIntentProcesser processer) {
		mIntentProcessers.add(processer);
	}

	public void addActivityResultHandler(IActivityResultHandler handler) {
		mActivityResultHandlers.add(handler);
	}

	/** The first processer that matches and handles the intent takes it. */
	private void processIntent(Intent intent) {
		if (intent == null)
			return;
		// A processer that matches but returns false lets the next one try; an intent nobody takes
		// is dropped silently.
		for (IIntentProcesser processer : mIntentProcessers) {
			if (processer.matchesIntent(intent) && processer.processIntent(intent)) {
				DebugLogger.D3(logname, "intent handled by " + processer.getClass().getSimpleName());
				return;
			}
		}
	}

	/**
	 * Installs the data and loads the engine on a thread of its own, then starts the engine and
	 * reports the result through onLoadingFinished.
	 */
	public void startLoaderThread() {
		new Thread("IgoActivity.loader") {
			@Override
			public void run() {
				// Runs on the loader thread; only onLoadingFinished goes back to the UI thread.
				final boolean ok = load();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onLoadingFinished(ok);
					}
				});
			}
		}.start();
	}

	private boolean load() {
		final Resources res = getResources();
		// A sentinel that does not match the resources means the lib and data dirs are rebuilt
		// from the packaged content.
		final boolean newContent = !Application.sentinelMatch(res);
		DataInstaller.RebuildLibDir(res, newContent);
		// Loads the library after the lib dir is rebuilt; later calls in the same process do not
		// load it again.
		NNG.reInit();
		if (newContent) {
			setLoadMessage(R.string.installing_motonav);
		}
		try {
			final Exception e = DataInstaller.RebuildDataDir(res, newContent);
			// RebuildDataDir reports failure by returning the exception, so it is rethrown to
			// share the one handler below.
			if (e != null)
				throw e;
		} catch (Exception e) {
			DebugLogger.D1(logname, "RebuildDataDir failed", e);
			if (Application.NNG_shouldMessageBoxOnRebuildDataDirFailure) {
				// Cleared before alerting, so the box appears at most once even if loading is
				// tried again.
				Application.NNG_shouldMessageBoxOnRebuildDataDirFailure = false;
				Application.anApplication.alert(e instanceof ImproperContent
						? getString(R.string.missing_or_incomplete_folder, e.getMessage())
						: getString(R.string.can_not_be_installed));
			}
			return false;
		}
		setLoadMessage(R.string.loading_motonav);
		Config.reload(Config.RELOAD_AFTER_REBUILD_DATA);
		ResumeHandler.INSTANCE.nativeLoaded();
		if (!ServerRunner.postStartEngineHooks.contains(cancelStartupTimeout)) {
			ServerRunner.postStartEngineHooks.add(cancelStartupTimeout);
		}
		// Set before the engine starts; the hook above cancels it once the engine has started.
		Application.anApplication.setStartupTimeout();
		ServerRunner.startServer();
		return true;
	}

	public void showLoadAnimation() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only one dialog at a time, and none for an activity that is already going.
				if (mLoadAnimation == null && !isFinishing()) {
					mLoadAnimation = new ProgressDialog(IgoActivity.this);
					mLoadAnimation.setIndeterminate(true);
					mLoadAnimation.setCancelable(false);
					mLoadAnimation.setMessage(getString(R.string.loading_motonav));
					mLoadAnimation.show();
				}
			}
		});
	}

	private void setLoadMessage(final int message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Without a dialog the message is dropped, so calls before showLoadAnimation do
				// nothing.
				if (mLoadAnimation != null)
					mLoadAnimation.setMessage(getString(message));
			}
		});
	}

	/** May be called from any thread. */
	public void hideLoadAnimation() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissLoadAnimation();
			}
		});
	}

	/**
	 * Must run on the UI thread. onDestroy calls it directly; other threads use hideLoadAnimation.
	 */
	private void dismissLoadAnimation() {
		if (mLoadAnimation != null) {
			mLoadAnimation.dismiss();
			mLoadAnimation = null;
		}
	}

	public void setMapViewAsContentView() {
		// Config.fullscreen follows the screen_xy entry that getScreenSizes chooses.
		Application.anApplication.getScreenSizes();
		if (Config.fullscreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.main);
	}

	public void resumeMapView() {
		final IMapView mapView = Application.getMapView();
		if (mapView != null) {
			mapView.onResume();
		}
	}

	/** Asks for a new drawing surface by hiding and showing the map view. */
	public void refreshDrawableSurface() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final IMapView mapView = Application.getMapView();
				if (mapView != null) {
					final View view = mapView.asView();
					view.setVisibility(View.GONE);
					view.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/** Brings the launcher activity to the front, after delayMs; works with no activity too. */
	public static void startInForeground(final int delayMs) {
		final Runnable start = new Runnable() {
			@Override
			public void run() {
				final Context context = Application.anApplication;
				// NEW_TASK is needed to start from the application context; REORDER_TO_FRONT
				// raises a running instance instead of adding one.
				final Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				context.startActivity(intent);
			}
		};
		// Zero or a negative delay runs the start at once on the calling thread.
		if (delayMs > 0) {
			new Handler(Looper.getMainLooper()).postDelayed(start, delayMs);
		} else {
			start.run();
		}
	}

	/** The engine's orientation: 0 portrait, 1 landscape, anything else follows the sensor. */
	public void requestOrientation(int orientation) {
		switch (orientation) {
		case 0:
			// The choice is remembered, so releaseFixedOrientation can return to it after
			// lockCurrentOrientation.
			mRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			break;
		case 1:
			mRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			break;
		default:
			mRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
			break;
		}
		setRequestedOrientation(mRequestedOrientation);
	}

	/** Keeps the screen as it is while the engine restarts. */
	public void lockCurrentOrientation() {
		// Any orientation that is not landscape, square or undefined included, locks to portrait.
		setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	public void releaseFixedOrientation() {
		setRequestedOrientation(mRequestedOrientation);
	}

	/** The engine lets the screen sleep, or keeps it on. */
	public void SetSleepMode(boolean sleepMode) {
		if (sleepMode) {
			stopLocks(false);
		} else {
			startLocks(false);
		}
	}

	/** Keeps the screen on; with disableKeyguard also over the keyguard, as after a call. */
	public synchronized void startLocks(boolean disableKeyguard) {
		if (mWakeLock == null) {
			final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, logname);
			// Not reference counted: any number of acquires is undone by one release, so repeated
			// SetSleepMode(false) calls do not pile up.
			mWakeLock.setReferenceCounted(false);
		}
		mWakeLock.acquire();
		if (disableKeyguard) {
			if (mKeyguardLock == null) {
				mKeyguardLock = ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock(logname);
			}
			mKeyguardLock.disableKeyguard();
		}
	}

	public synchronized void stopLocks(boolean reenableKeyguard) {
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		// SetSleepMode passes false and leaves the keyguard as it is; only onDestroy re-enables
		// it.
		if (reenableKeyguard && mKeyguardLock != null) {
			mKeyguardLock.reenableKeyguard();
		}
	}

	/** Tells the engine which device it runs on, before it starts. */
	public void SetPlatformID() {
		// Stored as manufacturer and model joined by one space.
		IgoModel.ROOT_MODEL.getStringModel("android.platform_id").set(Build.MANUFACTURER + " " + Build.MODEL);
	}

	/** The device id of the "device_id" lock: the Wi-Fi MAC address without colons. */
	public String getDeviceId_2() {
		final WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		final String mac = (wifi == null || wifi.getConnectionInfo() == null) ? null : wifi.getConnectionInfo().getMacAddress();
		// For example "00:11:22:33:44:55" becomes "001122334455". The result is null when there is
		// no Wi-Fi service or no connection info.
		return mac == null ? null : mac.replaceAll(":", "");
	}

	/** Shows a message with an OK button; type is one of the Windows MB_ constants. */
	public void MessageBox(final String text, final String caption, final int type) {
		// Posted to the UI thread, so the engine may call it from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(IgoActivity.this).setTitle(caption).setMessage(text)
						.setPositiveButton(android.R.string.ok, null).show();
			}
		});
	}
}
