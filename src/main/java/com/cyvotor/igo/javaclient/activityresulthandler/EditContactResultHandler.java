/*
 * Reacts to the edit-contact activity started with request code 1249, using the MailSmsContacts
 * instance given by the creator.
 */
package com.cyvotor.igo.javaclient.activityresulthandler;

import android.app.Activity;
import android.content.Intent;

import com.cyvotor.igo.javaclient.functors.MailSmsContacts;

public class EditContactResultHandler implements IActivityResultHandler {

	public static final int REQUEST_CODE = 1249;
	private Activity mActivity;
	private MailSmsContacts mMailSmsContacts;

	public EditContactResultHandler(Activity activity, MailSmsContacts mailSMSContacts) {
		mActivity = activity;
		mMailSmsContacts = mailSMSContacts; 
	}

	@Override
	public int getHandledRequestCode() {
		return REQUEST_CODE;
	}

	@Override
	public void handleActivityResult(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// Only RESULT_OK takes this branch, so a cancel or any other result code ends in
			// deleteRecentlyInserted.
			mMailSmsContacts.resetRecentlyInserted();
		} else {
			mMailSmsContacts.deleteRecentlyInserted();
		}
	}

}
