package com.cyvotor.igo.javaclient;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.cyvotor.igo.primo.PrimoService;

/**
 * Starts and binds the service of this build; the engine registers its interfaces only once the
 * service exists.
 */
public class ServiceRunner {
	private static final String logname = "ServiceRunner";

	private final Context mContext;
	private boolean mBound = false;

	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			DebugLogger.D5(logname, "connected to " + name);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			DebugLogger.D5(logname, "disconnected from " + name);
		}
	};

	public ServiceRunner(Context context) {
		mContext = context;
	}

	private Intent serviceIntent(boolean showNotification) {
		return new Intent(mContext, PrimoService.class).putExtra(MainService.showNotificationKey, showNotification);
	}

	public void startMainService() {
		mContext.startService(serviceIntent(Config.start_service_foreground));
	}

	/** Binds the service; showNotification keeps it in the foreground with its notification. */
	public void bindMainService(boolean showNotification) {
		// Started as well as bound, so the service keeps running after the unbind in onDestroy. A
		// service that is only bound stops once its last client unbinds.
		mContext.startService(serviceIntent(showNotification));
		// Unbinding a connection that was never bound throws, so the outcome is kept.
		mBound = mContext.bindService(serviceIntent(showNotification), mConnection, Context.BIND_AUTO_CREATE);
	}

	/** Unbinds, and with stopService also stops the service. */
	public void unbindMainService(boolean stopService) {
		if (mBound) {
			mContext.unbindService(mConnection);
			mBound = false;
		}
		if (stopService) {
			// The extra has no effect here, because the service is found by its class.
			mContext.stopService(serviceIntent(false));
		}
	}
}
