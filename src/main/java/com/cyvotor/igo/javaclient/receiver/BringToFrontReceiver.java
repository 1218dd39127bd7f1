package com.cyvotor.igo.javaclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyvotor.igo.javaclient.Application;

/**
 * This receiver is used to bring the application's main activity to front
 * when a BRING_TO_FRONT broadcast is received.
 */
public class BringToFrontReceiver extends BroadcastReceiver implements IReceiver {


	/**
	 * The receiver reacts only to this action, and the filter also requires the default category.
	 */
	public final static String BROADCAST_INTENT_ACTION = "com.nng.BRING_TO_FRONT";
	public final static String BROADCAST_INTENT_CATEGORY = Intent.CATEGORY_DEFAULT;
	
	public final static int RESULT_HANDLED = 1;
	public final static int RESULT_NOT_HANDLED = 0;
	
	private final static String logname = "BringToFrontReceiver";

	/**
	 * Shared by all instances; it is filled once in the static block.
	 */
	private static final IntentFilter mIntentfilter = new IntentFilter();

	private boolean mRegistered = false;
		
	static {
		mIntentfilter.addAction(BROADCAST_INTENT_ACTION);
		mIntentfilter.addCategory(BROADCAST_INTENT_CATEGORY);
	}
	
	public BringToFrontReceiver() {
	}

	private IntentFilter getIntentFilter() {
		return mIntentfilter;
	}

	
	private boolean isRunning() {
		// Always handle the request
		return true;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		//Does this intent belong to us?
		if (getIntentFilter().matchAction(intent.getAction()) && isRunning()) {
			
			// setResultCode is only allowed for ordered broadcasts, so it is guarded here.
			if (BringToFrontReceiver.this.isOrderedBroadcast()) {
				//We handle this command with intent, set result accordingly
				BringToFrontReceiver.this.setResultCode(RESULT_HANDLED);
			}
			
			// Called for every matching intent, whether or not the broadcast is ordered.
			Application.anApplication.startMainActivityInForeground();
		}
	}

	@Override
	public void register() {
		// The flag keeps repeated register or unregister calls from registering twice or
		// unregistering a receiver that is not registered, which would throw.
		if (!mRegistered) {
			Application.anApplication.registerReceiver(this, getIntentFilter());
			mRegistered = true;
		}
	}

	@Override
	public void unregister() {
		if (mRegistered) {
			Application.anApplication.unregisterReceiver(this);
			mRegistered = false;
		}		
	}
}
