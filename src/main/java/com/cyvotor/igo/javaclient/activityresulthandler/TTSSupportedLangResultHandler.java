/*
 * Forwards the result of the activity started with request code 1250 to the TTSSpeaker, which
 * receives this handler's own request code together with the result.
 */
package com.cyvotor.igo.javaclient.activityresulthandler;

import android.app.Activity;
import android.content.Intent;

import com.cyvotor.igo.javaclient.tts.TTSSpeaker;

public class TTSSupportedLangResultHandler implements IActivityResultHandler {

	public static final int REQUEST_CODE = 1250;
	private Activity mActivity;
	private TTSSpeaker mTTSSpeaker;

	public TTSSupportedLangResultHandler(Activity activity, TTSSpeaker ttsSpeaker) {
		mActivity = activity;
		mTTSSpeaker = ttsSpeaker; 
	}

	@Override
	public int getHandledRequestCode() {
		return REQUEST_CODE;
	}

	@Override
	public void handleActivityResult(int resultCode, Intent data) {
		// With no speaker the result is dropped without any call.
		if (mTTSSpeaker != null) {
			mTTSSpeaker.onActivityResult(getHandledRequestCode(), resultCode, data);
		}
	}

}
