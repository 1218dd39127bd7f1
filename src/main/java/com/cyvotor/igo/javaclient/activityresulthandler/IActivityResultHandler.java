/*
 * Lets each handler claim one request code and receive that activity's results.
 */
package com.cyvotor.igo.javaclient.activityresulthandler;

import android.content.Intent;

public interface IActivityResultHandler {
	int getHandledRequestCode();

	void handleActivityResult(int resultCode, Intent data);
}
