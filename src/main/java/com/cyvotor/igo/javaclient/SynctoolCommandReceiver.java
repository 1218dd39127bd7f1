package com.cyvotor.igo.javaclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.receiver.IReceiver;

/**
 * SyncTool commands receiver. BROADCAST_INTENT_ACTION is the intent identifying the command received and command parameter is an int containing the command ID (see constants). RESULT_HANDLED is the
 * response value to communicate correct acknowledge of received command.
 * 
 */
public class SynctoolCommandReceiver extends BroadcastReceiver implements IReceiver {

	private static final String logname = SynctoolCommandReceiver.class.getSimpleName();
	/**
	 * The one shared receiver; the static registered flag tracks whether it is registered with the
	 * application.
	 */
	public static final SynctoolCommandReceiver instance = new SynctoolCommandReceiver();

	private static final IntentFilter intentfilter;
	private static boolean registered;

	public static final String BROADCAST_INTENT_ACTION = "com.cyvotor.igo.synctoolcommand";
	public static final String BROADCAST_INTENT_CATEGORY = Intent.CATEGORY_DEFAULT;

	public static final String BROADCAST_INTENT_COMMAND = "command";
	public static final int BROADCAST_INTENT_COMMAND_INVALID = -1;
	public static final int BROADCAST_INTENT_COMMAND_EXIT_IGO = 0;

	public static final int RESULT_HANDLED = 2; // command attached data is the package/application name

	static {
		intentfilter = new IntentFilter();
		intentfilter.addAction(BROADCAST_INTENT_ACTION);
		intentfilter.addCategory(BROADCAST_INTENT_CATEGORY);
		registered = false;

	}

	@Override
	public synchronized void register() {
		// The flag prevents double registration. Android's unregisterReceiver throws
		// IllegalArgumentException for a receiver that is not registered.
		if (!registered) {
			Application.anApplication.registerReceiver(this, intentfilter);
			registered = true;
		}
	}

	@Override
	public synchronized void unregister() {
		if (registered) {
			Application.anApplication.unregisterReceiver(this);
			registered = false;
		}
	}

	private void exitFromIgo() {
		// call the exit action in the igo main activity
		DebugLogger.D3(logname, "Shutdown command from synctool. Exiting...");
		final AndroidGo ago = AndroidGo.getInstance();
		ago.callUI("sc_DoExit", null);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		DebugLogger.D5(logname, intent.toString());

		// A missing extra yields -1, which falls through to the default branch.
		final int command = intent.getIntExtra(BROADCAST_INTENT_COMMAND, BROADCAST_INTENT_COMMAND_INVALID);
		switch (command) {
		case BROADCAST_INTENT_COMMAND_EXIT_IGO: {
			// The result is set before the exit starts, so the sender of an ordered broadcast can
			// read the acknowledgement and this package name.
			setResultCode(RESULT_HANDLED);
			setResultData(Config.packageName);
			exitFromIgo();
			break;
		}
		default: {
			DebugLogger.D3(logname, "Unknown command from synctool. Command discarded.");
			break;
		}
		}
	}

}
