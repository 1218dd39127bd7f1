package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Stand-in for the Play expansion file downloader service. The Play servers cannot be reached
 * here, so a start downloads nothing: the service notes the request and stops.
 */
public abstract class DownloaderService extends Service {
	private static final String TAG = "DownloaderService";

	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	public abstract String getAlarmReceiverClassName();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "expansion file download requested; alarms go to " + getAlarmReceiverClassName()
				+ "; no download here");
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Null, so nothing can bind, unlike the library's service, which hands out a messenger.
		return null;
	}
}
