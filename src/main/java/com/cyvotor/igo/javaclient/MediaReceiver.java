/*
 * Reacts to storage broadcasts for the volume that holds Config.sdcardDir. Ejection exits the app,
 * mounting reloads config and starts the app in the background or foreground, and scanner events
 * update Application's scanning flag. A single shared instance is registered and unregistered
 * through IReceiver.
 */
package com.cyvotor.igo.javaclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.cyvotor.igo.javaclient.receiver.IReceiver;

public final class MediaReceiver extends BroadcastReceiver implements IReceiver {
	public static final MediaReceiver instance = new MediaReceiver();
	private static final String logname = "MediaReceiver";

	public void onReceive(Context context, Intent intent) {
		DebugLogger.D5(logname, intent.toString());

		final String action = intent.getAction();

		// The trailing slash keeps similar mount points apart: a volume at /mnt/sdcard matches
		// /mnt/sdcard/igo/, but a volume at /mnt/sd does not.
		if (Config.sdcardDir.startsWith(intent.getData().getEncodedPath() + "/")) {
			if (action.equals(Intent.ACTION_MEDIA_EJECT) || action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)) {
				Application.exit(true);
			} else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
				Config.reload(Config.RELOAD_ON_MEDIA_CHANGE);
				if (Application.checkForSDCard(false)) {
					// Shortly after boot start in background, otherwise bring the activity up
					long bootTime = Application.getBootTime();
					// The background start applies only inside the boot wait window; e.g. bootTime
					// 10000 with the default 30000 gives a limit of 40000, so a mount at elapsed
					// 35000 starts in the background while one at 45000 brings up the activity; a
					// bootTime of -1 always takes the foreground path.
					if ((bootTime != -1) && (bootTime + Config.getInt("android", "wait_for_sdcard_on_boot", 30000) > SystemClock.elapsedRealtime())) {
						if (Config.getBool("android", "start_on_boot", Config.def_start_on_boot)) {
							DebugLogger.D3(logname, "starting in background");
							ServiceRunner sr = new ServiceRunner(Application.anApplication);
							sr.bindMainService(true);
							Application.reInit(); // needed in order to start server
							ServerRunner.startServerAfterMediaScan(true);
						} else {
							DebugLogger.D3(logname, "start_on_boot is disabled in sys.txt");
						}
					} else {
						DebugLogger.D3(logname, "starting in foreground");
						IgoActivity.startInForeground(0);
					}
				}
			} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
				Application.setMediaScanning(true);
			} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
				Application.setMediaScanning(false);
			}
		}
	}

	public void register() {
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_BAD_REMOVAL);
		intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		// media broadcasts carry the volume as a file: Uri, which a filter without the scheme never matches
		intentFilter.addDataScheme("file");
		Application.anApplication.registerReceiver(this, intentFilter);
	}

	public void unregister() {
		// Android's unregisterReceiver throws IllegalArgumentException if this instance is not
		// currently registered, so it must follow register.
		Application.anApplication.unregisterReceiver(this);
	}
}
