package com.cyvotor.igo.javaclient.googleplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the downloader's alarm and starts the expansion file downloader service again.
 */
public class ExpansionFileAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The alarm's intent and its extras are not passed on; the service starts with a fresh
		// intent.
		context.startService(new Intent(context, ExpansionFileDownloaderService.class));
	}
}
