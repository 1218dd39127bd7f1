/*
 * Background service that registers itself with Application while it exists and returns a binder
 * built in onCreate. On each start intent it enters or leaves foreground mode with a notification,
 * according to an extra the intent carries.
 */
package com.cyvotor.igo.javaclient;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.cyvotor.igo.javaclient.utils.NotificationCreator;

public class MainService extends Service {
	/**
	 * Boolean extra read in onStartCommand: true enters foreground with a notification, while
	 * false or absent leaves foreground.
	 */
	public final static String showNotificationKey = "startForeground";
	private static final String logname = "MainService";
	private Service1.Stub service1Binder;
	/**
	 * Tracks foreground state so repeated start commands with the same flag neither post nor
	 * remove the notification again.
	 */
	private boolean mIsRunningForeground = false;

	@Override
	public IBinder onBind(Intent intent) {
		DebugLogger.D5(logname, "onBind");
		return this.service1Binder;
	}

	@Override
	public void onCreate() {
		DebugLogger.D5(logname, "onCreate");
		super.onCreate();
		Application.setMainService(this);
		this.service1Binder = new Service1.Stub() {
			// Writes two fixed strings into output and returns true; the caller's array needs at
			// least two slots, or the call throws ArrayIndexOutOfBoundsException.
			public boolean function1(String input, String[] output) throws RemoteException {
				DebugLogger.D5(logname, "function1(" + input + ") called");
				output[0] = "banana";
				output[1] = "citrom";
				return true;
			}
		};
	}

	@Override
	public void onDestroy() {
		Application.setMainService(null);
		DebugLogger.D5(logname, "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onRebind(Intent intent) {
		DebugLogger.D5(logname, "onRebind");
		super.onRebind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DebugLogger.D5(logname, "onStartCommand");
		// A sticky restart can deliver a null intent, and in that case foreground state is left
		// unchanged.
		if (intent != null) {
			showNotification(intent.getBooleanExtra(MainService.showNotificationKey, false));
		}
		return START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		DebugLogger.D5(logname, "onUnbind");
		return super.onUnbind(intent);
	}

	public void registerInterfaces() {
	}

	public void showNotification(boolean wantNotification) {
		if (this.mIsRunningForeground != wantNotification) {
			this.mIsRunningForeground = wantNotification;
			if (wantNotification) {
				PendingIntent pi = PendingIntent.getActivity(this, 0, getPackageManager().getLaunchIntentForPackage(getPackageName()), 134217744);
				Notification notification = NotificationCreator.create(Application.anApplication.getApplicationContext(), this.getString(R.string.app_name), "", R.drawable.sbicon, pi, System.currentTimeMillis());
				// The notification id must stay the same so stopForeground removes this
				// notification.
				super.startForeground(Application.NOTIFY_ID_RUNNING_IN_BACKGROUND, notification);
			} else {
				// Passing true also removes the notification posted by startForeground.
				stopForeground(true);
			}
		}
	}
}
