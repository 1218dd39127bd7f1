/*
 * Turns the result of a contact-picking activity into a call of a UI script, passing whether a
 * contact was picked and, if so, its row ID. The script name starts as sc_contact_callback and can
 * be replaced through the functor registered in the constructor.
 */
package com.cyvotor.igo.javaclient.activityresulthandler;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

public class ContactPickerResultHandler implements IActivityResultHandler {

	protected static final String logname = "ContactPickerResultHandler";
	public static final int REQUEST_CODE = 1248;
	private Activity mActivity;
	private String mContactCallbackScript = "sc_contact_callback";

	public ContactPickerResultHandler(Activity activity) {
		mActivity = activity;
		AndroidGo ago = AndroidGo.getInstance();
		// Makes setContactCallbackScript callable by name from the iGo side; a later registration
		// under the same name replaces this one, with a logged warning.
		ago.registerFunctor("android.contacts.set_callback", this,
				"setContactCallbackScript");
	}

	@Override
	public int getHandledRequestCode() {
		return REQUEST_CODE;
	}

	@Override
	public void handleActivityResult(int resultCode, Intent data) {
		AndroidGo ago = AndroidGo.getInstance();
		if (resultCode == Activity.RESULT_OK) {
			Uri contactData = data.getData();
			Cursor c = mActivity.managedQuery(contactData, null, null, null,
					null);
			// A null cursor or one with no rows falls through to the failure call below, just like
			// a cancelled pick.
			if (c != null && c.moveToFirst()) {
				int idx = c.getColumnIndex(ContactsContract.Contacts._ID);
				Integer id = c.getInt(idx);

				DebugLogger.D3(logname, "handleActivityResult contactID: "
						+ id);
				ago.callUI(mContactCallbackScript, null, true, id);
				// Returning here keeps the failure call from also running after a successful pick.
				return;
			}

		}

		// cancelled or no contact found
		ago.callUI(mContactCallbackScript, null, false, 0);

	}

	public void setContactCallbackScript(String callbackScript) {
		mContactCallbackScript = callbackScript;
	}

}
