/*
 * Forwards system clock changes to ServerRunner.requestTimeChange. The shared instance registers
 * for ACTION_TIME_CHANGED on the application context, and the static registered flag turns
 * repeated register or unregister calls into no-ops until the opposite call is made.
 */
package com.cyvotor.igo.javaclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyvotor.igo.javaclient.receiver.IReceiver;

public class TimeReceiver extends BroadcastReceiver implements IReceiver {
	private static final String logname = TimeReceiver.class.getSimpleName();
	public static final TimeReceiver instance = new TimeReceiver();

	private static final IntentFilter intentfilter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
	private static boolean registered = false;

	@Override
	public synchronized void register() {
		if (!registered) {
			Application.anApplication.registerReceiver(this, intentfilter);
			registered = true;
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		DebugLogger.D4(logname, intent.toString());
		// The action is checked again, so only a clock change triggers the request.
		if (intent.getAction().equals(Intent.ACTION_TIME_CHANGED))
			ServerRunner.requestTimeChange();
	}

	@Override
	public synchronized void unregister() {
		if (registered) {
			Application.anApplication.unregisterReceiver(this);
			registered = false;
		}
	}

}
